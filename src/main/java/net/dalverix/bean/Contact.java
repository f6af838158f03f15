/*
 * Serializable contact record with only public, mutable fields. type and isSection default to 0
 * and false, and SelectAdapter shows signature rows when type is 1.
 */
package net.dalverix.bean;

import java.io.Serializable;

public class Contact implements Serializable{
	public long contactid;
	public String searchSection;
	public String sectionName;
	public String name;
	public String headimguri;
	public String email;
	public String dalverixPhone;
	public String mobliePhone;
	public String homePhone;
	public int isFavorite;// 是否是候选联系人 0表示否 1表示是
	public String signature;
	public int type = 0; //0表示不是beechat联系人  1表示是beechat联系人
	public String devicetoken;
	public boolean isSection = false; //是否是首字母
}
