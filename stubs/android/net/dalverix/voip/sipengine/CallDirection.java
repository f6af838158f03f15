// Stand-in for the native SIP engine's Java API: the direction of a call. The app stores and
// compares toString(): "CallOutgoing" and "Callincoming".
package net.dalverix.voip.sipengine;

public enum CallDirection {
	Outgoing("CallOutgoing"), Incoming("Callincoming");

	private final String text;

	CallDirection(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
