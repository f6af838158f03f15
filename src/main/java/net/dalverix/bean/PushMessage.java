/*
 * Push payload whose type and num are fixed at construction, while aps can be reassigned.
 */
package net.dalverix.bean;

public class PushMessage {
	public Aps aps;
	public final String type;
	public final String num;

	public PushMessage(Aps aps, String type, String num) {
		super();
		this.aps = aps;
		this.type = type;
		this.num = num;
	}

}
