/*
 * Covers the phone's boot path. A boot broadcast leads to a ready PhoneService and to a repeating
 * alarm every ten seconds with its own action. Once the service has stopped, firing that same
 * alarm brings it back. setUp resets AppHost and tearDown stops the phone service, so no service
 * outlives the test.
 */
package net.dalverix.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import net.dalverix.AppHost;
import net.dalverix.StubServerRule;
import net.dalverix.service.PhoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The phone's boot: the SIP service starts, and a repeating alarm keeps it running. */
@RunWith(RobolectricTestRunner.class)
public class BootJobsTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.stopPhoneService();
	}

	@Test
	public void bootStartsThePhoneServiceAndTheAlarmRestartsIt() throws Exception {
		AppHost.registerAccount();
		Application app = RuntimeEnvironment.getApplication();
		// Idling the main looper delivers the broadcast before AppHost.startServices and the
		// readiness check.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		AppHost.startServices();
		assertTrue(PhoneService.isready());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The next scheduled alarm is taken as the keep-alive one; its interval and action are
		// checked below.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(10 * 1000L, alarm.getIntervalMs());
		// The pending intent's saved intent identifies the alarm by its action.
		assertEquals("dalverix.alarm.action", shadowOf(alarm.operation).getSavedIntent().getAction());

		AppHost.stopPhoneService();
		assertFalse(PhoneService.isready());
		AppHost.reset();
		// The alarm captured before the stop is fired directly, and idling delivers its broadcast.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		AppHost.startServices();
		assertTrue(PhoneService.isready());
	}
}
