/*
 * A JUnit rule that starts the stub server once per JVM before a test, plus static helpers the
 * tests share. The ports are read from the app's own resources, so the helpers only work inside a
 * Robolectric test that has an application. Other helpers point the JVM's HTTP proxy at the
 * server, hand out phone numbers and poll the main looper until a condition holds.
 */
package net.dalverix;

import android.content.res.Resources;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import net.dalverix.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stub server (stubs/server) once per JVM, on the ports of rpc_settings.xml, so that
 * the app's own RPC settings reach it. Use as {@code @Rule public StubServerRule server = new StubServerRule();}
 */
public class StubServerRule extends ExternalResource {

	// each Robolectric sandbox loads this class anew: a system property marks the JVM-wide start
	private static final String STARTED = "dalverix.stubserver.started";
	/**
	 * Each load of the class seeds the counter from the clock, so runs do not start from the same
	 * number.
	 */
	private static final AtomicLong numbers = new AtomicLong(System.nanoTime() % 1000000000L);

	@Override
	protected void before() throws Exception {
		// The lock is the JVM's single Properties object, so two rules in one JVM cannot both pass
		// the check and start the server twice.
		synchronized (System.getProperties()) {
			if (System.getProperty(STARTED) == null) {
				StubServer.start(thriftPort(), httpPort());
				// The mark is set only after start returns, so a start that throws leaves it unset
				// and the next test tries again.
				System.setProperty(STARTED, "true");
			}
		}
	}

	public static int thriftPort() {
		return RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.rpc_server_port);
	}

	public static int httpPort() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// The HTTP port is the explicit port of the image URL; a URL without one yields -1.
		return new URL(res.getString(R.string.rpc_image_url)).getPort();
	}

	/** Sends the JVM's plain HTTP through the stub server, so the app's fixed URLs reach it. */
	public static void useAsHttpProxy() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(httpPort()));
	}

	/** A phone number no earlier test in this JVM has used. */
	public static String freshNumber() {
		// Worked: a counter value of 123 gives 9000000000 + 123 = "+19000000123". Numbers stay ten
		// digits and repeat only after a billion increments.
		return "+1" + (9000000000L + numbers.incrementAndGet() % 1000000000L);
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		// 200 rounds with 50 ms sleeps bound the wait to about ten seconds plus the time the
		// checks take.
		for (int i = 0; i < 200; i++) {
			// Idling first runs the work already posted, so a condition that a pending message
			// would make true is seen in the same round.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		// Callers wrap the result in assertTrue, so a timeout fails the test instead of hanging
		// it.
		return false;
	}
}
