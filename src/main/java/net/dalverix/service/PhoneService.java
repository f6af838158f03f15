/*
 * Runs in the background as an Android service that owns the single SIP engine. It pumps the
 * engine's events every 100 ms on a timer thread and receives every engine callback as the
 * engine's listener. Each callback goes to the UI listener set through RegisterUIEventListener
 * when there is one. Otherwise the service acts itself: it opens call screens, broadcasts
 * call-state codes, writes call logs and messages to the database, and plays ringing and
 * vibration. onCreate must run before onStart, because onStart configures the engine that onCreate
 * builds and then registers the stored account.
 */
package net.dalverix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.dalverix.R;
import net.dalverix.bean.CallLog;
import net.dalverix.bean.Contact;
import net.dalverix.bean.Msg;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.db.MsgChatManager;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.listener.GetImageListener;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.ui.activity.CallActivity;
import net.dalverix.ui.activity.VideoScreenActivity;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.StringUtil;
import net.dalverix.util.TimeProcess;
import net.dalverix.util.UIUtils;
import net.dalverix.voip.sipengine.CallDirection;
import net.dalverix.voip.sipengine.CallReport;
import net.dalverix.voip.sipengine.CallReportImpl;
import net.dalverix.voip.sipengine.CallStatus;
import net.dalverix.voip.sipengine.SipEngineCore;
import net.dalverix.voip.sipengine.SipEngineEventListener;
import net.dalverix.voip.sipengine.SipEngineFactory;

public class PhoneService extends Service implements
		SipEngineEventListener {

	/**
	 * Set in onCreate and cleared in onDestroy; isready, instance and startService all test it, so
	 * a non-null value means a service object is live.
	 */
	private static PhoneService the_service_instance_ = null;
	/**
	 * Static, so it outlives one service object: when onCreate runs again and finds it set,
	 * ResetCore builds a new core in its place rather than reusing it.
	 */
	private static SipEngineCore the_sipengine_ = null;
	/**
	 * Holds one listener at a time. Registering another replaces the first. While it is set, most
	 * callbacks go only to it and the service's own handling below is skipped.
	 */
	private static SipEngineEventListener the_ui_event_linstener_ = null;

	/**
	 * Remembered from OnNewCall so that OnCallReceivedUpdateRequest can open the video screen for
	 * the same peer later.
	 */
	private String caller;
	/**
	 * Passed unchanged as the server argument of RegisterSipAccount in regesterAccount.
	 */
	private String server = "0ASJu7NbS+Iw/e5ONd+9dCScng==0";
	private final String TAG = PhoneService.class.getSimpleName();
	public Handler mHandler = new Handler();
	/**
	 * The thread of this timer runs CoreEventProgress, so engine callbacks arrive on it and not on
	 * the main thread. ResetCore cancels and replaces it, and onDestroy cancels it.
	 */
	Timer mTimer = new Timer("SipEngine scheduler");
	/**
	 * Tone for outgoing calls. startCallingSound creates it lazily; stopCallingSound releases it
	 * and nulls it, so the next call gets a fresh player.
	 */
	private MediaPlayer waitMedia = null;

	SettingSharedPreference share = SettingSharedPreference
			.getSharedPreferenceUtils();

	// 当前处理消息的uuid；图片下载的异步回调读取它的本地副本
	private String uuid = "";

	public static boolean isready() {
		return the_service_instance_ != null;
	}

	/** @return 底层SipEngineCore实例 */
	public static SipEngineCore getSipEngine() {
		return the_sipengine_;
	}

	/**
	 * Replaces any earlier listener. Callbacks check the field each time, so the change takes
	 * effect on the next engine event.
	 */
	public static void RegisterUIEventListener(SipEngineEventListener aLinstener) {
		the_ui_event_linstener_ = aLinstener;
	}

	public static void DeRegisterUIEventListener() {
		the_ui_event_linstener_ = null;
	}

	// 通过Service返回该实例
	public static PhoneService instance() {
		if (the_service_instance_ == null) {
			Debug.e("PhoneService",
					"phone_service_instance not instanciated yet");
			return null;
		}
		return the_service_instance_;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Broadcasts a bare state code on the call-state action, with the code under the "PHONESTATE"
	 * extra. Callbacks use it only when no UI listener is registered.
	 */
	public void sendMessage(int state) {
		Intent intent = new Intent("net.dalverix.CallState");
		intent.putExtra("PHONESTATE", state);
		sendBroadcast(intent);
	}

	/**
	 * Same broadcast plus text under "PHONEMSG"; OnCallFailed uses it to pass the readable failure
	 * reason with code 31.
	 */
	public void sendMessage(int state, String inMsg) {
		Intent intent = new Intent("net.dalverix.CallState");
		intent.putExtra("PHONESTATE", state);
		intent.putExtra("PHONEMSG", inMsg);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Debug.e(TAG, "PhoneService::onCreate");

		// Published before the engine and receiver exist, so isready() turns true as soon as
		// onCreate starts.
		the_service_instance_ = this;

		// On the first creation, the engine is built with this service as both the context and the
		// event listener, and it is initialized before the pump starts.
		if (the_sipengine_ == null) {
			the_sipengine_ = SipEngineFactory.instance().createPhoneCore(this,
					this);
			the_sipengine_.CoreInit();

			Debug.d("*SipEngine*", "Start CoreEventProgress timer");
			TimerTask lTask = new TimerTask() {
				@Override
				public void run() {
					the_sipengine_.CoreEventProgress();
				}
			};
			// No delay and a 100 ms period means the engine processes pending events about ten
			// times a second until the timer is canceled.
			mTimer.scheduleAtFixedRate(lTask, 0, 100);
		} else {
			// An engine is left over from an earlier service object; rebuilding it makes this new
			// object its listener.
			this.ResetCore();
		}

		mNetWorkBC = new NetWorkBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy; the receiver reads the static engine, so
		// it acts on whichever core is current.
		registerReceiver(mNetWorkBC, filter);
	}

	/**
	 * Starts the service only when no instance exists. Calling startService on a running service
	 * would run onStart again, and onStart registers the account again.
	 */
	public static void startService(Context ctx) {
		Debug.i("PhoneService", "Need start service =" + (the_service_instance_ == null));
		if (the_service_instance_ != null)
			return;
		Intent intent = new Intent(ctx, PhoneService.class);
		ctx.startService(intent);
	}

	/**
	 * Cancels the running pump, builds and initializes a new core, and starts a new 100 ms timer.
	 * The task reads the static field on each run, so it always drives the newest core.
	 */
	public void ResetCore() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		the_sipengine_ = SipEngineFactory.instance().createPhoneCore(this, this);
		the_sipengine_.CoreInit();

		Debug.d("*SipEngine*", "Reset CoreEventProgress timer");
		TimerTask lTask = new TimerTask() {
			@Override
			public void run() {
				the_sipengine_.CoreEventProgress();
			}
		};
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(lTask, 0, 100);
	}

	/**
	 * Reads the stored phone number and password and tries registration only when both are
	 * non-empty; otherwise nothing happens and nothing is logged. The result of the call is only
	 * logged, and the outcome arrives later through OnRegistrationState.
	 */
	public void regesterAccount() {
		String phoneNumber = SettingSharedPreference.getSharedPreferenceUtils()
				.getData(this, "USER_PHONE", "");
		String password = SettingSharedPreference.getSharedPreferenceUtils()
				.getData(this, "PASSWORD", "");

		if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(password)) {
			boolean isRegister = the_sipengine_.RegisterSipAccount(phoneNumber,
					password, server);
			Debug.i(TAG, "isRegister=" + isRegister + " phoneNumber="
					+ phoneNumber);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Debug.i(TAG, "phone service onStart");

		// ICE, noise suppression at level 4, gain control and echo cancellation are set before
		// registering. This relies on onCreate having assigned the engine.
		the_sipengine_.SetUseICE(true);
		the_sipengine_.SetNS(true, 4);
		the_sipengine_.SetAGC(true);
		the_sipengine_.SetAEC(true);
		this.regesterAccount();
	}

	@Override
	public void onDestroy() {
		Debug.i(TAG, "PhoneService::onDestroy");
		super.onDestroy();
		// The account is deregistered before the instance is cleared, while the engine can still
		// act on it.
		if (the_sipengine_ != null)
			the_sipengine_.DeRegisterSipAccount();

		the_service_instance_ = null;
		if (this.mNetWorkBC != null)
			unregisterReceiver(this.mNetWorkBC);

		mTimer.cancel();
		mTimer = null;
	}

	/**
	 * OnNewCall passes is_video_call as with_spk, so outgoing video calls turn the loudspeaker on
	 * and audio calls turn it off.
	 */
	private void startCallingSound(boolean with_spk) {
		if (waitMedia == null) {
			waitMedia = UIUtils.phoneWaitSound(this);
		}

		if (the_sipengine_ != null) {
			the_sipengine_.SetLoudspeakerStatus(with_spk);
		}
	}

	private void stopCallingSound() {
		if (waitMedia != null) {
			waitMedia.stop();
			waitMedia.release();
			waitMedia = null;
		}
	}

	private MediaPlayer mediaPlayer;
	private Vibrator vib;

	/**
	 * Acts only when no ring player exists, so a second call while ringing changes nothing, not
	 * even the vibration. The player and vibrator are kept so connect, end and fail can stop them.
	 */
	public void playCallSound(boolean isRinging, boolean isShock) {
		if (mediaPlayer == null) {
			if (isRinging) {
				mediaPlayer = UIUtils.phoneSound(getApplicationContext());
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						mediaPlayer.reset();
					}
					mediaPlayer.start();
				}
			}
			// 设置震动
			if (isShock) {
				vib = UIUtils.Vibrate(this, true);
			}
		}
	}

	@Override
	public void OnSipEngineState(int code) {
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnSipEngineState(code);
	}

	@Override
	public void OnRegistrationState(int code, int error_code) {
		Debug.i(TAG, "code=" + code + " error_code=" + error_code);
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnRegistrationState(code, error_code);
	}

	@Override
	public void OnNewCall(int CallDir, String peer_caller, boolean is_video_call) {
		Debug.i(TAG, " service OnNewCall ");
		caller = peer_caller;

		// Notification Bar
		initTalkingNotification(is_video_call, peer_caller, CallDir);

		// Direction 0 takes the wait-tone path. Any other direction forces the loudspeaker on and
		// rings or vibrates according to preferences that default to true.
		if (CallDir == 0) {
			startCallingSound(is_video_call);
		} else {
			the_sipengine_.SetLoudspeakerStatus(true);

			boolean set_dalverix_ringing = share.getData(this,
					"SET_DALVERIX_RINGING_KEY", true);
			boolean set_dalverix_shock = share.getData(this,
					"SET_DALVERIX_SHOCK_KEY", true);

			playCallSound(set_dalverix_ringing, set_dalverix_shock);
		}

		// Without a UI listener, a screen is opened: the video screen with state 35, or the call
		// screen with state 11 and source 40. FLAG_ACTIVITY_NEW_TASK is needed because a Service
		// context starts it.
		if (the_ui_event_linstener_ != null) {
			the_ui_event_linstener_.OnNewCall(CallDir, peer_caller,
					is_video_call);
		} else {

			Intent intent;
			if (is_video_call) {
				intent = new Intent(getBaseContext(), VideoScreenActivity.class);
				intent.putExtra("PHONESTATE", 35);
				intent.putExtra("PHONNUMBER", peer_caller);
			} else {
				intent = new Intent(getBaseContext(), CallActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("PHONESTATE", 11);
				intent.putExtra("ACTION_CALL_FROM", 40);
				intent.putExtra("PHONNUMBER", peer_caller);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
		}
	}

	@Override
	public void OnCallProcessing() {
		Debug.i(TAG, " service  OnCallProcessing()  ");
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallProcessing();
		else
			sendMessage(25);
	}

	@Override
	public void OnCallRinging() {
		Debug.i(TAG, " service  OnCallRinging ");
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallRinging();
	}

	@Override
	public void OnCallConnected() {
		Debug.i(TAG, "service  通话链接 ");

		// 开始计时
		TimeProcess.getInstance().startTime();
		// Each timer tick posts the notification through showTalkingNotification, and a stop
		// cancels it. This needs initTalkingNotification, called from OnNewCall, to have built the
		// notification and views first.
		TimeProcess.getInstance().setListener(
				new TimeProcess.OnNotifactionListener() {
					@Override
					public void notificationTimeChange(String time) {
						showTalkingNotification(time);
					}

					@Override
					public void notificationTimeStop() {
						if (talKingNM != null)
							talKingNM.cancel(TALKINGNOTIFICATION_ID);
					}
				});

		stopCallingSound();

		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallConnected();
		else {
			// With no UI listener, state 26 is broadcast only when a call or video screen exists
			// to receive it.
			if (CallActivity.instance() != null
					|| VideoScreenActivity.get_instance() != null)
				sendMessage(26);
		}

		// The ring player is stopped and released only if it is still playing; either way the
		// reference is dropped, so playCallSound can ring for the next call.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			mediaPlayer = null;
		}
		if (vib != null) {
			vib.cancel();
			vib = null;
		}
	}

	@Override
	public void OnCallStreamsRunning(boolean is_video_call) {
		// Any exception, including one from the static activity lookups, is printed and swallowed
		// here. An uncaught exception in a TimerTask would end the timer thread and stop the event
		// pump.
		try {
			Debug.i(TAG, "service  OnCallStreamsRunning " + is_video_call);
			// Notification Bar
			resetTalkingNotificationIntent(is_video_call);
			if (the_ui_event_linstener_ != null)
				the_ui_event_linstener_.OnCallStreamsRunning(is_video_call);
			else {
				if (is_video_call) {
					VideoScreenActivity.get_instance().startVideoCallScreen();
					AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					Debug.i(TAG, "headset " + audioManager.isWiredHeadsetOn());

					// 使用视频接听时，默认是扬声器
					if (!audioManager.isWiredHeadsetOn())
						the_sipengine_.SetLoudspeakerStatus(true);// 打开扬声器
					else
						the_sipengine_.SetLoudspeakerStatus(false);

					if (CallActivity.instance() != null)
						CallActivity.instance().finish();
				} else {
					// Audio calls go to the earpiece. State 43 goes to a video screen if one
					// exists, and 42 is always sent.
					the_sipengine_.SetLoudspeakerStatus(false);
					if (VideoScreenActivity.get_instance() != null)
						// 在其他界面的动态通话界面接通电话
						sendMessage(43);
					sendMessage(42);// 在拨号界面的静态通话界面接通电话
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void OnCallPaused() {
		Debug.i(TAG, "service  OnCallPaused ");
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallPaused();
		else {
			sendMessage(27);
		}

	}

	@Override
	public void OnCallResuming() {
		Debug.i(TAG, "service  OnCallResuming ");
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallResuming();
		else {
			sendMessage(28);
		}
	}

	@Override
	public void OnCallEnded() {
		Debug.i(TAG, "service  OnCallEnded() ");

		// 结束计时
		TimeProcess.getInstance().stopTimer();

		stopCallingSound();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		}
		mediaPlayer = null;

		if (vib != null) {
			vib.cancel();
			vib = null;
		}

		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallEnded();
		else {
			// When neither call screen exists, the 500 ms sleep blocks the thread that delivered
			// this callback, so other engine events wait along with it.
			if (CallActivity.instance() == null
					&& VideoScreenActivity.get_instance() == null) {
				// 没有通话界面时，等待0.5秒再广播
				Debug.i(TAG, "service  OnCallEnded()2");
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			// In the fallback path, code 29 is always broadcast, whether or not a screen existed.
			sendMessage(29);

		}
	}

	@Override
	public void OnCallFailed(int status) {
		Debug.i(TAG, "service  OnCallFailed status＝" + status);

		// 结束计时
		TimeProcess.getInstance().stopTimer();

		stopCallingSound();
		if (vib != null) {
			vib.cancel();
			vib = null;
		}
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallFailed(status);
		else {
			// The numeric failure status is turned into readable text and broadcast with code 31.
			String result = UIUtils.showCallReqStatus(status, getApplicationContext());
			sendMessage(31, result);
		}

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		}
		mediaPlayer = null;
	}

	@Override
	public void OnNetworkQuality(int ms) {
		Debug.i(TAG, " service  OnNetworkQuality(int ms)  " + ms);
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnNetworkQuality(ms);
	}

	@Override
	public void OnRemoteDtmfClicked(int dtmf) {
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnRemoteDtmfClicked(dtmf);
	}

	@Override
	public void OnCallReport(long nativePtr) {
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallReport(nativePtr);
		else {

			// The report is read from the native pointer only in the fallback path. With a UI
			// listener, the pointer is passed on and nothing is stored here.
			CallReport cdr = new CallReportImpl(nativePtr);

			String peer_number;
			String call_type = "audio";
			int type = Constants.MSG_TYPE.CALL_AUDIO.ordinal();

			// The peer is the callee for outgoing calls and the caller for any other direction.
			if (cdr.getDirection() == CallDirection.Outgoing) {
				peer_number = cdr.getTo();
			} else {
				peer_number = cdr.getFrom();
			}

			Debug.i(TAG, "OnCallReport isVideoCall:" + cdr.isVideoCall());

			if (cdr.isVideoCall()) {
				call_type = "video";
				type = Constants.MSG_TYPE.CALL_VIDEO.ordinal();
			}

			// The current time in milliseconds, formatted with "#.0", becomes the first CallLog
			// argument; for example 12345 gives "12345.0".
			DecimalFormat df = new DecimalFormat("#.0");
			String result = df.format(System.currentTimeMillis());

			String time;
			String dir;
			String duration;
			String status;

			// Both branches set time, dir, duration and status the same way; only the logged text
			// differs, with the record file added when recording was on.
			if (cdr.getCallRecord() == false) {
				String CALL_MSG = "[" + call_type + "]通话纪录: "
						+ peer_number
						+ "\n状态 "
						+ cdr.getCallStatus().toString()
						+ "\n呼叫方向 "
						+ cdr.getDirection().toString()
						+ "\n呼叫时间 "
						+ cdr.getDateTime()
						+ "\n呼叫时长 "
						+ cdr.getDuration();
				Debug.i("SipEngineTest", CALL_MSG);
				// divideTime splits the report's date-time, and its second element becomes the
				// stored time.
				String[] date = UIUtils.divideTime(cdr.getDateTime());

				Debug.i(TAG, "OnCallReport  saaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaort="
						+ result);
				time = date[1];
				dir = cdr.getDirection().toString();
				duration = cdr.getDuration() + "";
				status = cdr.getCallStatus().toString();
			} else {
				String CALL_MSG = "[" + call_type + "]通话纪录: "
						+ peer_number
						+ "\n状态 "
						+ cdr.getCallStatus().toString()
						+ "\n呼叫方向 "
						+ cdr.getDirection().toString()
						+ "\n呼叫时间 "
						+ cdr.getDateTime()
						+ "\n呼叫时长 "
						+ cdr.getDuration()
						+ "\n录音文件 "
						+ cdr.getRecordFile();
				Debug.i("SipEngineTest", CALL_MSG);
				
				String[] date = UIUtils.divideTime(cdr.getDateTime());

				Debug.i(TAG, "OnCallReport  saaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaort="
						+ result);
				time = date[1];
				dir = cdr.getDirection().toString();
				duration = cdr.getDuration() + "";
				status = cdr.getCallStatus().toString();
			}

			// The peer number is normalized with the stored area code, which defaults to
			// Constants.COUNTRY_CODE, before the lookup. The normalized form is also what is
			// stored and shown in the missed-call notice.
			String code = share.getData(this, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
			peer_number = ContactsUtil.convertPrefix(peer_number, code);
			Contact contact = DalveRixDataBase.getDalveRixDataBase()
					.queryFriendByNumber(getContentResolver(), peer_number);
			String callType = call_type;
			// The log type becomes "friend" when the matched contact has a non-empty phone field;
			// otherwise it stays "audio" or "video".
			if (contact != null)
				if (!TextUtils.isEmpty(contact.dalverixPhone)) {
					callType = "friend";
				}

			CallLog calllog = new CallLog(result, peer_number, dir, type,
					duration, time, cdr.getDateTime(), status, callType);
			MsgChatManager.getInstance().insertMsg(getContentResolver(),
					calllog);
			Debug.i(TAG, "OnNewCall report peer_number " + peer_number
					+ " isVideoCall=" + cdr.isVideoCall());

			// 未接来电，显示通知
			if (CallStatus.CallMissed.equals(cdr.getCallStatus())
					&& "0".equals(duration)) {
				UIUtils.showNotificationWhenMsg(this, peer_number,
						this.getString(R.string.call_missed));
			}
		}
	}

	@Override
	public void OnCallMediaStreamConnected(int mode) {
		Debug.i(TAG, "service  OnCallMediaStreamConnected mode＝" + mode);
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallMediaStreamConnected(mode);
	}

	@Override
	public void OnCallPausedByRemote() {
		Debug.i(TAG, " service  OnCallPausedByRemote");
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallPausedByRemote();
	}

	@Override
	public void OnCallResumingByRemote() {
		Debug.i(TAG, " service   OnCallResumingByRemote ");
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallResumingByRemote();
	}

	@Override
	public void OnCallReceivedUpdateRequest(boolean has_video) {
		Debug.i(TAG, " service    OnCallReceivedUpdateRequest ");
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallReceivedUpdateRequest(has_video);
		else {
			// Opens the video screen for the remembered caller only when none exists; an open
			// screen is left to handle the update itself.
			if (VideoScreenActivity.get_instance() == null) {
				Intent intent = new Intent(getBaseContext(),
						VideoScreenActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("PHONESTATE", 35);
				intent.putExtra("PHONNUMBER", caller);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(intent);
			}
		}
	}

	@Override
	public void OnCallUpdated(boolean has_video) {
		Debug.i(TAG, " service  OnCallUpdated ");
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_.OnCallUpdated(has_video);
	}

	/**
	 * Stores one incoming message and, for pictures, starts the download. uuid is reset first so a
	 * leftover value from the last message is never reused.
	 */
	public void processMessage(String peer_number, String message) {
		uuid = "";
		String date = UIUtils.formatCurrentDate();
		String newMessage = "";
		int type = Constants.MSG_TYPE.MSG_TEXT.ordinal();

		// 彩信 解析处理
		if (message.startsWith("<img>") && message.contains("</img>")) {
			// Worked example: "<img>abc:xyz</img>" gives inner text "abc:xyz" and id "abc", and
			// the stored text becomes the path ending in "abc.jpg".
			int _startindex = "<img>".length();
			int _endindex = message.indexOf("</img>");
			String _message = message.substring(_startindex, _endindex);

			// Without a colon, the whole inner text is the id. Empty inner text gives an empty id,
			// which isPlainFileName rejects later.
			uuid = _message.split(":")[0];

			type = Constants.MSG_TYPE.MSG_PIC.ordinal();
			newMessage = "/DalveRix/headImage/" + uuid + ".jpg";

		} else {
			// Text messages get a fresh generated id, which fills both id slots of the Msg.
			uuid = StringUtil.getMyUUID();
			newMessage = message;
		}

		String name = peer_number;
		String searchSection = peer_number;
		// 显示联系人
		Contact contact = DalveRixDataBase.getDalveRixDataBase()
				.queryFriendByNumber(getContentResolver(), peer_number);
		if (contact != null)
			if (!TextUtils.isEmpty(contact.name)) {
				name = contact.name;
				searchSection = contact.searchSection;
			}

		// The row is inserted before any download starts, so both status updates below find it by
		// peer and id.
		Msg msg = new Msg(peer_number, name, newMessage, date, type, 0, uuid,
				"0", 0d, uuid, "0", "", "");

		// 更新对话和短信
		MsgChatManager.getInstance().insertMsg(getContentResolver(), msg,
				searchSection);
		// the row is stored first, so the download's status update finds it
		if (type == Constants.MSG_TYPE.MSG_PIC.ordinal()) {
			// 下载图片
			try {
				// The id becomes a file name for doSave, so empty ids and ids with a slash,
				// backslash or NUL are rejected. The throw lands in the catch below, which marks
				// the stored row "2".
				if (!isPlainFileName(uuid)) {
					throw new IllegalArgumentException("Invalid image id: " + uuid);
				}
				// A final copy for the callback, because the uuid field is overwritten by the next
				// processMessage call before the download may finish.
				final String picUuid = uuid;
				RPCService.instance().GetImage(uuid, peer_number, this,
						new GetImageListener() {
							@Override
							public void OnGetImageListener(ResultCode code,
									String errorDescription, String Image) {

								// Spaces are turned back into '+' before the Base64 decode, which
								// reads the text without line wrapping.
								String fixedImage = Image.replace(" ", "+");

								// A failed result marks the row "2". Success marks it "1" first,
								// then decodes the data and saves it as the id plus ".jpg".
								if (!ResultCode.Succeed.equals(code)) {
									MsgChatManager
											.getInstance()
											.updatePicMessageReceiveStatus(
													getContentResolver(),
													peer_number, picUuid, "2");
								} else {
									MsgChatManager
											.getInstance()
											.updatePicMessageReceiveStatus(
													getContentResolver(),
													peer_number, picUuid, "1");

									byte[] decode = Base64.decode(
											fixedImage.getBytes(), Base64.NO_WRAP);
									BitmapUtil.getInstance().doSave(decode,
											picUuid + ".jpg");
								}
								Debug.i(TAG, "rpc 下载图片结果   res="
										+ code.toString() + " peer_num="
										+ peer_number + " uuid=" + picUuid);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				MsgChatManager.getInstance().updatePicMessageReceiveStatus(
						getContentResolver(), peer_number, uuid, "2");
			}
		}
	}

	/**
	 * True only for a non-empty name with no slash, backslash or NUL, so it cannot point into
	 * another directory.
	 */
	private static boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name) && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	/**
	 * 收取信息
	 */
	@Override
	public void OnNewTextMessage(String peer_number, String message) {
		// With a UI listener, the message goes only to it: nothing is stored, notified or played
		// here.
		if (the_ui_event_linstener_ != null) {
			the_ui_event_linstener_.OnNewTextMessage(peer_number, message);
			return;
		}

		boolean set_dalverix_text_message_view = share.getData(this,
				"SET_DALVERIX_TEXT_MESSAGE_VIEW_KEY", true);

		if (set_dalverix_text_message_view == true) {
			Debug.i(TAG, "OnNewTextMessage peer_number " + peer_number
					+ " message=" + message);
			UIUtils.showNotificationWhenMsg(this, peer_number, message);
		}

		boolean set_dalverix_ringing = share.getData(this,
				"SET_DALVERIX_RINGING_KEY", true);
		boolean set_dalverix_shock = share.getData(this,
				"SET_DALVERIX_SHOCK_KEY", true);

		// Ringing alone plays the sound, shock alone vibrates, and both do both; with both off
		// there is neither sound nor vibration.
		if ((set_dalverix_ringing == true) && (set_dalverix_shock == false)) {
			// 播放短信声音
			UIUtils.shortMsgSound(this);
		} else if ((set_dalverix_ringing == false) && (set_dalverix_shock == true)) {
			// 播放短信震动
			UIUtils.msgVibrate(this, false);
		} else if ((set_dalverix_ringing == true) && (set_dalverix_shock == true)) {
			// 播放短信震动和短信声音
			UIUtils.msgVibrate(this, false);
			UIUtils.shortMsgSound(this);
		}

		// 处理文字和图片消息
		processMessage(peer_number, message);

	}

	@Override
	public void OnTextMessageDelivered(String message_id) {
	}

	// 修改messageid格式
	public String convertMsgid(String msgid) {
		// Every "/" becomes "-", for example "a/b/c" becomes "a-b-c". replaceAll takes a regex,
		// but "/" has no special meaning in one.
		return msgid.replaceAll("/", "-");
	}

	@Override
	public void OnTextMessageSendStatus(String message_id, int status) {
		if (the_ui_event_linstener_ != null)
			the_ui_event_linstener_
					.OnTextMessageSendStatus(message_id, status);
		else {
			Debug.i(TAG, "OnNewTextMessage message_id " + message_id
					+ " status=" + status);
			String message_status = "";

			// Status 0 or 1 maps to "1" and status 2 maps to "2"; any other status leaves the
			// empty string that is passed to the update.
			if (status == 0 || status == 1)
				message_status = "1";
			else if (status == 2)
				message_status = "2";

			message_id = convertMsgid(message_id);
			MsgChatManager.getInstance().updateMessageSendStatus(
					getContentResolver(), message_id, message_status);
		}
	}

	@Override
	public void OnFriendStatusUpdated(String friend_num, int status) {
		// Status 2 deletes the friend and status 0 may notify; any other status changes nothing.
		if (status == 2) {
			DalveRixDataBase.getDalveRixDataBase().deleteFriendByNumber(
					getContentResolver(), friend_num);
		}

		// 新的朋友加入
		if (status == 0) {

			boolean set_dalverix_friend_join = share.getData(this,
					"SET_DALVERIX_FRIEND_JOIN_KEY", true);

			if (set_dalverix_friend_join == true) {
				UIUtils.showNotificationWhenFriendJoin(
						this,
						friend_num,
						this.getResources().getString(R.string.notify_friend_join));
			}
		}

	}

	@Override
	public void OnLocalCameraBeginChange(int camera_index) {
	}

	@Override
	public void OnLocalCameraChanged(int camera_index) {
	}

	@Override
	public void OnRemoteCameraBeginChange(int camera_index) {
	}

	@Override
	public void OnRemoteCameraChanged(int camera_index) {
	}

	@Override
	public void OnVideoFrameSizeChanged(int width, int height) {

	}

	/**
	 * The same id is used for notify and cancel, so each update replaces the one in-call
	 * notification.
	 */
	public static final int TALKINGNOTIFICATION_ID = 30;
	Notification talkingNft;
	NotificationManager talKingNM;
	PendingIntent contentIntent;
	RemoteViews remoteViews;

	/**
	 * 初始化状态栏通知
	 */
	public void initTalkingNotification(boolean isVideo, String phoneNumber,
			int direction) {
		talKingNM = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 创建Notification,一个Notification必须包含: icon,tickerText,when
		// 这三个参数.

		// 1,图标资源
		int icon = R.drawable.notification_icon;
		// 2,tickerText，通知时在状态条显示的文字信息
		CharSequence tickerText = getString(R.string.incall);
		// 3,通知时间
		long when = System.currentTimeMillis();
		// The notification is built here but not posted; the first time tick after OnCallConnected
		// posts it through showTalkingNotification.
		talkingNft = new Notification(icon, tickerText, when);

		// An ongoing event, so the user cannot swipe it away; only the timer's stop callback
		// cancels it.
		talkingNft.flags = Notification.FLAG_ONGOING_EVENT;

		// 4,建立一个Intent.点击Notification后,将直接转向通话界面.
		Intent notificationIntent;
		// Tapping opens the screen for the call kind. The PendingIntent below uses request code 0
		// and FLAG_CANCEL_CURRENT, so each new one cancels the previous intent.
		if (isVideo) {
			notificationIntent = new Intent(this,
					VideoScreenActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else {
			notificationIntent = new Intent(this, CallActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

		// 5,生成PendingIntent.
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// 使用自定义布局显示通知标题和具体内容
		remoteViews = new RemoteViews(getPackageName(), R.layout.layout_talking);

		// 根据号码查找联系人，显示用户名
		String code = SettingSharedPreference.getSharedPreferenceUtils()
				.getData(this, "SHARE_AREA_CODE",
						Constants.COUNTRY_CODE);
		// The lookup uses the normalized number, but the shown name falls back to the raw number
		// when no named contact matches.
		String formatNumber = ContactsUtil.convertPrefix(phoneNumber, code);
		String _msgName = phoneNumber;
		Contact _msgContact = DalveRixDataBase.getDalveRixDataBase()
				.queryFriendByNumber(getContentResolver(), formatNumber);
		if (_msgContact != null)
			if (!TextUtils.isEmpty(_msgContact.name)) {
				_msgName = _msgContact.name;
			}

		// 6,设置各控件的内容.
		remoteViews.setTextViewText(R.id.tv_name, _msgName);
		remoteViews.setTextViewText(R.id.tv_time, getString(R.string.incall)
				+ " (" + 0 + ")");
		// At first this shows raw milliseconds; showTalkingNotification replaces it with the hour
		// and minute on each tick.
		remoteViews.setTextViewText(R.id.tv_systime, new Date().getTime() + "");
		remoteViews.setImageViewResource(R.id.iv_pic, R.drawable.ic_bc);

		talkingNft.contentView = remoteViews;
		talkingNft.contentIntent = contentIntent;
	}

	/**
	 * 重置状态栏通知的Intent
	 */
	public void resetTalkingNotificationIntent(boolean isVideo) {
		// 建立一个Intent.点击Notification后,将直接转向通话界面.
		Intent notificationIntent;
		if (isVideo) {
			notificationIntent = new Intent(this,
					VideoScreenActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else {
			notificationIntent = new Intent(this, CallActivity.class);
			notificationIntent.putExtra("PHONEFRONT", true);
		}

		// The intent is replaced only once initTalkingNotification has run. It reaches the
		// notification when showTalkingNotification next copies contentIntent into it.
		if (talkingNft != null && contentIntent != null)
			contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * 更新状态栏通知
	 */
	public void showTalkingNotification(String time) {
		// Needs remoteViews, talkingNft and talKingNM from initTalkingNotification; it is called
		// from the time listener set in OnCallConnected.
		remoteViews.setTextViewText(R.id.tv_time, getString(R.string.incall)
				+ " (" + time + ")");
		// 显示时间
		String _time = UIUtils.getHourAndMin(this);
		remoteViews.setTextViewText(R.id.tv_systime, _time);

		talkingNft.contentView = remoteViews;
		talkingNft.contentIntent = contentIntent;

		talKingNM.notify(TALKINGNOTIFICATION_ID, talkingNft);
	}

	private NetWorkBroadCast mNetWorkBC;

	/**
	 * Inner receiver for connectivity changes; it uses the outer service's system services and the
	 * static engine.
	 */
	class NetWorkBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Debug.e(TAG, "网络状态改变");
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = manager.getActiveNetworkInfo();
			try {
				// An available active network marks the engine reachable and forces
				// re-registration. No network, or any exception while checking, marks it
				// unreachable.
				if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
					Debug.e(TAG, "网络已连接!");
					if (the_sipengine_ != null) {
						the_sipengine_.SetNetworkStateReachable(true);
						the_sipengine_.ForceReRegster();
					}
				} else {
					Debug.e(TAG, "mNetworkInfo==null, 网络已断开!");
					if (the_sipengine_ != null) {
						the_sipengine_.SetNetworkStateReachable(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Debug.e(TAG, "网络已断开!");
				if (the_sipengine_ != null) {
					the_sipengine_.SetNetworkStateReachable(false);
				}
			}
		}
	}
}
