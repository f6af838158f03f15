// Stand-in for the native SIP engine's Java API: creates the engine. The last engine created is
// the live one, which RemoteParty talks to.
package net.dalverix.voip.sipengine;

import android.content.Context;

public class SipEngineFactory {
	private static final SipEngineFactory INSTANCE = new SipEngineFactory();
	private static volatile SipEngineCore live;

	public static SipEngineFactory instance() {
		return INSTANCE;
	}

	public SipEngineCore createPhoneCore(Context context, SipEngineEventListener listener) {
		live = new SipEngineCore(listener);
		return live;
	}

	static SipEngineCore live() {
		SipEngineCore core = live;
		if (core == null)
			throw new IllegalStateException("no SIP engine created");
		return core;
	}
}
