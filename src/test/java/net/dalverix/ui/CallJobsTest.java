/*
 * Voice-call scenarios run end to end against the stub server, with RemoteParty acting as the far
 * end. It can call, answer, hang up, hold, and report whether it hears voice and which DTMF keys
 * it got. Helpers find dial-pad keys by their label, compare TextView text, switch the active
 * network, count call-state listeners through the Robolectric shadow and read a number's latest
 * log. Steps that depend on asynchronous events are wrapped in await, which idles the main looper
 * until the UI or the store catches up. tearDown closes activities, stops the TimeProcess timer
 * and then the phone service, so no call or timer leaks into the next test.
 */
package net.dalverix.ui;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static net.dalverix.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.dalverix.AppHost;
import net.dalverix.PhoneBook;
import net.dalverix.R;
import net.dalverix.StubServerRule;
import net.dalverix.bean.CallLog;
import net.dalverix.bean.Msg;
import net.dalverix.db.MsgChatManager;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.service.PhoneService;
import net.dalverix.ui.activity.CallActivity;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.ui.appWidget.TabView;
import net.dalverix.util.Constants;
import net.dalverix.util.TimeProcess;
import net.dalverix.util.UIUtils;
import net.dalverix.voip.sipengine.RemoteParty;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Voice calls from the main screen: online state, dialling out, answering, call records. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.closeFinished(true);
		TimeProcess.getInstance().stopTimer();
		AppHost.stopPhoneService();
	}

	/**
	 * Depth-first search for the first Button whose text equals the label; contentEquals compares
	 * the CharSequence directly, and null means none was found.
	 */
	private static Button key(View view, String label) {
		if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		// The instanceof test in the loop condition ends the loop at once for views that have no
		// children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button key = key(((ViewGroup) view).getChildAt(i), label);
			if (key != null) {
				return key;
			}
		}
		return null;
	}

	private static void press(View pad, String keys) {
		for (char k : keys.toCharArray()) {
			// A label with no key yields null here and a NullPointerException, which fails the
			// test.
			key(pad, String.valueOf(k)).performClick();
		}
	}

	private static boolean shows(View root, int id, String text) {
		// The cast assumes the id is a TextView; a null text would also throw.
		return text.equals(((TextView) root.findViewById(id)).getText().toString());
	}

	private static View dialPad(DalveRixActivity main) {
		// The dial pad is the view of the fragment tagged "dialFragment".
		return main.getSupportFragmentManager().findFragmentByTag("dialFragment").getView();
	}

	private void setNetwork(NetworkInfo net) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Passing null leaves no active network; the broadcast then makes receivers read the new
		// state.
		shadowOf(cm).setActiveNetworkInfo(net);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** How many listeners the telephony service of the context tells of call-state changes. */
	private static int phoneStateListeners(Context context) {
		Object phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		int n = 0;
		// The shadow's getListenersForFlags is called by reflection for LISTEN_CALL_STATE, and its
		// Iterable is only counted.
		for (Object listener : ReflectionHelpers.<Iterable<?>>callInstanceMethod(phone, "getListenersForFlags",
				ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE))) {
			n++;
		}
		return n;
	}

	private Msg lastLog(String number) {
		List<Msg> logs = MsgChatManager.getInstance().queryAllMessageByNumber(app.getContentResolver(), number);
		// Messages are listed oldest first, so the last is the latest; no messages gives null.
		return logs == null || logs.isEmpty() ? null : logs.get(logs.size() - 1);
	}

	@Test
	public void dialPadShowsWhetherTheSipAccountIsRegistered() throws Exception {
		AppHost.registerAccount();
		DalveRixActivity main = (DalveRixActivity) AppHost.follow(AppHost.launch());
		View dial = dialPad(main);
		ImageView icon = (ImageView) dial.findViewById(R.id.ic_onlinestatus);
		// Registration is asynchronous, so the online text is awaited rather than read at once.
		assertTrue(await(() -> shows(dial, R.id.tv_onlinestatus, main.getString(R.string.tv_online))));
		assertEquals(R.drawable.ic_online, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The current network is kept so it can be restored after the offline check.
		NetworkInfo net = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		setNetwork(null);
		assertTrue(await(() -> shows(dial, R.id.tv_onlinestatus, main.getString(R.string.tv_unonline))));
		assertEquals(R.drawable.ic_unonline, shadowOf(icon.getDrawable()).getCreatedFromResId());
		setNetwork(net);
		assertTrue(await(() -> shows(dial, R.id.tv_onlinestatus, main.getString(R.string.tv_online))));
	}

	@Test
	public void dialledCallConnectsWithItsControlsAndIsLoggedAsOutgoing() throws Exception {
		PhoneBook.install();
		PhoneBook.add("Anna", "5550100");
		AppHost.registerAccount();
		DalveRixActivity main = (DalveRixActivity) AppHost.follow(AppHost.launch());
		View dial = dialPad(main);
		press(dial, "5550100");
		// One second of idling lets the number lookup fill in the contact's name and label.
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		assertTrue(shows(dial, R.id.tv_name, "Anna Mobile"));
		key(dial, main.getString(R.string.widget_key_call)).performClick();

		// The call key starts CallActivity, which AppHost.open brings up.
		CallActivity call = AppHost.open(CallActivity.class);
		TextView status = (TextView) call.findViewById(R.id.tv_talktime);
		assertEquals(main.getString(R.string.oncalling), status.getText().toString());
		// The far end answers only after 600 ms of idling.
		ShadowLooper.idleMainLooper(600, MILLISECONDS);
		RemoteParty.answer();
		// The pattern matches a running talk time such as "0:05", which replaces the calling text
		// once the call connects.
		assertTrue(await(() -> status.getText().toString().matches("\\d+:\\d\\d")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(await(() -> shadowOf(nm).getNotification(PhoneService.TALKINGNOTIFICATION_ID) != null));

		assertTrue(RemoteParty.hearsVoice());
		call.findViewById(R.id.layout_mute).performClick();
		assertFalse(RemoteParty.hearsVoice());
		// Mute is switched back off before the speaker check, so the hold steps below start with
		// voice flowing.
		call.findViewById(R.id.layout_mute).performClick();
		call.findViewById(R.id.layout_speaker).performClick();
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		call.findViewById(R.id.layout_keypad).performClick();
		// The keypad opens a popup window, and its keys are pressed by label; the far end must
		// hear "1#" in that order.
		press(shadowOf(app).getLatestPopupWindow().getContentView(), "1#");
		assertEquals("1#", RemoteParty.dtmfHeard());

		call.findViewById(R.id.layout_hold).performClick();
		assertFalse(RemoteParty.hearsVoice());
		assertTrue(await(() -> main.getString(R.string.callhold).equals(status.getText().toString())));
		call.findViewById(R.id.layout_hold).performClick();
		assertTrue(RemoteParty.hearsVoice());
		// A hold from the far end shows a different text from a local hold.
		RemoteParty.hold(true);
		assertTrue(await(() -> main.getString(R.string.callbeholded).equals(status.getText().toString())));
		RemoteParty.hold(false);
		assertTrue(await(() -> status.getText().toString().matches("\\d+:\\d\\d")));

		call.findViewById(R.id.layout_close).performClick();
		assertTrue(await(() -> main.getString(R.string.endcall).equals(status.getText().toString())));
		// The screen finishes about 1.5 s after the end text appears, so the looper is idled that
		// long.
		ShadowLooper.idleMainLooper(1500, MILLISECONDS);
		assertTrue(call.isFinishing());
		assertTrue(await(() -> shadowOf(nm).getNotification(PhoneService.TALKINGNOTIFICATION_ID) == null));

		// The dialled 5550100 is logged as "+15550100", the country code added as in
		// convertPrefix.
		assertTrue(await(() -> lastLog("+15550100") != null));
		Msg log = lastLog("+15550100");
		// direction 1 marks an outgoing call; the incoming logs below are 0.
		assertEquals(1, log.direction);
		assertEquals(Constants.MSG_TYPE.CALL_AUDIO.ordinal(), log.type);
		assertEquals("audio", log.calltype);
		assertTrue(Integer.parseInt(log.duration) > 0);
		ListView recent = (ListView) main.findViewById(R.id.lv_chat);
		assertTrue(await(() -> recent.getAdapter().getCount() == 1));

		// A long press on delete clears the whole field.
		key(dial, main.getString(R.string.widget_key_delete)).performLongClick();
		assertTrue(shows(dial, R.id.tv_showphoneNum, ""));
		// Pressing call with an empty field only refills the last number and starts no activity.
		key(dial, main.getString(R.string.widget_key_call)).performClick();
		assertTrue(shows(dial, R.id.tv_showphoneNum, "5550100"));
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		key(dial, main.getString(R.string.widget_key_call)).performClick(); // ended here before an answer: cancelled
		CallActivity again = AppHost.open(CallActivity.class);
		ShadowLooper.idleMainLooper(600, MILLISECONDS);
		again.findViewById(R.id.layout_close).performClick();
		// msgStatus holds the state number as a string, so the constant is compared as text.
		assertTrue(await(() -> String.valueOf(CallLog.CALL_CANCEL).equals(lastLog("+15550100").msgStatus)));
	}

	@Test
	public void incomingCallRingsIsAnsweredAndAnUnansweredOneIsMissed() throws Exception {
		AppHost.registerAccount();
		DalveRixActivity main = (DalveRixActivity) AppHost.follow(AppHost.launch());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// A fresh number keeps this test's logs apart from earlier calls.
		String caller = StubServerRule.freshNumber();
		RemoteParty.call(caller, false);
		CallActivity call = AppHost.open(CallActivity.class);
		TextView status = (TextView) call.findViewById(R.id.tv_talktime);
		assertEquals(main.getString(R.string.newcalling), status.getText().toString());
		assertTrue(shadowOf(vibrator).isVibrating());
		// layout_open answers the ringing call, and ringing vibration must then stop.
		call.findViewById(R.id.layout_open).performClick();
		assertTrue(await(() -> status.getText().toString().matches("\\d+:\\d\\d")));
		assertFalse(shadowOf(vibrator).isVibrating());
		RemoteParty.hangUp();
		assertTrue(await(() -> main.getString(R.string.endcall).equals(status.getText().toString())));
		ShadowLooper.idleMainLooper(1500, MILLISECONDS);
		assertTrue(call.isFinishing());
		assertTrue(await(() -> lastLog(caller) != null));
		assertEquals(0, lastLog(caller).direction);
		assertTrue(Integer.parseInt(lastLog(caller).duration) > 0);

		// unanswered with the main screen in front: the recent tab counts it
		String missed = StubServerRule.freshNumber();
		RemoteParty.call(missed, false);
		AppHost.open(CallActivity.class);
		RemoteParty.hangUp();
		// One unread chat means the missed call was recorded as unread.
		assertTrue(await(() -> MsgChatManager.getInstance().queryChatCountByReadStatue(app.getContentResolver(), "0") == 1));
		TextView recentTab = (TextView) ((ViewGroup) main.findViewById(R.id.view_tabview)).getChildAt(TabView.TAB_RECENT);
		assertTrue(await(() -> {
			// Each round also idles 100 ms of looper time, so the tab's posted update runs before
			// the text is checked.
			ShadowLooper.idleMainLooper(100, MILLISECONDS);
			return recentTab.getText().toString().endsWith("(1)");
		}));
		assertEquals(String.valueOf(CallLog.CALL_UNRECE), lastLog(missed).msgStatus);

		// unanswered in the background, vibration off: a call notification, then a missed-call one
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		// A cached importance makes the app's single process count as in the background.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		// The vibrate setting is turned off, so no vibration is expected while it rings.
		SettingSharedPreference.getSharedPreferenceUtils().saveData(app, "SET_DALVERIX_SHOCK_KEY", false);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteParty.call(StubServerRule.freshNumber(), false);
		assertTrue(await(() -> shadowOf(nm).getNotification(UIUtils.NOTIFICATION_CALL) != null));
		assertFalse(shadowOf(vibrator).isVibrating());
		RemoteParty.hangUp();
		assertTrue(await(() -> shadowOf(nm).getNotification(UIUtils.NOTIFICATION_MSG) != null));
		assertEquals(main.getString(R.string.call_missed), shadowOf(shadowOf(nm).getNotification(UIUtils.NOTIFICATION_MSG)).getContentText());
		// Once the missed-call notification is posted, the ringing one is gone.
		assertEquals(null, shadowOf(nm).getNotification(UIUtils.NOTIFICATION_CALL));
	}

	@Test
	public void anIncomingCallThatFailsWhileRingingStopsTheVibration() throws Exception {
		AppHost.registerAccount();
		AppHost.follow(AppHost.launch());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		RemoteParty.call(StubServerRule.freshNumber(), false);
		AppHost.open(CallActivity.class);
		assertTrue(shadowOf(vibrator).isVibrating());
		// The failure is reported straight to the service instance while the phone rings, and the
		// vibration must stop.
		PhoneService.instance().OnCallFailed(0); // as the engine reports a call that could not be set up
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void answeredCallKeepsItsPictureAndARecreatedScreenItsNumber() throws Exception {
		AppHost.registerAccount();
		AppHost.follow(AppHost.launch());
		String caller = StubServerRule.freshNumber();
		RemoteParty.call(caller, false);
		// The controller keeps the screen built from the started intent, so it can be recreated
		// below.
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, AppHost.nextStarted()).setup();
		CallActivity call = screen.get();
		call.findViewById(R.id.layout_open).performClick();
		assertTrue(await(() -> PhoneService.getSipEngine().InCalling()));
		Thread.sleep(3100); // a round of the network quality timer
		// Idling after the sleep runs the timer's posted work before the picture is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, call.findViewById(R.id.iv_phonepic).getVisibility());

		// rotated: the old screen no longer follows the phone state; the new one has the number
		int listening = phoneStateListeners(call);
		screen.recreate();
		assertEquals(listening, phoneStateListeners(call));
		screen.get().findViewById(R.id.layout_video).performClick();
		// The video button starts an activity whose PHONNUMBER extra must still be the caller
		// after the rotation.
		assertEquals(caller, shadowOf(app).getNextStartedActivity().getStringExtra("PHONNUMBER"));
		// The recreated screen is torn down, so its listener does not outlive the test.
		screen.pause().stop().destroy();
	}

	@Test
	public void callsAreRecordedAlikeByTheMainScreenAndByThePhoneServiceAlone() throws Exception {
		AppHost.registerAccount();
		DalveRixActivity main = (DalveRixActivity) AppHost.follow(AppHost.launch());
		// The caller "5550111" is logged as "+15550111", the key the checks below use.
		RemoteParty.call("5550111", false);
		AppHost.open(CallActivity.class).findViewById(R.id.layout_open).performClick();
		assertTrue(await(() -> PhoneService.getSipEngine().InCalling()));
		RemoteParty.hangUp();
		assertTrue(await(() -> lastLog("+15550111") != null));
		ShadowLooper.idleMainLooper(1500, MILLISECONDS);
		// The finished call screen is closed before the main screen is left.
		AppHost.closeFinished(false);

		// Back finishes the main screen, so the second call is handled by the phone service alone.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		RemoteParty.call("5550111", false);
		CallActivity call = AppHost.open(CallActivity.class);
		call.findViewById(R.id.layout_open).performClick();
		TextView status = (TextView) call.findViewById(R.id.tv_talktime);
		assertTrue(await(() -> status.getText().toString().matches("\\d+:\\d\\d")));
		RemoteParty.hangUp();
		assertTrue(await(() -> main.getString(R.string.endcall).equals(status.getText().toString())));
		// Two records for the same number show that the second call was logged too.
		assertTrue(await(() -> MsgChatManager.getInstance().queryAllMessageByNumber(app.getContentResolver(), "+15550111").size() == 2));
		for (Msg log : MsgChatManager.getInstance().queryAllMessageByNumber(app.getContentResolver(), "+15550111")) {
			// Both records must agree: audio, incoming and of the audio call type.
			assertEquals("audio", log.calltype);
			assertEquals(0, log.direction);
			assertEquals(Constants.MSG_TYPE.CALL_AUDIO.ordinal(), log.type);
		}
	}
}
