/*
 * Mutable contact record of strings, all null until assigned; unlike Contact, it is not
 * Serializable.
 */
package net.dalverix.bean;

public class Constact {
	public String imageUrl;
	public String name;
	public String type;
	public String signature;
	public String dalverixPhone;
	public String mobliePhone;
	public String homePhone;
}
