/*
 * Delivers GCM pushes to GCMIntentService as the Play services receiver would and checks the
 * notification, the ringtone or message sound, and where tapping the notification leads. setUp
 * resets the host, installs the phone book the app reads and registers an account at the stub
 * server, in that order. Sounds are observed through ShadowMediaPlayer's create listener, which
 * records every MediaPlayer the app makes.
 */
package net.dalverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dalverix.ui.activity.CallActivity;
import net.dalverix.ui.activity.SplashAcitivity;
import net.dalverix.ui.activity.VideoScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** GCM push: each payload type posts its notification with its sound; a tap opens its page. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		PhoneBook.install();
		AppHost.registerAccount();
	}

	@After
	public void tearDown() throws Exception {
		// Stops any PhoneService this test started, so its timer does not run into the next test.
		AppHost.stopPhoneService();
	}

	@Test
	public void eachPushPostsItsNotificationWithItsSoundAndATapOpensItsPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<MediaPlayer> sounds = new CopyOnWriteArrayList<MediaPlayer>();
		// Every media source reports 60000 ms of duration, which lets the shadow players prepare
		// and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		String caller = StubServerRule.freshNumber();
		ServiceController<GCMIntentService> gcm = Robolectric.buildService(GCMIntentService.class).create();
		// type, notification title, sound, and the page a tap opens: a tab, or the screen that answers
		Object[][] pushes = {
				{ "inc_call", R.string.off_call, R.raw.ringtone_long, CallActivity.class },
				{ "missed_inc_call", R.string.miss_call, R.raw.message, 1 },
				{ "fr_join", R.string.fre_join, R.raw.message, 0 },
				{ "offline_msg", R.string.off_msg, R.raw.message, 1 },
				{ "ver_update", R.string.ver_update, R.raw.message, 0 },
				{ "inc_vcall", R.string.off_vedio, R.raw.ringtone_long, VideoScreenActivity.class },
				{ "missed_inc_vcall", R.string.miss_vedio, R.raw.message, 1 },
				{ "other_msg", R.string.other_msg, R.raw.message, 0 } };
		for (int i = 0; i < pushes.length; i++) {
			Object[] push = pushes[i];
			// Copy of i that the await lambda can capture, since the loop variable is not
			// effectively final.
			int n = i;
			String title = app.getString((Integer) push[1]);
			// Clearing the previous push's notification lets the check below expect exactly one.
			nm.cancelAll();
			// as the GCM host delivers it: a broadcast that the library's receiver hands to the service
			Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
			received.putExtra("payload", "{\"aps\":{\"alert\":{\"body\":\"body " + i + "\"},\"badge\":\"1\",\"sound\":\"default\"},"
					+ "\"type\":\"" + push[0] + "\",\"num\":\"" + caller + "\"}");
			app.sendBroadcast(received);
			// Running the looper delivers the broadcast, and the receiver queues a startService
			// intent that the next line hands to the service.
			ShadowLooper.idleMainLooper();
			// Start ids count up from 1, one per push, on the same service instance.
			gcm.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, i + 1);
			// Waits until this push's notification is posted and its own player, the (n+1)th
			// created, is playing.
			assertTrue(title, StubServerRule.await(() -> shadowOf(nm).getAllNotifications().size() == 1 && sounds.size() == n + 1
					&& sounds.get(n).isPlaying()));
			Notification posted = shadowOf(nm).getAllNotifications().get(0);
			assertEquals(title, shadowOf(posted).getContentTitle());
			assertEquals("body " + i, shadowOf(posted).getContentText());
			assertEquals(title, push[2], shadowOf(sounds.get(i)).getSourceResId());
			// Only the ringtone loops; message sounds play once, so isLooping must match whether
			// push[2] is the ringtone.
			assertEquals(title, push[2].equals(R.raw.ringtone_long), sounds.get(i).isLooping());

			// A tap fires the notification's PendingIntent; its saved intent is started directly
			// as the host would.
			Activity opened = AppHost.start(shadowOf(posted.contentIntent).getSavedIntent());
			if (opened instanceof SplashAcitivity) {
				// When the tap lands on the splash screen, the screen it opens next is the page
				// under test.
				opened = AppHost.start(AppHost.nextStarted());
			}
			if (push[3] instanceof Class) {
				Intent answer = AppHost.nextStarted();
				assertEquals(title, ((Class<?>) push[3]).getName(), answer.getComponent().getClassName());
				// The answer screen is expected to carry the caller's number from the payload's
				// num field under PHONNUMBER.
				assertEquals(caller, answer.getStringExtra("PHONNUMBER"));
			} else {
				// The page chooses its tab on the looper, so it runs before the pager's current
				// item is read.
				ShadowLooper.idleMainLooper();
				assertEquals(title, push[3], ((ViewPager) opened.findViewById(R.id.view_viewpager)).getCurrentItem());
			}
		}
	}

	@Test
	public void aPushToTheNextServiceInstanceStopsTheRingOfTheLastOne() throws Exception {
		List<MediaPlayer> sounds = new CopyOnWriteArrayList<MediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		String[] types = { "inc_call", "missed_inc_call" };
		for (int i = 0; i < types.length; i++) {
			int n = i;
			// No package category is added here, because the intent goes straight to the service
			// without the broadcast step.
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload",
					"{\"aps\":{\"alert\":{\"body\":\"b\"},\"badge\":\"1\",\"sound\":\"default\"},\"type\":\"" + types[i]
							+ "\",\"num\":\"" + StubServerRule.freshNumber() + "\"}");
			// the intent service stops once a push is handled: the next push comes to a new instance
			ServiceController<GCMIntentService> gcm = Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
			assertTrue(StubServerRule.await(() -> sounds.size() == n + 1 && sounds.get(n).isPlaying()));
			gcm.destroy();
		}
		// END is the state a released player reaches, so the first ringtone was released when the
		// second push arrived.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds.get(0)).getState());
	}
}
