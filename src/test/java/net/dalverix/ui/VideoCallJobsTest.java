/*
 * Drives the app under Robolectric through video-call flows against StubServerRule and the stub
 * SIP engine, with RemoteParty acting as the far end of the line. Each test registers an account,
 * launches the app, follows it to the main screen and then clicks through the screens that AppHost
 * opens. It checks what the far end sees and hears and which call-log rows the database ends up
 * with. Engine events reach the app only after they are queued and delivered, so every state that
 * depends on them is polled with await rather than asserted at once. setUp and tearDown reset and
 * close the shared AppHost state around each test.
 */
package net.dalverix.ui;

import static net.dalverix.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dalverix.AppHost;
import net.dalverix.R;
import net.dalverix.StubServerRule;
import net.dalverix.bean.CallLog;
import net.dalverix.bean.Contact;
import net.dalverix.bean.Msg;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.db.MsgChatManager;
import net.dalverix.ui.activity.CallActivity;
import net.dalverix.ui.activity.ContactDetailActivity;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.ui.activity.VideoScreenActivity;
import net.dalverix.util.Constants;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.TimeProcess;
import net.dalverix.voip.sipengine.RemoteParty;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Video calls from the main screen: placing one, answering one, a voice call turned to video. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallJobsTest {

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
		// TimeProcess is reached through a shared instance that outlives one test, so its timer is
		// stopped here as well as the screens being closed.
		TimeProcess.getInstance().stopTimer();
		AppHost.stopPhoneService();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The video talk shows: a remote and a local renderer in their frames. */
	private static boolean talking(Activity screen) {
		View remote = screen.findViewById(R.id.llRemoteView);
		View local = screen.findViewById(R.id.llLocalView);
		// A null remote frame means the talk layout is not shown yet, so the result is false and
		// await polls again; once the remote frame exists, the local one is read without a check.
		return remote != null && ((ViewGroup) remote).getChildAt(0) instanceof SurfaceView
				&& ((ViewGroup) local).getChildAt(0) instanceof SurfaceView;
	}

	private Msg lastLog(String number) {
		List<Msg> logs = MsgChatManager.getInstance().queryAllMessageByNumber(app.getContentResolver(), number);
		// The last row of the query is taken as the latest log, and no rows give null, so callers
		// can poll with await until the row is written.
		return logs == null || logs.isEmpty() ? null : logs.get(logs.size() - 1);
	}

	@Test
	public void videoCallFromAContactTalksWithBothPictures() throws Exception {
		AppHost.registerAccount();
		DalveRixActivity main = (DalveRixActivity) AppHost.follow(AppHost.launch());
		Contact bob = new Contact();
		bob.name = "Bob";
		bob.dalverixPhone = StubServerRule.freshNumber();
		bob.type = 1;
		// The contact is stored before the call is placed; the log's calltype "friend" is checked
		// against this below.
		DalveRixDataBase.getDalveRixDataBase().insertFriend(app.getContentResolver(), bob);
		MethodUtil.goToContactDetail(main, bob);
		AppHost.open(ContactDetailActivity.class).findViewById(R.id.layout_freevedio).performClick();

		VideoScreenActivity video = AppHost.open(VideoScreenActivity.class);
		// The prompt holds the contact's name, not the number, so it shows that the call was
		// placed to the stored contact.
		assertEquals(main.getString(R.string.invite) + "Bob" + main.getString(R.string.video_talk), text(video, R.id.tv_content));
		// In the stub engine this connects our unanswered outgoing call, queuing the connected and
		// streams-running(video) events that the app turns into the talk screen.
		RemoteParty.answer();
		assertTrue(await(() -> talking(video)));
		// 0 is the camera the video channel was started with; swap_cam moves the picture to camera
		// 1, the front one in RemoteParty's terms.
		assertEquals(0, RemoteParty.seesCamera());
		video.findViewById(R.id.swap_cam).performClick();
		assertEquals(1, RemoteParty.seesCamera());
		// hearsVoice needs a connected call that is neither held nor muted, so pressing mute alone
		// turns it false.
		assertTrue(RemoteParty.hearsVoice());
		video.findViewById(R.id.mute).performClick();
		assertFalse(RemoteParty.hearsVoice());
		// Hanging up an answered call here ends it as CallSuccess in the stub engine, with the
		// duration rounded up to whole seconds.
		video.findViewById(R.id.hangup).performClick();
		assertTrue(video.isFinishing());
		Fragment talk = video.getSupportFragmentManager().findFragmentById(R.id.layout_fl);
		AppHost.closeFinished(false); // destroyed: its network-quality timer is cancelled
		// The fragment's private timer is read by reflection; java.util.Timer.schedule throws
		// IllegalStateException once the timer is cancelled, which is the only outward sign of
		// that.
		Field timer = VideoTalkFragment.class.getDeclaredField("networkQualityTimer");
		timer.setAccessible(true);
		try {
			((Timer) timer.get(talk)).schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the timer still runs");
		} catch (IllegalStateException cancelled) {
		}

		// The log row follows the engine's call report, which is queued after the hang-up, so it
		// is polled rather than read at once.
		assertTrue(await(() -> lastLog(bob.dalverixPhone) != null));
		// direction 1 is the value this outgoing call is logged with.
		assertEquals(Constants.MSG_TYPE.CALL_VIDEO.ordinal(), lastLog(bob.dalverixPhone).type);
		assertEquals("friend", lastLog(bob.dalverixPhone).calltype);
		assertEquals(1, lastLog(bob.dalverixPhone).direction);
	}

	@Test
	public void incomingVideoCallIsAnsweredWithVideoOrVoiceOrClosed() throws Exception {
		AppHost.registerAccount();
		DalveRixActivity main = (DalveRixActivity) AppHost.follow(AppHost.launch());
		String caller = StubServerRule.freshNumber();
		String request = caller + main.getString(R.string.request_video);
		// The caller is a fresh number with no contact, so the prompt shows the number itself
		// followed by the video request text.
		RemoteParty.call(caller, true);
		VideoScreenActivity video = AppHost.open(VideoScreenActivity.class);
		assertEquals(request, text(video, R.id.tv_content));
		video.findViewById(R.id.btn_answer).performClick();
		assertTrue(await(() -> talking(video)));
		video.findViewById(R.id.hangup).performClick();
		// Each call must be closed before the next RemoteParty.call, because the stub engine
		// answers a call that arrives while another is up with only a missed-call report.
		AppHost.closeFinished(false);

		// answered with voice; then the far end asks to add video
		RemoteParty.call(caller, true);
		VideoScreenActivity voice = AppHost.open(VideoScreenActivity.class);
		// Answering by voice connects without video and moves the talk to CallActivity, whose talk
		// time reads as minutes and seconds once connected, e.g. "0:05".
		voice.findViewById(R.id.btn_audio_answer).performClick();
		CallActivity call = AppHost.open(CallActivity.class);
		assertTrue(await(() -> text(call, R.id.tv_talktime).matches("\\d+:\\d\\d")));
		assertTrue(await(voice::isFinishing));
		AppHost.closeFinished(false);
		// askVideo raises the update request only while the call is connected, which is why the
		// talk time is awaited first.
		RemoteParty.askVideo();
		VideoScreenActivity upgrade = AppHost.open(VideoScreenActivity.class);
		assertEquals(request, text(upgrade, R.id.tv_content));
		// The voice-answer row is hidden on the upgrade prompt, since the call is already talking
		// by voice.
		assertEquals(View.GONE, upgrade.findViewById(R.id.layout_audio_answer).getVisibility());
		upgrade.findViewById(R.id.btn_answer).performClick();
		assertTrue(await(() -> talking(upgrade)));
		// Accepting the upgrade moves the talk from CallActivity to the video screen.
		assertTrue(call.isFinishing());
		upgrade.findViewById(R.id.hangup).performClick();
		AppHost.closeFinished(false);

		RemoteParty.call(caller, true);
		VideoScreenActivity closed = AppHost.open(VideoScreenActivity.class);
		// The call is closed before it is answered; the stub engine reports a local hang-up of an
		// unanswered incoming call as CallDeclined, which the log's status reflects.
		closed.findViewById(R.id.btn_close).performClick();
		assertTrue(closed.isFinishing());
		// Three calls from one number give three log rows: the voice call that was turned into
		// video counts only once.
		assertTrue(await(() -> MsgChatManager.getInstance().queryAllMessageByNumber(app.getContentResolver(), caller).size() == 3));
		assertEquals(String.valueOf(CallLog.CALL_DECLINED), lastLog(caller).msgStatus);
	}
}
