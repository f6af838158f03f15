/*
 * Launches the app through AppHost and checks where the activity chain ends. Without an account it
 * ends on GuideActivity. After registerAccount it ends on DalveRixActivity, with a four-page pager
 * and both PhoneService and RPCService ready. setUp resets AppHost so the two launches do not
 * share state.
 */
package net.dalverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import net.dalverix.AppHost;
import net.dalverix.R;
import net.dalverix.StubServerRule;
import net.dalverix.service.PhoneService;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.ui.activity.GuideActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: SplashAcitivity routes a new user to the guide and a registered one to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	@Test
	public void firstLaunchLandsOnGuide() throws Exception {
		Activity last = AppHost.follow(AppHost.launch());
		assertTrue(last instanceof GuideActivity);
	}

	@Test
	public void registeredLaunchLandsOnMainScreenWithServices() throws Exception {
		AppHost.registerAccount();
		Activity last = AppHost.follow(AppHost.launch());
		// The message is the activity reached, so a failure shows where the launch ended instead.
		assertTrue(String.valueOf(last), last instanceof DalveRixActivity);
		ViewPager pager = (ViewPager) last.findViewById(R.id.view_viewpager);
		assertNotNull(pager);
		// The pager must hold four pages.
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(PhoneService.isready());
		assertTrue(RPCService.isready());
	}
}
