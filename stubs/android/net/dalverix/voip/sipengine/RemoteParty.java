// Stand-in for the far end of the line, used by runs and tests (no app code calls it): each call
// queues into the live engine the events it raises when the remote party does that.
package net.dalverix.voip.sipengine;

public final class RemoteParty {
	private RemoteParty() {
	}

	/** The remote party calls this phone. */
	public static void call(String from, boolean video) {
		SipEngineFactory.live().remoteCall(from, video);
	}

	/** The remote party answers our call, or accepts our request for video. */
	public static void answer() {
		SipEngineFactory.live().remoteAnswer();
	}

	public static void hangUp() {
		SipEngineFactory.live().end(false);
	}

	public static void hold(boolean hold) {
		SipEngineFactory.live().remoteHold(hold);
	}

	public static void sendText(String from, String text) {
		SipEngineFactory.live().remoteText(from, text);
	}

	/** The DTMF keys the remote party has received in the running call. */
	public static String dtmfHeard() {
		return SipEngineFactory.live().remoteDtmf();
	}

	/** Whether the remote party hears this phone: the call is up, not held here and not muted. */
	public static boolean hearsVoice() {
		return SipEngineFactory.live().remoteHears();
	}

	/** The camera whose picture the remote party sees (1 front, 0 back), or -1 when no video runs. */
	public static int seesCamera() {
		return SipEngineFactory.live().remoteSeesCamera();
	}

	/** The remote party asks to turn the running call into a video call. */
	public static void askVideo() {
		SipEngineFactory.live().remoteAskVideo();
	}
}
