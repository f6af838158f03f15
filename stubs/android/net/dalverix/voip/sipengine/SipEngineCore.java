// Stand-in for the native SIP engine (no media, no network): it keeps the account, call and
// device state and answers each command with the events a local engine raises. Events wait in a
// queue until CoreEventProgress() delivers them on the caller's thread. RemoteParty queues what
// the far end does.
package net.dalverix.voip.sipengine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class SipEngineCore {

	/** One call; kept after it ends as its report. */
	static final class Call {
		final long ptr = nextPtr.incrementAndGet();
		final boolean incoming;
		final String peer;
		final String user;
		final String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		boolean video;
		long connectedAt;
		boolean held;
		boolean videoAsked;
		final StringBuilder dtmf = new StringBuilder();
		CallStatus status;
		int duration;

		Call(boolean incoming, String peer, String user, boolean video) {
			this.incoming = incoming;
			this.peer = peer;
			this.user = user;
			this.video = video;
		}
	}

	private static final AtomicLong nextPtr = new AtomicLong();
	private static final Map<Long, Call> reports = new ConcurrentHashMap<Long, Call>();

	private final SipEngineEventListener listener;
	private final Queue<Runnable> events = new ConcurrentLinkedQueue<Runnable>();
	private String user;
	private boolean registered;
	private boolean reachable = true;
	private Call call;
	private boolean muted;
	private boolean speaker;
	private int cameraIndex;
	private int cameraRotation;
	private Object remoteWindow;
	private Object localWindow;
	private boolean videoRunning;

	SipEngineCore(SipEngineEventListener listener) {
		this.listener = listener;
	}

	static Call reportOf(long ptr) {
		return reports.get(ptr);
	}

	public boolean CoreInit() {
		events.add(() -> listener.OnSipEngineState(0));
		events.add(() -> listener.OnSipEngineState(1));
		return true;
	}

	/** Delivers the queued events, in order, on the calling thread. */
	public boolean CoreEventProgress() {
		Runnable event;
		while ((event = events.poll()) != null)
			event.run();
		return true;
	}

	// ---- account ----

	/** The server string is taken as given and not used: there is no network here. */
	public synchronized boolean RegisterSipAccount(String user, String password, String server) {
		this.user = user;
		register();
		return true;
	}

	public synchronized void DeRegisterSipAccount() {
		if (registered) {
			registered = false;
			events.add(() -> listener.OnRegistrationState(3, 0));
		}
	}

	public synchronized void ForceReRegster() {
		if (user != null)
			register();
	}

	private void register() {
		registered = reachable;
		final int code = reachable ? 2 : 4;
		events.add(() -> listener.OnRegistrationState(code, 0));
	}

	/** Losing the network drops the registration. */
	public synchronized void SetNetworkStateReachable(boolean reachable) {
		this.reachable = reachable;
		if (!reachable && registered) {
			registered = false;
			events.add(() -> listener.OnRegistrationState(3, 0));
		}
	}

	public void SetUseICE(boolean enable) {
	}

	public void SetNS(boolean enable, int mode) {
	}

	public void SetAGC(boolean enable) {
	}

	public void SetAEC(boolean enable) {
	}

	// ---- calls placed and handled here ----

	public void MakeCall(String number) {
		MakeCall(number, false);
	}

	public synchronized void MakeCall(final String number, final boolean video) {
		if (call != null)
			return;
		call = new Call(false, number, user, video);
		events.add(() -> listener.OnNewCall(0, number, video));
		events.add(() -> listener.OnCallProcessing());
		events.add(() -> listener.OnCallRinging());
	}

	public void MakeUrlCall(String sipUrl) {
		MakeCall(sipUrl, false);
	}

	/** Calls the number and asks the far end's client to answer by itself. */
	public void MakeCallAskAutoAnswer(String number, boolean video) {
		MakeCall(number, video);
	}

	public synchronized void AnswerCall() {
		if (call != null)
			AnswerCall(call.video);
	}

	public synchronized void AnswerCall(boolean video) {
		if (call != null && call.incoming && call.connectedAt == 0)
			connect(call.video && video);
	}

	private void connect(final boolean video) {
		call.connectedAt = System.currentTimeMillis();
		call.video = video;
		events.add(() -> listener.OnCallConnected());
		events.add(() -> listener.OnCallStreamsRunning(video));
	}

	/** Asks the far end to change the running call; RemoteParty.answer() accepts video. */
	public synchronized void UpdateCall(final boolean video) {
		if (call == null || call.connectedAt == 0)
			return;
		call.videoAsked = video && !call.video;
		events.add(() -> listener.OnCallUpdated(video));
	}

	public synchronized void AcceptCallUpdate(final boolean video) {
		if (call == null || call.connectedAt == 0)
			return;
		call.video = video;
		events.add(() -> listener.OnCallUpdated(video));
		events.add(() -> listener.OnCallStreamsRunning(video));
	}

	public synchronized boolean HoldCall(boolean hold) {
		if (call == null || call.connectedAt == 0)
			return false;
		if (call.held != hold) {
			call.held = hold;
			events.add(hold ? () -> listener.OnCallPaused() : () -> listener.OnCallResuming());
		}
		return true;
	}

	public boolean Hangup() {
		return end(true);
	}

	/**
	 * Ends the call, by this side (local) or the far end. An answered call is CallSuccess; an
	 * unanswered outgoing call is CallSuccess with duration 0 when given up here and CallAborted
	 * when the far end rejects it; an unanswered incoming call is CallDeclined when hung up here
	 * and CallMissed when the caller gave up.
	 */
	synchronized boolean end(boolean local) {
		final Call c = call;
		if (c == null)
			return false;
		call = null;
		if (c.connectedAt != 0) {
			c.status = CallStatus.CallSuccess;
			c.duration = (int) ((System.currentTimeMillis() - c.connectedAt + 999) / 1000);
		} else if (!c.incoming) {
			c.status = local ? CallStatus.CallSuccess : CallStatus.CallAborted;
		} else {
			c.status = local ? CallStatus.CallDeclined : CallStatus.CallMissed;
		}
		reports.put(c.ptr, c);
		events.add(() -> listener.OnCallEnded());
		events.add(() -> listener.OnCallReport(c.ptr));
		return true;
	}

	public synchronized boolean InCalling() {
		return call != null && call.connectedAt != 0;
	}

	public synchronized void SendDtmf(String key) {
		if (InCalling())
			call.dtmf.append(key);
	}

	public int GetCallStatisticsfractionLost() {
		return 0;
	}

	public synchronized boolean MuteMic(boolean mute) {
		muted = mute;
		return true;
	}

	public synchronized boolean SetLoudspeakerStatus(boolean on) {
		speaker = on;
		return true;
	}

	/** Returns the message id; its send status follows as an event. */
	public String SendTextMessage(String to, String text) {
		final String id = UUID.randomUUID().toString();
		events.add(() -> listener.OnTextMessageSendStatus(id, 1));
		return id;
	}

	// ---- video (no picture: the windows and camera are only kept) ----

	public synchronized boolean SetVideoWindowId(Object remote, Object local) {
		remoteWindow = remote;
		localWindow = local;
		return true;
	}

	public synchronized boolean StartVideoChannel(int cameraIndex, Object remote, Object local) {
		SetVideoWindowId(remote, local);
		this.cameraIndex = cameraIndex;
		videoRunning = true;
		return true;
	}

	public synchronized boolean StopVideoChannel() {
		videoRunning = false;
		return true;
	}

	public synchronized boolean SwapCamera(int cameraIndex, Object local) {
		this.cameraIndex = cameraIndex;
		localWindow = local;
		return true;
	}

	public int GetCameraOrientation(int cameraIndex) {
		return 0;
	}

	public synchronized boolean SetCameraOutputRotation(int degrees) {
		cameraRotation = degrees;
		return true;
	}

	// ---- what the far end does (RemoteParty) ----

	/** A call while another is up gets a busy answer: it only leaves a missed-call report. */
	synchronized void remoteCall(final String from, final boolean video) {
		if (call != null) {
			final Call busy = new Call(true, from, user, video);
			busy.status = CallStatus.CallMissed;
			reports.put(busy.ptr, busy);
			events.add(() -> listener.OnCallReport(busy.ptr));
			return;
		}
		call = new Call(true, from, user, video);
		events.add(() -> listener.OnNewCall(1, from, video));
	}

	synchronized void remoteAnswer() {
		if (call == null)
			return;
		if (!call.incoming && call.connectedAt == 0) {
			connect(call.video);
		} else if (call.videoAsked) {
			call.videoAsked = false;
			call.video = true;
			events.add(() -> listener.OnCallStreamsRunning(true));
		}
	}

	synchronized void remoteHold(boolean hold) {
		if (call == null || call.connectedAt == 0)
			return;
		events.add(hold ? () -> listener.OnCallPausedByRemote() : () -> listener.OnCallResumingByRemote());
	}

	void remoteText(final String from, final String text) {
		events.add(() -> listener.OnNewTextMessage(from, text));
	}

	synchronized String remoteDtmf() {
		return call == null ? "" : call.dtmf.toString();
	}

	synchronized int remoteSeesCamera() {
		return InCalling() && videoRunning ? cameraIndex : -1;
	}

	synchronized boolean remoteHears() {
		return InCalling() && !call.held && !muted;
	}

	synchronized void remoteAskVideo() {
		if (call != null && call.connectedAt != 0)
			events.add(() -> listener.OnCallReceivedUpdateRequest(true));
	}
}
