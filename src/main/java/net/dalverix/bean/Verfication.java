/*
 * Final holder for date, address and body strings, each null until set.
 */
package net.dalverix.bean;

public final class Verfication {
	public String date;
	public String address;
	public String body;
}
