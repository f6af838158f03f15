// Stand-in for the native SIP engine's Java API: reads the report of the finished call that
// OnCallReport(ptr) named.
package net.dalverix.voip.sipengine;

public class CallReportImpl implements CallReport {
	private final SipEngineCore.Call call;

	public CallReportImpl(long nativePtr) {
		call = SipEngineCore.reportOf(nativePtr);
		if (call == null)
			throw new IllegalArgumentException("no call report " + nativePtr);
	}

	public CallDirection getDirection() {
		return call.incoming ? CallDirection.Incoming : CallDirection.Outgoing;
	}

	public String getFrom() {
		return call.incoming ? call.peer : call.user;
	}

	public String getTo() {
		return call.incoming ? call.user : call.peer;
	}

	public boolean isVideoCall() {
		return call.video;
	}

	public boolean getCallRecord() {
		return false;
	}

	public String getRecordFile() {
		return "";
	}

	public CallStatus getCallStatus() {
		return call.status;
	}

	public String getDateTime() {
		return call.dateTime;
	}

	public int getDuration() {
		return call.duration;
	}
}
