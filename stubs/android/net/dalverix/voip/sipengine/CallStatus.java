// Stand-in for the native SIP engine's Java API: how a finished call ended. The app stores and
// compares toString(), so each constant's string form is its name.
package net.dalverix.voip.sipengine;

public enum CallStatus {
	CallSuccess, CallAborted, CallMissed, CallDeclined;

	@Override
	public String toString() {
		return name();
	}
}
