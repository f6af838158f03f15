/*
 * Serializable value object for one entry of the country list; AreaIdListAdapter reads its name,
 * dialling code and section name.
 */
package net.dalverix.bean;

import java.io.Serializable;

/**
 * One country or area of the country list: its English name, its dialling code (digits without
 * "+") and the section (initial letter) it is listed under.
 */
public class AreaId implements Serializable {
	/**
	 * Fixed, so serialized instances read back as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String area;
	private String code;
	private String sectionName;

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	@Override
	public String toString() {
		return "AreaId [area=" + area + ", code=" + code + ", sectionName=" + sectionName + "]";
	}
}
