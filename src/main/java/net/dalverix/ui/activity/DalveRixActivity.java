/*
 * Main tabbed screen and the UI-side receiver of SIP engine events. Four fragments sit in a
 * ViewPager that only TabView can move. MPagerAdapter shows and hides them instead of adding them.
 * Engine callbacks for calls become broadcasts on "net.dalverix.CallState" with an integer state
 * for the call screens. Incoming texts and call reports are written to the message store on
 * background threads; the private handler then refreshes the chat list and unread badge on the
 * main thread. onCreate starts or re-registers PhoneService, tracks cellular call state and asks
 * RPCService for the current version and the user's profile, and IS_UPGRADING carries a forced
 * upgrade from the dialog's confirm button to onResume.
 */
package net.dalverix.ui.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;

import net.dalverix.R;
import net.dalverix.bean.CallLog;
import net.dalverix.bean.Contact;
import net.dalverix.bean.MoreUserMsg;
import net.dalverix.bean.Msg;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.db.MsgChatManager;
import net.dalverix.listener.OnChangeListener;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.listener.GetCurrentVersionListener;
import net.dalverix.rpc.listener.GetImageListener;
import net.dalverix.rpc.listener.GetPersonalInfoListener;
import net.dalverix.rpc.thrift.RPCResult;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.Signature;
import net.dalverix.rpc.thrift.UserDeviceType;
import net.dalverix.service.PhoneService;
import net.dalverix.service.RPCService;
import net.dalverix.ui.ChatMsgFragment;
import net.dalverix.ui.ContactFragment;
import net.dalverix.ui.DialFragment;
import net.dalverix.ui.MoreFragment;
import net.dalverix.ui.appWidget.TabView;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.DialogUtil;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.PlaySoundPool;
import net.dalverix.util.StringUtil;
import net.dalverix.util.TimeProcess;
import net.dalverix.util.UIUtils;
import net.dalverix.voip.sipengine.CallDirection;
import net.dalverix.voip.sipengine.CallReport;
import net.dalverix.voip.sipengine.CallReportImpl;
import net.dalverix.voip.sipengine.CallStatus;
import net.dalverix.voip.sipengine.SipEngineCore;
import net.dalverix.voip.sipengine.SipEngineEventListener;

/**
 * Registered with PhoneService in onCreate as the engine's UI listener, so every
 * SipEngineEventListener callback below runs against this instance.
 */
public class DalveRixActivity extends BaseActivity implements SipEngineEventListener, SensorEventListener
{
	/**
	 * Static, so one engine pointer is shared by every instance; it is filled only by
	 * SetSipEnginePtr, and the video and hangup wrappers below dereference it, so that setter must
	 * run before any of them.
	 */
	private static SipEngineCore the_sipengine = null;
	/**
	 * Public counter that OnCallFailed puts back to 0.
	 */
	public static int reCallCount = 0;
	/**
	 * Status codes compared by call_status2string; 0 to 3 map to the four labels there.
	 */
	static int CallSuccess = 0;
	static int CallAborted = 1;
	static int CallMissed = 2;
	static int CallDeclined = 3;
	/**
	 * Peer of the last call that OnNewCall accepted (not one rejected for a cellular call);
	 * OnCallReceivedUpdateRequest reuses it to open the video screen.
	 */
	private String caller;
	
	private final String TAG = DalveRixActivity.class.getSimpleName();
	private String CHATMSGFRAGMENT = "ChatMsgFragment";
	private String CONTACTFRAGMENT = "contactFragment";
	private String DIALFRAGMENT = "dialFragment";
	private String MOREFRAGMENT = "moreFragment";

	private ViewPager viewPager;
	private TabView tabView;

	private ChatMsgFragment chatMsgFragment;
	private ContactFragment contactFragment;
	private DialFragment dialFragment;
	private MoreFragment moreFragment;

	private PagerAdapter pagerAdapter;

	private int _maxVolume = 0;
	/**
	 * Starting level that onCreate rescales against the stream maximum.
	 */
	private int _volumeLevel = 200;

	boolean is_inited = false;

	/**
	 * Tab chosen in initView when TabView reports -1, meaning nothing is selected yet.
	 */
	private int def_page_index = 0;

	public Handler mHandler = new Handler();
	
	private SensorManager mSensorManager;

	/**
	 * Last dialog built by generateUpgradeDialog; onDestroy dismisses it so it does not outlive
	 * the window.
	 */
	private Dialog confirmUpgradeDialog;
	/**
	 * Filled by the version check so onResume can rebuild the same dialog while IS_UPGRADING is
	 * true; both stay empty until that callback succeeds.
	 */
	private String upgradeContent = "";

	private String upgradeURL = "";
	
	/**
	 * Notification type from the launching intent; each branch that acts on it sets it to "" so a
	 * later call or launch does not reuse it.
	 */
	String pushType;

	/**
	 * True while the phone is ringing or off-hook for a cellular call; OnNewCall hangs up any SIP
	 * call that arrives while it is set.
	 */
	private boolean isSystemCalling = false;
	/**
	 * Kept as a field so onDestroy can pass the same listener object with LISTEN_NONE.
	 */
	private PhoneStateListener listener;

	/**
	 * What codes for the private handler; they must differ from each other and from STOPHOLDSOUND
	 * further down.
	 */
	private final int UPDATECALLPOP = 71;
	private final int UPDATEMSGPOP = 72;
	private final int UPGRADETIP = 73;
	private final int LOADDATA = 70;
	
	/**
	 * Assigned in onCreate and read by OnNewCall and OnNewTextMessage, so those callbacks depend
	 * on onCreate having run.
	 */
	private SettingSharedPreference share;

	public void SetSipEnginePtr(SipEngineCore sip_en){
		the_sipengine = sip_en;
	}
	
	/**
	 * Like the wrappers after it, a straight delegate to the static engine; a call before
	 * SetSipEnginePtr throws NullPointerException.
	 */
	public boolean StopVideoChannel(){
		return the_sipengine.StopVideoChannel();
	}
	
	public boolean SetVideoWindowId(Object glSurface_remote, Object glSurface_local) {
		return the_sipengine.SetVideoWindowId(glSurface_remote, glSurface_local);
	}

	public boolean StartVideoCall(int camera_index, Object glSurface_remote, Object glSurface_local) {
		return the_sipengine.StartVideoChannel(camera_index, glSurface_remote, glSurface_local);
	}
	
	public boolean SwapCamera(int camera_index, Object glSurface_local) {
		return the_sipengine.SwapCamera(camera_index, glSurface_local);
	}
	
	public int GetCameraOrientation(int cam_index) {
		return the_sipengine.GetCameraOrientation(cam_index);
	}
	
	public boolean SetCameraRotation(int rotation){
		return the_sipengine.SetCameraOutputRotation(rotation);
	}
	
	/**
	 * Uses the static pointer, while OnNewCall hangs up through
	 * PhoneService.instance().getSipEngine().
	 */
	public boolean HangupCall() {
		return the_sipengine.Hangup();
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.dalverix_main);
		Debug.i(TAG, "onCreate");
		// Because the flag is cleared on every start, only a confirm tap in this run can make
		// onResume reopen the dialog.
		SettingSharedPreference.getSharedPreferenceUtils().saveData(this, "IS_UPGRADING", false);//程序启动时，先还原升级状态

		Intent intent = getIntent();
		// Read before initView and the push handling below, which decide from it whether to switch
		// tabs or forward it to a call screen.
		pushType = intent.getStringExtra("NOTIFACTION_TYPE");


		// A service that is not ready is started; one already running has its account registered
		// again and SIP registration forced, so a relaunch does not depend on the old
		// registration.
		if (!PhoneService.isready()) {
			Debug.i(TAG, "phoneService is running");
			PhoneService.startService(getApplicationContext());
		} else {
			Debug.i(TAG, "phoneService is not running");
			PhoneService.instance().regesterAccount();
			PhoneService.instance().getSipEngine().ForceReRegster();
		}
		Debug.e(TAG, "start PhoneService");
		// From here on engine events reach this activity; onDestroy (when logged out) and closeApp
		// unregister it.
		PhoneService.RegisterUIEventListener(this);

		share = SettingSharedPreference.getSharedPreferenceUtils();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		 pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "*SipEngine*");

		// Volume keys adjust the voice-call stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		_maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		// Guards the division in the rescale below against a zero maximum.
		if (_maxVolume <= 0) {
			Debug.i(TAG, "Could not get max volume!");
		} else {
			// Integer division snaps the level to a stream step, e.g. max 5: 200*5/255 = 3, then
			// 3*255/5 = 153.
			_volumeLevel = ((_volumeLevel) * _maxVolume / (255)) * (255) / _maxVolume;
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, _maxVolume, 0);
		}

		initView();
		PlaySoundPool.getInstance(this);

		
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// Flag updates only; the hang-up decision is made later in OnNewCall.
		listener = new PhoneStateListener(){				//系统通话状态监听
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Debug.i(TAG, "挂断");
						isSystemCalling = false;
						Debug.i(TAG, "TelephonyManager 挂断 isSystemCalling=" + isSystemCalling);
					break;
				case TelephonyManager.CALL_STATE_RINGING:				//响铃:来电
					Debug.i(TAG, "响铃:来电号码" + incomingNumber);
					isSystemCalling = true;
					Debug.i(TAG, "TelephonyManager 响铃 isSystemCalling=" + isSystemCalling);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK://接听
					Debug.i(TAG, "接听");
					isSystemCalling = true;
					Debug.i(TAG, "TelephonyManager 接听 isSystemCalling=" + isSystemCalling);
					break;
				}
			}
		};
		tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		String phoneNumber = SettingSharedPreference.getSharedPreferenceUtils().getData(this, "USER_PHONE", "");
		SettingSharedPreference.getSharedPreferenceUtils().getData(this, "PASSWORD", "");

		try {
			// TOCALL and TOVIDEO go through OnNewCall with direction 11, which takes the incoming
			// branch, and pushType still set so it is forwarded and cleared there. The other types
			// open tab 1, the chat list, and clear pushType at once.
			if (!TextUtils.isEmpty(pushType)) {
				String number = intent.getStringExtra("NOTIFACTION_NUMBER");

				if ("NOTIFACTION_TOCALL".equals(pushType)) {
					OnNewCall(11, number, false);
				} else if ("NOTIFACTION_TOVIDEO".equals(pushType)) {
					OnNewCall(11, number, true);
				} else if ("NOTIFACTION_LOSE_VIDEO".equals(pushType) || "NOTIFACTION_LOSE_VIDEO".equals(pushType)) {
					if (viewPager != null) {
						viewPager.setCurrentItem(1);
					}

					if (tabView != null) {
						tabView.setChosePos(1);
					}
					pushType = "";
				} else if ("NOTIFACTION_OFFLINE_MSG".equals(pushType)) {
					if (viewPager != null) {
						viewPager.setCurrentItem(1);
					}

					if (tabView != null) {
						tabView.setChosePos(1);
					}
					pushType = "";
				} else if ("NOTIFACTION_OFFLINE_MSG".equals(pushType)) {
					if (viewPager != null) {
						viewPager.setCurrentItem(1);
					}

					if (tabView != null) {
						tabView.setChosePos(1);
					}
					pushType = "";
				}
			}
			String deviceID = SettingSharedPreference.getSharedPreferenceUtils().getData(this, SplashAcitivity.REG_ID, Constants.DEVICE_ID_DEF);
			// The version check runs only if RPCService is already up; otherwise this launch makes
			// no check.
			if (RPCService.isready()) {
				RPCService.instance().getDalveRixRPCAfterCheck().GetCurrentVersion(phoneNumber, deviceID, UserDeviceType.Android, new GetCurrentVersionListener() {

					@Override
					public void OnGetCurrentVersionComplete(RPCResult res, String DownloadURL, String version, int versionNumber) {
						Debug.i(TAG, " OnGetAppVersionInfo RPCStatus=" + res.getCode().toString() + " DownloadURL=" + DownloadURL + " version=" + version + " versionNumber=" + versionNumber);
						UIUtils.checkAccountState(res.getCode(), DalveRixActivity.this);
						// res.getCode() is read twice in the lines above, so a null res throws
						// before this test and is caught by the outer catch only if thrown
						// synchronously.
						if (res != null && res.getCode().equals(ResultCode.Succeed)) {
							String versionName = UIUtils.getAppVersionName(getApplicationContext());
							if (!TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(version)) {
								try {
									// Versions compare as floats, e.g. client "1.2" and server
									// "1.10" give 1.2 > 1.1, so no prompt; a name that is not a
									// number throws and is caught below, skipping the prompt.
									Float client = Float.valueOf(versionName);
									Float server = Float.valueOf(version);
									Debug.i(TAG, " client:"+client +" server:" + server);
									if (client < server && !TextUtils.isEmpty(DownloadURL)) {
										upgradeContent = getString(R.string.willversion) + version + "," + getString(R.string.current) + versionName;
										upgradeURL = DownloadURL;
										// The dialog is built through the handler, which was
										// created with the activity and so runs on the main
										// thread, whatever thread this callback uses.
										Message msg = new Message();
										msg.what = UPGRADETIP;
										Bundle bundle = new Bundle();
										bundle.putString("content", upgradeContent);
										bundle.putString("url", upgradeURL);
										// Any versionNumber above 0 marks the update as forced; 0
										// or less leaves it optional.
										bundle.putBoolean("force_update", versionNumber > 0 ? true : false);
										msg.setData(bundle);
										handler.sendMessage(msg);
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
		String name = sp.getData(this, "USER_NAME", "");
		// The profile is fetched only when no user name is saved yet. The result is broadcast as a
		// MoreUserMsg rather than stored here, so a receiver elsewhere must save it.
		if (TextUtils.isEmpty(name)) {
			if (RPCService.isready()) {
				SettingSharedPreference spPreference = SettingSharedPreference.getSharedPreferenceUtils();
				String deivceID = spPreference.getData(this, SplashAcitivity.REG_ID, Constants.DEVICE_ID_DEF);
				RPCService.instance().getDalveRixRPCAfterCheck().GetPerosnalInfo(phoneNumber, phoneNumber, deivceID, new GetPersonalInfoListener() {

					@Override
					public void OnGetPersonalInfoComplete(RPCResult res, boolean allowOffLineRequest, String email, ByteBuffer image, String ID, String NickName, String PhoneNumber, Signature sig) {
						Debug.i(TAG, " Self GetPersonalInfo RPCStatus=" + res.getCode().toString() + " bc_userNumber=" + PhoneNumber  + " username=" + NickName + " Signature=" + (sig == null ? null : sig.getMessage()));
						UIUtils.checkAccountState(res.getCode(), DalveRixActivity.this);
						if (ResultCode.Succeed.equals(res.getCode())) {
							MoreUserMsg userMsg = new MoreUserMsg();
							userMsg.number = PhoneNumber;
							userMsg.username = NickName;
							userMsg.email = email;
							userMsg.device_token = deivceID;
							if (image != null) {
								// array() hands over the whole backing array of the buffer, so len
								// is that array's length, not the buffer's remaining bytes.
								userMsg.imageData = image.array();
								userMsg.len = image.array().length;
							}

							if (sig != null) {
								userMsg.signature = sig.getMessage();
							}
							userMsg.allow_off_line_req = allowOffLineRequest;

							Intent intent = new Intent("net.dalverix.rpc.broadcast");
							Bundle bundle = new Bundle();
							bundle.putSerializable("MORE_USERMSG", userMsg);
							intent.putExtra("MORE_USERMSG_BUNDLE", bundle);
							sendBroadcast(intent);
							Debug.e(TAG, "init user info:" + userMsg.number);
						}
					}
				});
			}
		}

		Debug.i(TAG, "onCreate end " + (Constants.friends == null));
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onResume()
	{
		super.onResume();
		// On the recent tab the pending message notification is cleared, matching what
		// onPageSelected does for tab 1.
		if (tabView.TAB_RECENT == tabView.getChosePos()) {
			NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(UIUtils.NOTIFICATION_MSG);
			}
		}
		//重新选中当前标签 刷新界面
		tabView.setChosePos(tabView.getChosePos());

		// True only after the user confirmed a forced update; the dialog then comes back on every
		// return until the app restarts.
		boolean upgradingFlag = SettingSharedPreference.getSharedPreferenceUtils().getData(this, "IS_UPGRADING", false);

		Debug.i(TAG, "rpc onResume " + upgradingFlag);
		if (upgradingFlag) {
			generateUpgradeDialog(upgradeContent, upgradeURL, upgradingFlag);
		}
	}

	/**
	 * Builds the four tabs and links them to TabView. Must run in onCreate before any engine
	 * callback, because those callbacks read viewPager and tabView without null checks.
	 */
	public void initView() {

		viewPager = (ViewPager) findViewById(R.id.view_viewpager);
		if (viewPager != null) {
			Debug.i(TAG, "viewPager=" + viewPager);

			FragmentManager supportFragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
			chatMsgFragment = new ChatMsgFragment();//新消息界面
			contactFragment = new ContactFragment();//联系人界面
			dialFragment = new DialFragment();//拨号界面
			moreFragment = new MoreFragment();//更多界面

			// 预先添加全部界面并隐藏
			fragmentTransaction.add(R.id.view_viewpager, contactFragment, CONTACTFRAGMENT);
			fragmentTransaction.add(R.id.view_viewpager, chatMsgFragment, CHATMSGFRAGMENT);
			fragmentTransaction.add(R.id.view_viewpager, dialFragment, DIALFRAGMENT);
			fragmentTransaction.add(R.id.view_viewpager, moreFragment, MOREFRAGMENT);

			fragmentTransaction.hide(contactFragment);
			fragmentTransaction.hide(chatMsgFragment);
			fragmentTransaction.hide(dialFragment);
			fragmentTransaction.hide(moreFragment);
			// Executed immediately so the fragments exist before the adapter's first show
			// transaction.
			fragmentTransaction.commitAllowingStateLoss();
			supportFragmentManager.executePendingTransactions();

			pagerAdapter = new MPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);

			// Consuming every touch turns off swiping; pages change only through TabView's
			// listener.
			viewPager.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// 屏蔽滑动切换页面
					return true;
				}
			});
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				public void onPageScrollStateChanged(int state) {
				}

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				// Selecting contacts (0) reloads them and clears the friend notification;
				// selecting chats (1) clears the message notification and reloads the list; every
				// selection is mirrored into TabView.
				public void onPageSelected(int position) {
					if (position == 0) {
						if (contactFragment != null) {
							contactFragment.loadData();
						}
						NotificationManager nm = (NotificationManager) DalveRixActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
						if (nm != null) {
							nm.cancel(UIUtils.NOTIFICATION_FRIEND);
						}
					}

					if (position == 1) {
						NotificationManager nm = (NotificationManager) DalveRixActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
						if (nm != null) {
							nm.cancel(UIUtils.NOTIFICATION_MSG);
						}

						if (chatMsgFragment != null) {
							chatMsgFragment.loadData();
						}
					}
					tabView.setChosePos(position);

				}
			});

			tabView = (TabView) findViewById(R.id.view_tabview);
			tabView.setOnChangeListener(new OnChangeListener()
			{
				public void changeTab(int index) {

					if (DalveRixActivity.this.viewPager != null)
						DalveRixActivity.this.viewPager.setCurrentItem(index, true);
				}
			});

			// A chosen position that survives in TabView is kept; -1 falls back to def_page_index.
			if (-1 == tabView.getChosePos()) {
				tabView.setChosePos(def_page_index);
			}

			if (tabView != null) {
				// Unread badge comes from chats whose read status is "0".
				tabView.setMsgCount(MsgChatManager.getInstance().queryChatCountByReadStatue(getContentResolver(), "0"));
			}

			viewPager.setCurrentItem(tabView.getChosePos(), true);

			NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(UIUtils.NOTIFICATION_FRIEND);
			}
		}
	}

	public boolean onCreatePanelMenu(int featureId, Menu menu){
		return super.onCreatePanelMenu(featureId, menu);
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		return super.onMenuItemSelected(featureId, item);
	}
	
	public void stopService() {
		Intent exitIntent = new Intent(Intent.ACTION_MAIN);
		exitIntent.setClass(this, PhoneService.class);
		stopService(exitIntent);
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Dismisses the dialog, stops phone-state updates, and deregisters the SIP account and UI
	 * listener only when logged out; otherwise the engine keeps this listener registered after the
	 * activity is gone.
	 */
	protected void onDestroy() {
		try {
			if (confirmUpgradeDialog != null) {
				confirmUpgradeDialog.dismiss();
			}

			Debug.i(TAG, "onDestroy");
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
			if (checkDeactivate()) {
				PhoneService.getSipEngine().DeRegisterSipAccount();
				PhoneService.DeRegisterUIEventListener();
			}
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * True only when both the saved phone number and password are empty, e.g. a number with an
	 * empty password returns false.
	 */
	private boolean checkDeactivate() {
		String phoneNumber = SettingSharedPreference.getSharedPreferenceUtils().getData(this, "USER_PHONE", "");
		String password = SettingSharedPreference.getSharedPreferenceUtils().getData(this, "PASSWORD", "");

		Debug.e(TAG, "phoneNumber=" + phoneNumber);
		Debug.e(TAG, "password empty=" + TextUtils.isEmpty(password));
		if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(password)) {
			return true;
		}

		return false;
	}

	/**
	 * Logging only: 0 starting, 1 ready, 2 failed; other codes are ignored.
	 */
	public void OnSipEngineState(int code)
	{
		if (code == 0)
			Debug.i(TAG, "SIP 引擎初始化");
		if (code == 1)
			Debug.i(TAG, "SIP 引擎初始化完成");
		if (code == 2)
			Debug.i(TAG, "SIP 引擎初始化失败");
	}

	/**
	 * Code 2 marks the dial tab online, 3 and 4 mark it offline, 1 only logs; any other code
	 * changes nothing.
	 */
	public void OnRegistrationState(int code, int error_code)
	{
		if (code == 1)
			Debug.i(TAG, "正在注册...");
		if (code == 2) {
			Debug.i(TAG, "注册成功！");
			if (dialFragment != null) {
				dialFragment.setUserOnLineState(true);
			}
		}

		if (code == 3) {
			Debug.i(TAG, "您的账号已注销");
			if (dialFragment != null) {
				dialFragment.setUserOnLineState(false);
			}
		}

		if (code == 4) {
			Debug.i(TAG, "注册失败，错误代码");
			if (dialFragment != null) {
				dialFragment.setUserOnLineState(false);
			}
		}

	}

	@Override
	public void OnNewCall(int CallDir, String peer_caller, boolean is_video_call) {

		if (isSystemCalling) {
			Debug.i(TAG, "OnNewCall isSystemCalling=" + isSystemCalling);
			PhoneService.instance().getSipEngine().Hangup();
		} else {
			caller = peer_caller;
			if (CallDir == 0) {
				Debug.i(TAG, "新去电 " + peer_caller);
			} else {
				Debug.i(TAG, "新来电 " + peer_caller);
				boolean isActivityRunning = UIUtils.isActivityRunning(this);
				boolean set_dalverix_ringing = share.getData(this, "SET_DALVERIX_RINGING_KEY", true);
				boolean set_dalverix_shock = share.getData(this, "SET_DALVERIX_SHOCK_KEY", true);
				if (!isActivityRunning) {
					UIUtils.showNotificationWhenCall(DalveRixActivity.this, peer_caller, set_dalverix_ringing, set_dalverix_shock, is_video_call);
				} else {
					Debug.i(TAG, "在此判断是否是视频is_video_call=" + is_video_call);
					if (!is_video_call) {
						if (TextUtils.isEmpty(pushType)) {
							MethodUtil.goToCall(this, caller, 11);
						} else {
							MethodUtil.goToCall(this, caller, 11, pushType);
							pushType = "";
						}
					} else {
						if (TextUtils.isEmpty(pushType)) {
							// Without a push the video screen opens with 35 and the peer; with one
							// it opens with 11 and pushType, like the audio branch.
							MethodUtil.goToVedioCall(DalveRixActivity.this, peer_caller, 35);
						} else {
							MethodUtil.goToVedioCall(this, caller, 11, pushType);
							pushType = "";
						}
					}
				}
			}
		}
	}

	public void OnCallProcessing()
	{
		Debug.i(TAG, "正在接续");
		sendMessage(25);
	}

	public void OnCallRinging()
	{
		Debug.i(TAG, "正在振铃");
	}

	public void OnCallConnected()
	{
		Debug.i(TAG, "呼叫接通");
		sendMessage(26);
	}

	public void OnCallStreamsRunning(boolean is_video_call)
	{
		Debug.i(TAG, "媒体接通");
		if (is_video_call) {
			VideoScreenActivity.get_instance().startVideoCallScreen();
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			Debug.i(TAG, "headset " + audioManager.isWiredHeadsetOn());
			if (!audioManager.isWiredHeadsetOn()) {
				PhoneService.instance().getSipEngine().SetLoudspeakerStatus(true);
			} else {
				PhoneService.instance().getSipEngine().SetLoudspeakerStatus(false);
			}

			if (CallActivity.instance() != null) {
				CallActivity.instance().finish();
			}
		} else {
			PhoneService.instance().getSipEngine().SetLoudspeakerStatus(false);
			if (VideoScreenActivity.get_instance() != null) {
				sendMessage(43);
			}

			sendMessage(42);
		}
	}

	public void OnCallPaused()
	{
		Debug.i(TAG, "本方  呼叫保持");
		sendMessage(27);
	}

	public void OnCallResume(){
		Debug.i(TAG, "通话恢复");
		sendMessage(28);
	}

	public void OnCallEnded()
	{
		Debug.i(TAG, "呼叫结束");
		if(mSensorManager != null)
		{
			mSensorManager.unregisterListener(this);
		}
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(UIUtils.NOTIFICATION_CALL);
		}
		if (CallActivity.instance() == null && VideoScreenActivity.get_instance() == null) {
			Debug.i(TAG, "呼叫结束2");
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sendMessage(29);
	}

	@Override
	public void OnCallFailed(int status) {
		Debug.i(TAG, "呼叫失败,错误代码" + status);
		String result = UIUtils.showCallReqStatus(status, this.getApplicationContext());
		reCallCount = 0;
		if (VideoScreenActivity.get_instance() != null) {
			VideoScreenActivity.get_instance().finish();
		}

		sendMessage(31, result);
	}

	@Override
	public void OnNetworkQuality(int ms) {
		// The delay is broadcast as text with state 30, e.g. 120 becomes "120".
		Debug.i(TAG, "网络延迟 " + ms);
		sendMessage(30, "" + ms);
	}

	public void OnRemoteDtmfClicked(int dtmf)
	{

	}

	public void onSensorChanged(SensorEvent event)
	{

	}

	public void OnCallMediaStreamConnected(int mode)
	{
		if (0 == mode) {
			Debug.i(TAG, "媒体连接成功 模式 RTP");
		} else {
			Debug.i(TAG, "媒体连接成功 模式 P2P");
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	public String call_status2string(int status) {
		// 0 to 3 map to the four labels; any other status gives "".
		return (status == CallSuccess) ? "呼叫成功" : (status == CallAborted) ? "呼叫取消" : (status == CallMissed) ? "漏接" : (status == CallDeclined) ? "远端挂机" : "";
	}

	/**
	 * Writes one call log off the main thread. run() marks the entry "friend" when the peer
	 * matches a contact with a dalverixPhone, inserts it, then asks the handler to reload the chat
	 * list.
	 */
	class InsertLogTask extends Thread {
		String result;
		String peer_caller;
		String dir;
		int type;
		String duration;
		String time;
		String date;
		String status;
		String callType;

		public InsertLogTask(String result, String peer_caller, String dir, int type, String duration, String time, String date, String status, String callType) {
			this.result = result;
			this.peer_caller = peer_caller;
			this.dir = dir;
			this.type = type;
			this.duration = duration;
			this.time = time;
			this.date = date;
			this.status = status;
			this.callType = callType;
		}

		@Override
		public void run() {
			Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getContentResolver(), peer_caller);
			if (contact != null && !TextUtils.isEmpty(contact.dalverixPhone)) {
				callType = "friend";
			}

			CallLog callLog = new CallLog(result, peer_caller, dir, type, duration, time, date, status, callType);
			MsgChatManager.getInstance().insertMsg(getContentResolver(), callLog);
			Message msg = new Message();
			msg.what = LOADDATA;
			handler.sendMessage(msg);
		}

	}

	@Override
	public void OnCallReport(long native_ptr) {
		CallReport cdr = new CallReportImpl(native_ptr);
		String call_type = "audio";
		int type = Constants.MSG_TYPE.CALL_AUDIO.ordinal();
		String peer_caller ;
		if (cdr.getDirection() == CallDirection.Outgoing) {
			peer_caller = cdr.getTo();
		} else {
			peer_caller = cdr.getFrom();
		}
		Debug.i(TAG, "OnCallReport isVideoCall:" + cdr.isVideoCall());
		if (cdr.isVideoCall()) {
			call_type = "video";
			type = Constants.MSG_TYPE.CALL_VIDEO.ordinal();
		}

		// The id is the current time in milliseconds with one decimal, e.g. 1234567890123 gives
		// "1234567890123.0", using the default locale's decimal separator.
		DecimalFormat df = new DecimalFormat("#.0");
		String result = df.format(System.currentTimeMillis());
		String time;
		String dir;
		String duration;
		String status;

		// Both branches fill the same fields; the recorded branch only adds the record file to the
		// log line.
		if (cdr.getCallRecord()) {
			Log.i("SipEngineTest", "[" + call_type + "]" + "通话纪录: " + peer_caller + "\n" + "状态 " + cdr.getCallStatus().toString() + "\n" + "呼叫方向 " + cdr.getDirection().toString() + "\n" + "呼叫时间 " + cdr.getDateTime() + "\n" + "呼叫时长 " + cdr.getDuration() + "\n" + "录音文件 " + cdr.getRecordFile());
			// divideTime splits the report's date-time; index 1 is kept as the time, while the
			// full value is stored as the date.
			String[] date = UIUtils.divideTime(cdr.getDateTime());
			Debug.i(TAG, "OnCallReport  saaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaort="+result);
			time = date[1];
			dir = cdr.getDirection().toString();
			duration = cdr.getDuration() + "";
			status = cdr.getCallStatus().toString();
		} else {
			Log.i("SipEngineTest", "[" + call_type + "]" + "通话纪录: " + peer_caller + "\n" + "状态 " + cdr.getCallStatus().toString() + "\n" + "呼叫方向 " + cdr.getDirection().toString() + "\n" + "呼叫时间 " + cdr.getDateTime() + "\n" + "呼叫时长 " + cdr.getDuration());
			String[] date = UIUtils.divideTime(cdr.getDateTime());
			Debug.i(TAG, "OnCallReport  saaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaort="+result);
			time = date[1];
			dir = cdr.getDirection().toString();
			duration = cdr.getDuration() + "";
			status = cdr.getCallStatus().toString();
		}
		String code = SettingSharedPreference.getSharedPreferenceUtils().getData(this, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		// The peer is rewritten with the saved area code, falling back to Constants.COUNTRY_CODE,
		// before it is stored or shown.
		peer_caller = ContactsUtil.convertPrefix(peer_caller, code);
		new InsertLogTask(result, peer_caller, dir, type, duration, time, cdr.getDateTime(), status, call_type).start();

		boolean isActivityRunning = UIUtils.isActivityRunning(this);

		// The badge query runs 500 ms later on the main thread, while the log row is inserted by
		// the thread started above.
		if (CallStatus.CallMissed.equals(cdr.getCallStatus()) && "0".equals(duration)) {
			if (viewPager.getCurrentItem() != tabView.TAB_RECENT) {
				if (isActivityRunning) {
					if (viewPager.getCurrentItem() != TabView.TAB_RECENT) {
						Message msg = new Message();
						msg.what = UPDATECALLPOP;
						handler.sendMessageDelayed(msg, 500);
					}
				} else {
					UIUtils.showNotificationWhenMsg(this, peer_caller, getString(R.string.call_missed));
				}
			}

		}
	}

	/**
	 * Created with the activity, so it dispatches on the main thread; background threads and RPC
	 * callbacks post here for every UI change.
	 */
	private Handler handler = new Handler()
	{

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADDATA:
				if (chatMsgFragment != null) {
					chatMsgFragment.loadData();
				}
				break;
			case UPDATECALLPOP:
				if (tabView != null) {
					tabView.setMsgCount(MsgChatManager.getInstance().queryChatCountByReadStatue(getContentResolver(), "0"));
				}
				break;
			case UPDATEMSGPOP:
				if (tabView != null) {
					tabView.setMsgCount(MsgChatManager.getInstance().queryChatCountByReadStatue(getContentResolver(), "0"));
				}
				break;
			case UPGRADETIP:
				Bundle bundle = msg.getData();
				String content = bundle.getString("content");
				String url = bundle.getString("url");
				boolean force_update = bundle.getBoolean("force_update");
				generateUpgradeDialog(content, url, force_update);
				break;
			// Ends the hold tone window opened by playHoldSound by putting the audio mode back.
			case STOPHOLDSOUND:
				PlaySoundPool.getInstance(DalveRixActivity.this).SetAudioMode(true);
				break;

			default:
				break;
			}
		};

	};
	private final int STOPHOLDSOUND = 89;

	/**
	 * Confirm stores force_update as IS_UPGRADING and opens the URL in a viewer. Cancel on a
	 * forced update shows a tip whose button finishes the activity; on an optional one it just
	 * closes.
	 */
	private void generateUpgradeDialog(final String content, final String url, final boolean force_update) {
		confirmUpgradeDialog = DialogUtil.showConfirmAndCancelDialog(this, getString(R.string.findnewversion), content, getString(R.string.confirm), getString(R.string.cancle), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					SettingSharedPreference.getSharedPreferenceUtils().saveData(DalveRixActivity.this, "IS_UPGRADING", force_update);
					Uri uri = Uri.parse(url);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (force_update) {
						DialogUtil.showTipDialog(DalveRixActivity.this, null, getResources().getString(R.string.force_update_info), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								DalveRixActivity.this.finish();
							}

						});
					}
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	@Override
	public void OnCallResuming() {
		Debug.i(TAG, "本方 呼叫恢复");
	}

	@Override
	public void OnCallPausedByRemote() {
		Debug.i(TAG, "对方 呼叫保持");
		sendMessage(40);	
		playHoldSound();
	}

	/**
	 * The audio mode is switched off for the tone and back on 2000 ms later through STOPHOLDSOUND;
	 * if starting the tone throws, it is switched back at once.
	 */
	public void playHoldSound() {
		try {
			PlaySoundPool.getInstance(this).SetAudioMode(false);
			UIUtils.playHoldSound(this);
			Message msg = new Message();
			msg.what = STOPHOLDSOUND;
			handler.sendMessageDelayed(msg, 2000);
		} catch (Exception e) {
			e.printStackTrace();

			PlaySoundPool.getInstance(this).SetAudioMode(true);
		}

	}

	@Override
	public void OnCallResumingByRemote() {
		Debug.i(TAG, "对方 呼叫恢复");
		sendMessage(41);
	}

	@Override
	public void OnCallReceivedUpdateRequest(boolean has_video) {
		Debug.i(TAG, "收到视频请求" + has_video);
		if (VideoScreenActivity.get_instance() == null) {
			MethodUtil.goToVedioCall(DalveRixActivity.this, caller, 34);
		}
	}

	@Override
	public void OnCallUpdated(boolean has_video) {
		Debug.i(TAG, "CallUpdated");
	}

	@Override
	public void OnNewTextMessage(final String peer_number, final String message) {
		boolean isActivityRunning = UIUtils.isActivityRunning(this);
		boolean set_dalverix_text_message_view = share.getData(this, "SET_DALVERIX_TEXT_MESSAGE_VIEW_KEY", true);
		if (!isActivityRunning && set_dalverix_text_message_view) {
			Debug.i(TAG, "OnNewTextMessage peer_number " + peer_number + " message=" + message);
			UIUtils.showNotificationWhenMsg(this, peer_number, message);
		}

		boolean set_dalverix_ringing = share.getData(this, "SET_DALVERIX_RINGING_KEY", true);
		boolean set_dalverix_shock = share.getData(this, "SET_DALVERIX_SHOCK_KEY", true);
		if (set_dalverix_ringing && !set_dalverix_shock) {
			UIUtils.shortMsgSound(this);
		} else if (!set_dalverix_ringing && set_dalverix_shock) {
			UIUtils.msgVibrate(this, false);
		} else if (set_dalverix_ringing && set_dalverix_shock) {
			UIUtils.msgVibrate(this, false);
			UIUtils.shortMsgSound(this);
		}

		new Thread(new Runnable()//耗时操作
		{

			@Override
			public void run() {
				processMessage(peer_number, message);
			}
		}).start();

		if (viewPager.getCurrentItem() != TabView.TAB_RECENT) {
			Message msg = new Message();
			msg.what = UPDATEMSGPOP;
			handler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * Stores one incoming text, or a picture reference whose image is downloaded afterwards.
	 * "<img>abc123:xyz</img>" yields content "abc123:xyz", uuid "abc123", type MSG_PIC and path
	 * "/DalveRix/headImage/abc123.jpg". "<img></img>" or "<img>:x</img>" give an empty uuid and
	 * stay text with a fresh UUID.
	 */
	public void processMessage(final String peer_number, String message) {//处理新消息
		String date = UIUtils.formatCurrentDate();
		String msg_uuid;
		String newMessage;
		int type = Constants.MSG_TYPE.MSG_TEXT.ordinal();
		String imageUuid = null;
		// a text that only begins like a picture (no closing tag) stays a text
		if (message.startsWith("<img>") && message.contains("</img>")) {
			int start = "<img>".length();
			int end = message.indexOf("</img>");
			String content = message.substring(start, end);
			imageUuid = content.split(":")[0];
		}
		// A uuid that is not a plain file name is stored as ordinary text, since it would
		// otherwise become part of the saved image path.
		if (imageUuid != null && isPlainFileName(imageUuid)) {
			msg_uuid = imageUuid;
			type = Constants.MSG_TYPE.MSG_PIC.ordinal();
			newMessage = "/DalveRix/headImage/" + imageUuid + ".jpg";
		} else {
			msg_uuid = StringUtil.getMyUUID();
			newMessage = message;
		}
		Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getContentResolver(), peer_number);
		String name;
		String searchSection;
		// Without a named contact, both the shown name and the search section fall back to the raw
		// number.
		if (contact != null && !TextUtils.isEmpty(contact.name)) {
			name = contact.name;
			searchSection = contact.searchSection;
		} else {
			name = peer_number;
			searchSection = peer_number;
		}
		Msg msg = new Msg(peer_number, name, newMessage, date, type, 0, msg_uuid, "0", 0.0, msg_uuid, "0", "", "");
		MsgChatManager.getInstance().insertMsg(getContentResolver(), msg, searchSection);
		// the row is stored first, so the download's status update finds it
		if (type == Constants.MSG_TYPE.MSG_PIC.ordinal()) {
			final String uuid = imageUuid;
			RPCService.instance().GetImage(uuid, peer_number, this, new GetImageListener()
			{
				public void OnGetImageListener(ResultCode code, String errorDescription, String Image) {
					// Spaces are turned back into '+', a Base64 character, before decoding.
					Image = Image.replace(" ", "+");
					// Receive status "2" marks a failed download; "1" marks success, and only then
					// are the bytes saved as uuid.jpg.
					if(!ResultCode.Succeed.equals(code)){
						MsgChatManager.getInstance().updatePicMessageReceiveStatus(getContentResolver(), peer_number, uuid, "2");
					}else{
						MsgChatManager.getInstance().updatePicMessageReceiveStatus(getContentResolver(), peer_number, uuid, "1");
						byte[] bytes = Base64.decode(Image, Base64.NO_WRAP);
						BitmapUtil.getInstance().doSave(bytes, uuid + ".jpg");
					}

					Debug.i(TAG, "rpc 下载图片结果   res=" + code.toString() + " peer_num=" + peer_number + " uuid=" + uuid);
				}
			});
		}

	}

	/**
	 * Accepts a non-empty name without '/', '\\' or NUL, e.g. "abc123" passes and "a/b" fails.
	 */
	private static boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name) && !name.contains("/") && !name.contains("\\") && !name.contains("\0");
	}

	@Override
	public void OnTextMessageDelivered(String message_id) {
		Debug.i(TAG, "消息送达通知 message_id " + message_id);
	}

	/**
	 * Turns every '/' into '-', e.g. "a/b/c" becomes "a-b-c", so engine ids match the stored
	 * message ids.
	 */
	public String convertMsgid(String msgId) {
		return msgId.replaceAll("/", "-");
	}

	@Override
	public void OnTextMessageSendStatus(String message_id, int status) {
		Debug.i(TAG, "OnNewTextMessage message_id " + message_id + " status=" + status);
		String result = "";
		if (status == 0 || status == 1) {
			result = "1";
		} else if (status == 2) {
			result = "2";
		}
		String msgId = convertMsgid(message_id);
		MsgChatManager.getInstance().updateMessageSendStatus(getContentResolver(), msgId, result);
	}

	@Override
	public void OnFriendStatusUpdated(String firend_num, int status) {

	}

	@Override
	public void OnLocalCameraBeginChange(int cameraIndex) {

	}

	@Override
	public void OnLocalCameraChanged(int cameraIndex) {

	}

	@Override
	public void OnRemoteCameraBeginChange(int cameraIndex) {

	}

	@Override
	public void OnRemoteCameraChanged(int cameraIndex) {

	}

	@Override
	public void OnVideoFrameSizeChanged(int width, int height) {

	}

	/**
	 * Call state reaches the call screens only through this broadcast: PHONESTATE carries the
	 * state number and PHONEMSG the optional text.
	 */
	public void sendMessage(int state, String msg) {
		Intent intent = new Intent("net.dalverix.CallState");
		intent.putExtra("PHONESTATE", state);
		intent.putExtra("PHONEMSG", msg);
		sendBroadcast(intent);
	}

	public void sendMessage(int state) {

		Intent intent = new Intent("net.dalverix.CallState");
		intent.putExtra("PHONESTATE", state);

		sendBroadcast(intent);
	}

	/**
	 * Back first closes the chat tab's delete popup or the more tab's modify view; with neither
	 * open it calls closeApp and, since only MENU skips it, still passes the key to super. MENU
	 * returns true without reaching super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (viewPager.getCurrentItem()) {
			case 1:
				if (chatMsgFragment != null &&  chatMsgFragment.isDelPopViewShow()) {
					chatMsgFragment.closeDelPopView();
					return true;
				}
				break;
			case 3:
				if (moreFragment != null  && moreFragment.isModifyShow()) {
					moreFragment.closeModify();
					return true;
				}
				break;
			default:
				break;
			}
			closeApp();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			viewPager.post(new Runnable()
			{
				@Override
				public void run() {
					viewPager.getCurrentItem();
				}
			});

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Stops RPCService, detaches this listener and forces SIP re-registration, stops the shared
	 * timer, then finishes; PhoneService itself keeps running.
	 */
	public void closeApp() {
		RPCService rpcS = RPCService.instance();
		if (rpcS != null) {
			rpcS.stopSelf();
		}
		PhoneService pS = PhoneService.instance();
		if (pS != null) {
			PhoneService.DeRegisterUIEventListener();
			PhoneService.instance().getSipEngine().ForceReRegster();
		}
		TimeProcess.getInstance().stopTimer();

		finish();
	}

	/**
	 * Pager over the four fragments added in initView. Pages are never created or removed:
	 * instantiateItem shows, destroyItem hides, and both go into one pending transaction that
	 * finishUpdate commits.
	 */
	class MPagerAdapter extends PagerAdapter
	{
		private final FragmentManager mFragmentManager;
		private FragmentTransaction mCurTransaction = null;

		public MPagerAdapter(FragmentManager fm)
		{
			mFragmentManager = fm;
		}

		/**
		 * Each fragment keeps a fixed index; anything else reports 0.
		 */
		public int getItemPosition(Object object)
		{
			if (object == contactFragment) {
				return 0;
			}
			if (object == chatMsgFragment)
				return 1;
			if (object == dialFragment) {
				return 2;
			}

			if (object == moreFragment) {
				return 3;
			}
			return 0;
		}

		public int getCount() {
			return 4;
		}

		/**
		 * Positions outside 0 to 3 return null.
		 */
		private Fragment getFragment(int position) {
			if (position == 0) {
				return contactFragment;
			}
			if (position == 1){
				return chatMsgFragment;
			}
			if (position == 2) {
				return dialFragment;
			}
			if (position == 3) {
				return moreFragment;
			}
			return null;
		}

		/**
		 * The container is not used because the fragments already live in the pager; the fragment
		 * itself is the page key that isViewFromObject matches against its root view.
		 */
		public Object instantiateItem(View container, int position)
		{
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}
			Fragment f = getFragment(position);

			mCurTransaction.show(f);
			return f;
		}

		public void destroyItem(View container, int position, Object object)
		{
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}
			mCurTransaction.hide((Fragment)object);
		}

		/**
		 * Commits and executes at once so the show and hide take effect before the pager goes on,
		 * then clears the field so the next batch starts a new transaction.
		 */
		public void finishUpdate(View container) {
			if (mCurTransaction != null) {
				mCurTransaction.commitAllowingStateLoss();
				mCurTransaction = null;
				mFragmentManager.executePendingTransactions();
			}
		}

		public boolean isViewFromObject(View view, Object object) {
			return ((Fragment)object).getView() == view;
		}
	}


}
