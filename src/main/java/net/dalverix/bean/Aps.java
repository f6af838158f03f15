/*
 * Immutable holder for the body, badge and sound strings carried as a PushMessage's aps.
 */
package net.dalverix.bean;

public class Aps {

	public final String body;
	public final String badge;
	public final String sound;

	public Aps(String body, String badge, String sound) {
		super();
		this.body = body;
		this.badge = badge;
		this.sound = sound;
	}

}
