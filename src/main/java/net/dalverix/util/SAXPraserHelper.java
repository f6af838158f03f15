/*
 * A SAX parser calls startElement for each element. Only area elements add an entry, in document
 * order, to the list that getAreaIdList returns. The list is never cleared, so reusing one handler
 * for two parses appends the second list to the first.
 */
package net.dalverix.util;

import java.util.ArrayList;

import net.dalverix.bean.AreaId;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the country list asset (areaLinear.txt):
 * {@code <areas><area name="Afghanistan" code="93"/>...</areas>}, one AreaId per area element.
 */
public class SAXPraserHelper extends DefaultHandler {
	private final ArrayList<AreaId> areaIdList = new ArrayList<AreaId>();

	public ArrayList<AreaId> getAreaIdList() {
		return areaIdList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Parsers that are not namespace-aware report an empty localName and put the tag in qName.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		if ("area".equals(name)) {
			AreaId areaId = new AreaId();
			// A missing attribute gives null.
			areaId.setArea(attributes.getValue("name"));
			areaId.setCode(attributes.getValue("code"));
			areaIdList.add(areaId);
		}
	}
}
