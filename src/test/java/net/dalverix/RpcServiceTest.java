/*
 * Exercises RPCService and DalveRixSDK against the stub server: an account check that flips
 * isValid, an image round trip, and calls to a port nothing listens on. Each test gets a fresh
 * RPCService from setUp; results arrive in callbacks on other threads, and await polls the
 * AtomicReference they fill until it is set.
 */
package net.dalverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.UserDeviceType;
import net.dalverix.rpc.sdk.DalveRixSDK;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.SplashAcitivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RpcServiceTest {

	@Rule
	public StubServerRule server = new StubServerRule();

	private RPCService service;
	private DalveRixSDK rpc;

	@Before
	public void setUp() {
		service = Robolectric.setupService(RPCService.class);
		rpc = RPCService.instance().getDalveRixRPC();
		// The app reads SplashAcitivity.REG_ID as a preferences key, and it is null unless
		// SplashAcitivity.onCreate or an earlier test set it.
		if (SplashAcitivity.REG_ID == null) {
			SplashAcitivity.REG_ID = "REG_ID"; // set by SplashAcitivity.onCreate in the app
		}
	}

	private static <T> T await(AtomicReference<T> ref) throws Exception {
		// Fails with "no callback" if StubServerRule.await gives up before the callback sets the
		// reference.
		assertTrue("no callback", StubServerRule.await(() -> ref.get() != null));
		return ref.get();
	}

	/** Registers a number as RegesterFragment and VerificationFragment do; returns the password. */
	private String register(String number, String deviceId) throws Exception {
		AtomicReference<String> code = new AtomicReference<String>();
		rpc.CreateUser(number, deviceId, UserDeviceType.Android, (state, userId, authCode, center) -> code.set(authCode));
		AtomicReference<ResultCode> res = new AtomicReference<ResultCode>();
		rpc.CheckAuthCode(number, await(code), UserDeviceType.Android, deviceId, (r, msg) -> res.set(r));
		assertEquals(ResultCode.Succeed, await(res));
		// The auth code from CreateUser is what the app stores as the account's password.
		return code.get();
	}

	@Test
	public void accountCheckDrivesIsValid() throws Exception {
		String number = StubServerRule.freshNumber();
		String password = register(number, "devC");
		Context ctx = RuntimeEnvironment.getApplication();
		SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
		sp.saveData(ctx, "USER_PHONE", number);
		sp.saveData(ctx, "PASSWORD", password);
		// The device id is saved under the key the app reads from SplashAcitivity.REG_ID, matching
		// the deviceId given at registration.
		sp.saveData(ctx, SplashAcitivity.REG_ID, "devC");

		service.getDalveRixRPCAfterCheck();
		assertTrue(StubServerRule.await(() -> service.isValid()));

		// Appending a digit makes the stored password wrong, so the next check must clear isValid.
		sp.saveData(ctx, "PASSWORD", password + "9");
		service.getDalveRixRPCAfterCheck();
		assertTrue(StubServerRule.await(() -> !service.isValid()));
	}

	@Test
	public void imagePutComesBackThroughGetImage() throws Exception {
		String image = Base64.encodeToString(new byte[] { (byte) 0xfb, (byte) 0xef, (byte) 0xff, 1, 2, 3 }, Base64.NO_WRAP);
		AtomicReference<String> uuid = new AtomicReference<String>();
		rpc.PutImage(image, StubServerRule.freshNumber(), (r, msg, hash) -> uuid.set(hash));

		AtomicReference<String> got = new AtomicReference<String>();
		service.GetImage(await(uuid), "peer", service, (r, msg, img) -> got.set(img));
		// The image comes back with spaces where the sent Base64 has '+', so they are turned back
		// before comparing.
		assertEquals(image, await(got).replace(" ", "+"));
	}

	@Test
	public void failedCallsReportOnTheMainThreadAsTheirResultsDo() throws Exception {
		int port;
		// Binding port 0 takes a free port and closing it frees it again, so the SDK below
		// connects to a port with no listener.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		DalveRixSDK down = new DalveRixSDK(false, "", "", "", "", "127.0.0.1", port, new Handler(Looper.getMainLooper()), 1000, "",
				RuntimeEnvironment.getApplication().getAssets());
		AtomicReference<Boolean> authOnMain = new AtomicReference<Boolean>();
		// Each callback records whether it ran on the main looper, the thread the Handler passed
		// to the SDK posts to.
		down.CheckAuthCode("+15550001", "1234", UserDeviceType.Android, "dev", (r, msg) -> authOnMain.set(Looper.myLooper() == Looper.getMainLooper()));
		AtomicReference<Boolean> friendsOnMain = new AtomicReference<Boolean>();
		down.GetFriendList("+15550001", "dev", (r, msg, friends) -> friendsOnMain.set(Looper.myLooper() == Looper.getMainLooper()));
		assertTrue(await(authOnMain));
		assertTrue(await(friendsOnMain));
	}
}
