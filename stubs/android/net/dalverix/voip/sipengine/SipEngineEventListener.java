// Stand-in for the native SIP engine's Java API (no media, no network): the events the engine
// raises. All of them are delivered from SipEngineCore.CoreEventProgress() on the caller's thread.
package net.dalverix.voip.sipengine;

public interface SipEngineEventListener {
	void OnSipEngineState(int code);

	void OnRegistrationState(int code, int error_code);

	void OnNewCall(int CallDir, String peer_caller, boolean is_video_call);

	void OnCallProcessing();

	void OnCallRinging();

	void OnCallConnected();

	void OnCallStreamsRunning(boolean is_video_call);

	void OnCallPaused();

	void OnCallResuming();

	void OnCallEnded();

	void OnCallFailed(int status);

	void OnNetworkQuality(int ms);

	void OnRemoteDtmfClicked(int dtmf);

	void OnCallReport(long nativePtr);

	void OnCallMediaStreamConnected(int mode);

	void OnCallPausedByRemote();

	void OnCallResumingByRemote();

	void OnCallReceivedUpdateRequest(boolean has_video);

	void OnCallUpdated(boolean has_video);

	void OnNewTextMessage(String peer, String msg);

	void OnTextMessageDelivered(String id);

	void OnTextMessageSendStatus(String id, int status);

	void OnFriendStatusUpdated(String num, int status);

	void OnLocalCameraBeginChange(int camera_index);

	void OnLocalCameraChanged(int camera_index);

	void OnRemoteCameraBeginChange(int camera_index);

	void OnRemoteCameraChanged(int camera_index);

	void OnVideoFrameSizeChanged(int width, int height);
}
