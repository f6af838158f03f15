// Stand-in for the native SIP engine's Java API: the record of one finished call.
package net.dalverix.voip.sipengine;

public interface CallReport {
	CallDirection getDirection();

	String getFrom();

	String getTo();

	boolean isVideoCall();

	/** Whether the call was recorded to a file. */
	boolean getCallRecord();

	String getRecordFile();

	CallStatus getCallStatus();

	/** Start of the call, "yyyy-MM-dd HH:mm:ss". */
	String getDateTime();

	/** Talk time in seconds, 0 when the call was never answered. */
	int getDuration();
}
