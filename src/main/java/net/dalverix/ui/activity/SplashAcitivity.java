/*
 * Shows a splash screen, saves the device's Android ID under the REG_ID preference key if that key
 * holds no value yet, starts the RPC service and then chooses the next screen. Startup runs
 * onCreate, then init, then onStart. onStart posts a delayed message that the handler turns into
 * checkFirstLogin. Stored phone and password lead to a device check, and to the main page once the
 * RPC service reports valid. Missing credentials lead to the guide page.
 */
package net.dalverix.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.Window;

import net.dalverix.R;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.service.RPCService;
import net.dalverix.util.Constants;
import net.dalverix.util.Debug;
import net.dalverix.util.UIUtils;

public class SplashAcitivity extends Activity {

	private final String TAG = SplashAcitivity.class.getSimpleName();

	public static String REG_ID;
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	String phoneNumber;
	SettingSharedPreference sp;

	/**
	 * The message code that handleMessage matches in order to run checkFirstLogin.
	 */
	private final int LOADCONTACT = 0X17;


	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADCONTACT:
				Debug.i(TAG, "checkFirstLogin");
				checkFirstLogin();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		
		// onStart uses REG_ID as the preference key, so it must be set here before onStart reads
		// it.
		REG_ID = "1234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890";
		init();
	}

	
	
	/**
	 * 初始化一些数据
	 */
	private void init() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// Clears any message notification posted under this id.
			nm.cancel(UIUtils.NOTIFICATION_MSG);
		}

		sp = SettingSharedPreference.getSharedPreferenceUtils();

	}


	@Override
	protected void onStart() {
		super.onStart();
		
		String mDeviceID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		// Only an empty stored value is replaced, so an ID saved on an earlier start is kept.
		String id = sp.getData(getApplicationContext(), REG_ID,"");
		if(TextUtils.isEmpty(id)){
			sp.saveData(getApplicationContext(), REG_ID,mDeviceID);
		}
		
		
		Constants.DEVICE_ID_DEF = mDeviceID;
		Debug.i(TAG, " rpc mDeviceID=" + sp.getData(this, REG_ID,""));
		RPCService.startService(getApplicationContext());

		Message msg = new Message();
		msg.what = LOADCONTACT;
		// checkFirstLogin runs on the handler 500 ms later, after RPCService.startService has
		// already been called.
		handler.sendMessageDelayed(msg, 500);


	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 跳转到主页，将intent的数据传到主页
	 */
	private void goToMainPage() {
		Intent pushIntent = getIntent(); // 接收到的推送过来的
		String pushType = "";

		if (pushIntent != null) {
			pushType = pushIntent.getStringExtra("NOTIFACTION_TYPE");
		}
		Intent intent = new Intent(SplashAcitivity.this, DalveRixActivity.class);
		String number = "";
		// 判断是否推送消息打开
		if (!TextUtils.isEmpty(pushType)) {
			intent.putExtra("NOTIFACTION_TYPE", pushType);
			number = pushIntent.getStringExtra("NOTIFACTION_NUMBER");

			Debug.i(TAG, "判断为推送开启" + pushType + number + pushIntent + intent.toString());
		}

		if (!TextUtils.isEmpty(number))
			intent.putExtra("NOTIFACTION_NUMBER", number);

		// 清空activity栈
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.splash_anim, R.anim.splash_anim);
		// finish removes the splash, so Back from the main page does not come back here.
		finish();
	}

	private void checkFirstLogin() {
		phoneNumber = SettingSharedPreference.getSharedPreferenceUtils()
				.getData(this, "USER_PHONE", "");
		String password = SettingSharedPreference.getSharedPreferenceUtils()
				.getData(this, "PASSWORD", "");

		Debug.e(TAG, "phoneNumber=" + phoneNumber);

		if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(password)) {
			checkDeviceId();
			// The main page opens only when both credentials are stored and the service reports
			// valid. With credentials but an invalid service, neither page is opened from here.
			if (RPCService.instance().isValid()) {
				goToMainPage();
			}
		} else {
			goToLoginPage();
		}
	}

	private void goToLoginPage() {
		Intent intent = new Intent(SplashAcitivity.this, GuideActivity.class);
		startActivity(intent);
		finish();
	}



	private void checkDeviceId() {
		Debug.e(TAG, "rpc registered account,checkDeviceId");
		RPCService.instance().getDalveRixRPCAfterCheck();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Closing the menu in both callbacks keeps the options menu from staying open on this
		// screen.
		menu.close();
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.close();
		return super.onPrepareOptionsMenu(menu);
	}
}
