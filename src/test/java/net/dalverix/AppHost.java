/*
 * Runs the app under Robolectric the way the Android host would, so tests can drive it end to end.
 * launch and start create activities from intents, startServices builds the services the app has
 * asked for, and nextStarted, follow and open pump the main looper until the app opens its next
 * screen. reset must run before each test: the app's statics and the created and screens lists
 * outlive a test's application. registerAccount talks to the stub server through a short-lived
 * RPCService and leaves credentials in the app's preferences.
 */
package net.dalverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.sdk.DalveRixSDK;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.UserDeviceType;
import net.dalverix.util.Constants;
import net.dalverix.service.PhoneService;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.GuideActivity;
import net.dalverix.ui.activity.SplashAcitivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Android host's part for tests and the start example: it launches the app as the launcher
 * would, creates the services the app starts, and follows the activities it opens.
 */
public final class AppHost {

	/** REG_ID as SplashAcitivity.onCreate sets it: the key the device id is stored under. */
	public static final String REG_ID = "1234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890";

	/**
	 * Class names of services already built in this test; startServices consults it so a service
	 * the app asks for twice is created only once, and reset empties it.
	 */
	private static final Set<String> created = new HashSet<String>();

	private AppHost() {
	}

	/** Starts SplashAcitivity as the launcher intent does. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Creates and starts the activity an intent names, as the host does for startActivity. */
	public static Activity start(Intent intent) {
		try {
			// The class is loaded by the component's name, so an intent with no component fails
			// here with a NullPointerException, and an unknown name ends as IllegalStateException.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup takes the activity through create, start and resume to visible, so its
			// onCreate navigation has already queued any next intent by the time this returns.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates the services the app has asked for since the last call (each once per test). */
	public static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains Robolectric's queue of startService intents; each is taken once, so the same
		// request is never seen by a later call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName name = intent.getComponent();
			// Intents without an explicit component cannot be built into a service and are
			// dropped, as are classes already in created.
			if (name == null || !created.add(name.getClassName())) {
				continue;
			}
			try {
				Class<? extends Service> cls = Class.forName(name.getClassName()).asSubclass(Service.class);
				// Flags 0 and start id 1, as for the first start of a fresh service.
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * What a new process starts with, for each test: Robolectric keeps the app's statics from test
	 * to test. The device gets an id (Robolectric's has none).
	 */
	public static void reset() throws Exception {
		// The previous test's RPCService and PhoneService are ended before preferences and
		// constants are reset, so neither can write old state back afterwards.
		created.clear();
		if (RPCService.isready()) {
			RPCService.instance().onDestroy();
		}
		stopPhoneService();
		resetPreferences();
		Constants.isAgreed = false;
		Constants.COUNTRY_CODE = "+1";
		Constants.DEVICE_ID_DEF = "";
		GuideActivity.instance = null;
		SplashAcitivity.REG_ID = REG_ID;
		// Robolectric gives the device no ANDROID_ID, so one is written into secure settings for
		// the app to read.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	/** Runs the main looper and the services for up to ten seconds; returns the activity the app opens, or null. */
	public static Intent nextStarted() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// Each pass advances the main looper by 100 ms, so 100 passes give ten seconds of looper
		// time; the real 50 ms sleep leaves background threads, such as RPC calls, time to post
		// their results.
		for (int i = 0; i < 100; i++) {
			startServices();
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(Duration.ofMillis(50).toMillis());
		}
		return null;
	}

	/** Follows the app's own navigation until no further activity opens; returns the last one. */
	public static Activity follow(Activity current) throws InterruptedException {
		Intent next;
		while ((next = nextStarted()) != null) {
			// Each newly started activity becomes current, so the loop ends on the one after which
			// nothing else was started within nextStarted's window.
			current = start(next);
		}
		return current;
	}

	/** Registers a new number at the stub server and stores it as the app's account. */
	public static String registerAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String number = StubServerRule.freshNumber();
		String deviceId = "dev" + number;
		RPCService service = Robolectric.setupService(RPCService.class);
		DalveRixSDK rpc = service.getDalveRixRPC();
		AtomicReference<String> code = new AtomicReference<String>();
		// CreateUser's callback hands back the auth code, which the next call and the stored
		// PASSWORD both use.
		rpc.CreateUser(number, deviceId, UserDeviceType.Android, (state, userId, authCode, center) -> code.set(authCode));
		StubServerRule.await(() -> code.get() != null);
		AtomicReference<ResultCode> res = new AtomicReference<ResultCode>();
		rpc.CheckAuthCode(number, code.get(), UserDeviceType.Android, deviceId, (r, msg) -> res.set(r));
		StubServerRule.await(() -> res.get() != null);
		// Any result other than Succeed, including a failure report from the server, ends the test
		// setup here rather than leaving a half-registered account.
		if (res.get() != ResultCode.Succeed) {
			throw new IllegalStateException("registration failed: " + res.get());
		}
		// The service is destroyed before the preferences are written, so it is not the one the
		// test's own code later finds.
		service.onDestroy();
		SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
		sp.saveData(app, "USER_PHONE", number);
		sp.saveData(app, "PASSWORD", code.get());
		// The device id is stored under AppHost's REG_ID key, the same value reset gives
		// SplashAcitivity.REG_ID.
		sp.saveData(app, REG_ID, deviceId);
		return number;
	}

	/**
	 * Ends the PhoneService and UI listener an earlier test left (their statics outlive that test's
	 * application): its timer would go on pumping the next test's engine.
	 */
	public static void stopPhoneService() throws Exception {
		PhoneService.DeRegisterUIEventListener();
		PhoneService service = PhoneService.instance();
		if (service == null) {
			return;
		}
		// The timer is reached by reflection and cancelled first, since otherwise its task would
		// keep running against the next test's engine.
		Field timer = PhoneService.class.getDeclaredField("mTimer");
		timer.setAccessible(true);
		((Timer) timer.get(service)).cancel();
		try {
			// onDestroy unregisters a receiver registered with an earlier application; that
			// unregister throws IllegalArgumentException, which is expected here and ignored.
			service.onDestroy();
		} catch (IllegalArgumentException e) {
			// its receiver was registered with that test's application
		}
	}

	/**
	 * Drops the preferences file SettingSharedPreference keeps open in a static: it is an earlier
	 * test's, and would carry that test's settings into this one.
	 */
	private static void resetPreferences() throws Exception {
		java.lang.reflect.Field instance = SettingSharedPreference.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static makes the next getSharedPreferenceUtils call build a new instance
		// bound to this test's application.
		instance.set(null, null);
	}

	/**
	 * Controllers of activities made by open, kept so closeFinished can take them through pause,
	 * stop and destroy.
	 */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Creates the next activity the app starts, which must be a cls, and keeps it for closeFinished. */
	public static <T extends Activity> T open(Class<T> cls) throws InterruptedException {
		Intent next = nextStarted();
		// A null next (nothing started in ten seconds) also fails here, with "started null" in the
		// message.
		if (next == null || !cls.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + ", started " + next);
		}
		ActivityController<T> screen = Robolectric.buildActivity(cls, next).setup();
		screens.add(screen);
		return screen.get();
	}

	/** Destroys the opened activities that have finished (all of them when all is set), as the host does. */
	public static void closeFinished(boolean all) {
		for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext();) {
			ActivityController<?> screen = it.next();
			// With all false only activities that called finish are closed; the rest stay in
			// screens for a later call.
			if (all || screen.get().isFinishing()) {
				it.remove();
				// Removal uses the iterator so the list can shrink during the loop without a
				// ConcurrentModificationException.
				screen.pause().stop().destroy();
			}
		}
	}
}
