/*
 * Pairs a fixed phone type label with a number that can be reassigned.
 */
package net.dalverix.bean;

public class UserPhone {
	
	public final String type;
	public String phoneNumber;

	public UserPhone(String type,String phoneNumber) {
		this.type = type;
		this.phoneNumber = phoneNumber;
		
	}

}
