/*
 * Android service that owns the one RPC client to the app server, built from resource settings,
 * and exposes it through a static instance. onCreate sets that instance, creates the client and
 * starts an account check; getDalveRixRPCAfterCheck starts another. Each check reads the stored
 * phone, password and device id and posts the device id on a background thread. The result
 * callback sets the volatile flag that isValid reads. The instance exists only between onCreate
 * and onDestroy, so callers must check isready or a null instance first.
 */
package net.dalverix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

import net.dalverix.R;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.listener.GetImageListener;
import net.dalverix.rpc.listener.PostDeviceIDListener;
import net.dalverix.rpc.sdk.DalveRixSDK;
import net.dalverix.rpc.thrift.RPCResult;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.UserDeviceType;
import net.dalverix.ui.activity.SplashAcitivity;
import net.dalverix.util.Constants;
import net.dalverix.util.Debug;

/**
 * 持有应用服务器的RPC客户端(DalveRixSDK)，并校验已注册的账号
 */
public class RPCService extends Service {

	/**
	 * Set in onCreate and cleared in onDestroy; static so that other classes reach the running
	 * service.
	 */
	private static RPCService the_service_instance_ = null;
	private final String TAG = RPCService.class.getSimpleName();

	private DalveRixSDK mDalveRixSDK;
	// 最近一次账号校验的结果
	private volatile boolean mValid = false;

	public static boolean isready() {
		return the_service_instance_ != null;
	}

	public static RPCService instance() {
		if (the_service_instance_ == null) {
			Debug.e("RPCService", "rpc_service_instance not instanciated yet");
			return null;
		}
		return the_service_instance_;
	}

	/**
	 * Starts the service only when no instance exists. The instance appears later, in onCreate, so
	 * a call to instance() right after this can still give null.
	 */
	public static void startService(Context ctx) {
		Debug.i("RPCService", "Need start service =" + (the_service_instance_ == null));
		if (the_service_instance_ != null)
			return;
		Intent intent = new Intent(ctx, RPCService.class);
		ctx.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, not bound, so binding gives no binder.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Debug.e(TAG, "RPCService::onCreate");
		the_service_instance_ = this;

		Resources res = getResources();
		try {
			// listeners show toasts and dialogs, so their callbacks run on the main looper
			mDalveRixSDK = new DalveRixSDK(res.getBoolean(R.bool.rpc_ssl_enabled),
					res.getString(R.string.rpc_ssl_truststore),
					res.getString(R.string.rpc_ssl_truststore_password),
					res.getString(R.string.rpc_ssl_trust_manager_type),
					res.getString(R.string.rpc_ssl_truststore_type),
					res.getString(R.string.rpc_server_host),
					res.getInteger(R.integer.rpc_server_port),
					new Handler(Looper.getMainLooper()),
					res.getInteger(R.integer.rpc_timeout_ms),
					res.getString(R.string.rpc_image_url), getAssets());
		} catch (IOException e) {
			// If creation fails, mDalveRixSDK stays null: checkAccount then marks the account
			// invalid, and both getters return null.
			Debug.e(TAG, "rpc DalveRixSDK " + e.getMessage());
		}
		// SplashAcitivity reads isValid() right after asking for the check, so the stored account
		// is checked once at start as well.
		checkAccount();
	}

	@Override
	public void onDestroy() {
		// Cleared before super.onDestroy, so isready and instance stop reporting this service.
		the_service_instance_ = null;
		super.onDestroy();
	}

	/** The RPC client, without any account check (registration). */
	public DalveRixSDK getDalveRixRPC() {
		return mDalveRixSDK;
	}

	/** The RPC client; starts a check of the stored account in the background first. */
	public DalveRixSDK getDalveRixRPCAfterCheck() {
		// The check runs in the background, so isValid right after this call still gives the
		// previous result.
		checkAccount();
		return mDalveRixSDK;
	}

	/** Whether the last account check found the stored number, device and password valid. */
	public boolean isValid() {
		return mValid;
	}

	public void GetImage(String uuid, String peerNumber, Context ctx, GetImageListener lis) {
		Debug.i(TAG, "rpc GetImage uuid=" + uuid + " peer=" + peerNumber);
		// The fetch goes through the SDK, and lis receives the result.
		mDalveRixSDK.GetImage(uuid, lis);
	}

	private void checkAccount() {
		SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
		final String phone = sp.getData(this, "USER_PHONE", "");
		final String password = sp.getData(this, "PASSWORD", "");
		final String deviceId = sp.getData(this, SplashAcitivity.REG_ID, Constants.DEVICE_ID_DEF);
		// A missing phone or password, or no client, ends the check at once as invalid. With
		// nothing stored, the defaults are empty and the server is never contacted.
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password) || mDalveRixSDK == null) {
			mValid = false;
			return;
		}
		// The network call blocks, so it runs on its own named thread; mValid is volatile so that
		// other threads see the write.
		new Thread(new Runnable() {
			public void run() {
				// PostDeviceID runs in the calling thread
				mDalveRixSDK.PostDeviceID(phone, deviceId, password, UserDeviceType.Android,
						new PostDeviceIDListener() {
							@Override
							public void OnPostDeviceIDComplete(RPCResult res) {
								Debug.i(TAG, "rpc PostDeviceID RPCStatus=" + res.getCode() + " " + res.getErrorDescribtion());
								// Only ResultCode.Succeed counts as valid; any other code clears
								// the flag.
								mValid = ResultCode.Succeed.equals(res.getCode());
							}
						});
			}
		}, "RPC account check").start();
	}
}
