/*
 * Runs the screen for one audio call, for both incoming and outgoing calls. onCreate reads the
 * call details from the launching intent or its data URI, looks up a matching contact, and either
 * shows an answer button or posts a delayed dial message. Call progress arrives as broadcasts
 * whose PHONESTATE codes update the buttons, the hold state and the talk-time label, and
 * TimeProcess posts elapsed-time strings back through the same handler. A repeating timer polls
 * packet loss into a quality bar, while connectivity changes, phone call state and the proximity
 * sensor also drive the screen. The mute, speaker and hold flags live in fields, survive
 * recreation through the saved-state Bundle, and are re-applied to the engine when media connects;
 * everything registered in onCreate is undone in onDestroy.
 */
package net.dalverix.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dalverix.R;
import net.dalverix.bean.Contact;
import net.dalverix.bean.UserPhone;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.listener.OnKeyPadClickListener;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.service.PhoneService;
import net.dalverix.ui.appWidget.CustomButton;
import net.dalverix.ui.appWidget.KeyPad;
import net.dalverix.ui.appWidget.NumberTextView;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.DialogUtil;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.PlaySoundPool;
import net.dalverix.util.TimeProcess;
import net.dalverix.util.UIUtils;

/**
 * 音频通话添加电源锁 保证电话回话的时候屏幕还会亮 跟人来电时状态不一样.
 */

public class CallActivity extends Activity implements View.OnClickListener,
        SensorEventListener {

    private final String TAG = CallActivity.class.getSimpleName();
    /**
     * Static handle to the current screen, read by instance(). It is set only after init()
     * finishes in onCreate and cleared in onDestroy, so instance() returns null before setup
     * completes and after destruction.
     */
    private static CallActivity the_audio_call_activity_ = null;

    public static CallActivity instance() {
        return the_audio_call_activity_;
    }

    /**
     * Keys for the saved-instance Bundle. The phone state and notification type are saved under
     * literal keys instead.
     */
    static final String CALLERNAME = "CALLERNAME";
    static final String CALLNUMBER = "CALLNUMBER";
    static final String CONTACT = "CONTACT";
    static final String HOLD = "HOLD";
    static final String MUTE = "MUTE";
    static final String SPEAKER = "SPEAKER";

    private Button btnHidePad;

    /**
     * 电话的状态 接听的电话 拨打的电话.
     */
    private int callState = 0;

    /**
     * Receives the "net.dalverix.CallState" action registered in onCreate; it must be unregistered
     * in onDestroy or the receiver leaks.
     */
    private CallStateBroadCast callStateBroadCast;

    /**
     * Each CustomButton keeps its own look through setPressState/setNormalState, and setUnable
     * toggles whether it reacts. The flag fields below track the logical state separately from the
     * look.
     */
    private CustomButton layoutMute;            // 静音
    private CustomButton layoutHold;            // 保持
    private CustomButton layoutSpeaker;         // 扬声器
    private CustomButton layoutKeyPad;          // 键盘
    private CustomButton layoutVedio;           // 视频
    private CustomButton layoutGSM;             // GSM


    /**
     * Shown only for an incoming call (callState 11) and hidden once the call is answered or ends.
     */
    private LinearLayout layoutOpenBtn;          //接听电话按钮
    private LinearLayout layoutCloseBtn;         //挂断电话按钮

    private ImageView ivUserpic;                 //联系人头像
    private TextView tvUserName;                 //电话名称
    private TextView tvTalkTime;                 //电话时间
    private ImageView ivPhonepic;                //电话头像

    /**
     * At most one delay tip exists at a time: each delay broadcast dismisses the old one first,
     * and the CLOSEPOPUPWINDOW message dismisses and clears it.
     */
    PopupWindow msPopupWindow;		//网络状态延迟提示框

    private String phoneName;
    private String phoneNumber;
    private Contact contact;
    /**
     * When this equals "NOTIFACTION_TOCALL", the answer button places a call through
     * MakeCallAskAutoAnswer instead of answering with AnswerCall.
     */
    private String pushType;
    private PopupWindow popupWindow;


    /**
     * Kept so onDestroy can unregister this activity as a proximity listener.
     */
    private SensorManager mSensorManager;

    /**
     * Acquired in onResume and released in onPause, so it is held only while the screen is in the
     * foreground.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * 定时统计通话丢包率
     */
    private Timer networkQualityTimer = null;

    /**
     * Created in init() on the main thread before the loss-polling timer starts; the timer task
     * posts UI updates through it.
     */
    public Handler mHandler = null;

    /**
     * Both flags come from the same "ACTION_CALL_FROM" extra: 40 sets the first, 41 the second,
     * and any other value leaves both false.
     */
    private boolean call_from_service = false;
    private boolean call_from_video = false;


    /**
     * 丢包率
     */
    private int CurrentNetworkState = 0;
    /**
     * 网络显示条
     */
    private LinearLayout networkQualityBar = null;

    /**
     * Tracks connectivity changes and, with the static CONNECT_TYPE, detects a switch between
     * network types.
     */
    NetWorkBroadCast mNetworkBC;

    /**
     * When true, onCreate skips the ringing layout and enables the in-call buttons, the same way
     * onRestoreInstanceState treats a recreated screen.
     */
    boolean isFront = false;

    /**
     * 网络质量的展示
     */
    private TextView tvNetQuality = null;
    /**
     * 网络质量的等级
     */
    private ImageView ivNetQuality = null;
    /**
     * Message code for the delayed dial. It shares the handler's what-space with FINISHVIEW,
     * CLOSEPOPUPWINDOW and UPDATETIME, so the four values must stay distinct.
     */
    private final int CALL = 81;

    /**
     * HOLDDING is entered when this side's HoldCall(true) succeeds, HOLDED when the hold broadcast
     * 40 arrives, and RESUME is the normal talking state. Only HOLDDING and RESUME are toggled
     * locally.
     */
    private enum HoldState {
        HOLDDING,
        HOLDED,
        RESUME;
    }

    /**
     * Null until init() sets RESUME. Restore may replace it with the saved value.
     */
    private HoldState holdState;
    /**
     * Kept in a field so onDestroy can stop it with LISTEN_NONE.
     */
    private PhoneStateListener listener;

    /**
     * mute的状态
     */
    private boolean isMute = false;

    /**
     * speaker的状态
     */
    private boolean isSpeaker = false;

    /**
     * 接听状态
     */
    private boolean isAnswer = false;

    /**
     * One-shot timer for delayClosePopupWindow. It is replaced on every call, and the previous one
     * is cancelled first.
     */
    Timer timer;

    /**
     * Codes handled by the main-thread handler below.
     */
    private final int FINISHVIEW = 10;
    private final int CLOSEPOPUPWINDOW = 11;
    private final int UPDATETIME = 12;

    private LinearLayout mMainFrame;

    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity, the
     * main thread. All UI changes from timers, TimeProcess and delayed actions go through it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISHVIEW:
                    // The shared timer is stopped before finish() so TimeProcess stops posting
                    // ticks to a finished screen.
                    TimeProcess.getInstance().stopTimer();
                    finish();
                    break;
                case CLOSEPOPUPWINDOW:
                    // 网络状态变化
                    if (msPopupWindow != null && msPopupWindow.isShowing()) {
                        msPopupWindow.dismiss();
                        msPopupWindow = null;
                    }
                    break;
                case UPDATETIME:
                    // The obj field carries the formatted elapsed time. It is shown only in
                    // RESUME; in either held state every tick overwrites the label with the hold
                    // text instead, so the time reappears on the first tick after resuming.
                    String time = (String) msg.obj;
                    if (tvTalkTime != null) {
                        if (holdState == HoldState.RESUME) {
                            tvTalkTime.setText(time);
                        } else if (holdState == HoldState.HOLDDING) {
                            tvTalkTime.setText(getResources().getString(R.string.callhold));
                        } else if (holdState == HoldState.HOLDED) {
                            tvTalkTime.setText(getResources().getString(R.string.callbeholded));
                        }
                        tvTalkTime.invalidate();
                    }
                    break;
                // Dials the number, choosing the URL call for values that start with "sip:" and
                // the plain call for all others; an empty number dials nothing. Any exception is
                // printed and the screen stays open.
                case CALL:
                    try {
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            if (phoneNumber.startsWith("sip:")) {
                                PhoneService.instance().getSipEngine().MakeUrlCall(phoneNumber);
                            } else {
                                PhoneService.instance().getSipEngine().MakeCall(phoneNumber);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so init() has already found the views; here the intent-derived
        // fields are overwritten with the saved ones.
        super.onRestoreInstanceState(savedInstanceState);
        phoneName = savedInstanceState.getString(CALLERNAME);
        phoneNumber = savedInstanceState.getString(CALLNUMBER);
        callState = savedInstanceState.getInt("PHONESTATE", 0);
        // A recreated screen is always treated as past the ringing stage: the answer button is
        // hidden and the hang-up button shown.
        layoutOpenBtn.setVisibility(View.GONE);
        layoutCloseBtn.setVisibility(View.VISIBLE);
        contact = (Contact) savedInstanceState.getSerializable(CONTACT);
        pushType = savedInstanceState.getString("NOTIFACTION_TYPE");
        isMute = savedInstanceState.getBoolean(MUTE, false);
        isSpeaker = savedInstanceState.getBoolean(SPEAKER, false);
        holdState = (HoldState) savedInstanceState.getSerializable(HOLD);
        // Re-enables hold, keypad and video, which init() disabled for the ringing and dialing
        // layouts.
        setSomeBtnUnable(false);
        Debug.i(TAG, "onRestore isMute=" + isMute + " isSpearker=" + isSpeaker + " holdState=" + holdState + " contact=" + contact + " ");
        // TimeProcess is a singleton that outlives this instance; pointing it at this instance's
        // handler makes time ticks reach the new views.
        TimeProcess.getInstance().setHandler(handler);
        if (isMute) {
            layoutMute.setPressState();
        }
        if (isSpeaker) {
            layoutSpeaker.setPressState();
        }
        // A remote hold only restores the label; the button keeps its default look, unlike a local
        // hold, which also presses the button.
        if (holdState == HoldState.HOLDED) {
            tvTalkTime.setText(getResources().getString(R.string.callbeholded));
        }
        if (holdState == HoldState.HOLDDING) {
            layoutHold.setPressState();
            tvTalkTime.setText(getResources().getString(R.string.callhold));
        } else if (holdState == HoldState.RESUME) {
            layoutHold.setNormalState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the displayed name rather than the phoneName field, so a restored name matches
        // what was on screen.
        outState.putString(CALLERNAME, tvUserName.getText() + "");
        outState.putString(CALLNUMBER, phoneNumber);
        outState.putInt("PHONESTATE", callState);
        outState.putSerializable(CONTACT, contact);
        outState.putString("NOTIFACTION_TYPE", pushType);
        outState.putBoolean(MUTE, isMute);
        outState.putBoolean(SPEAKER, isSpeaker);
        outState.putSerializable(HOLD, holdState);
        Debug.i(TAG, "isMute=" + isMute + " isSpearker=" + isSpeaker + " holdState=" + holdState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call_main);

        // 通话状态广播注册
        callStateBroadCast = new CallStateBroadCast();
        // The action string must match the one the call-state broadcaster sends, or no progress
        // updates arrive.
        String action = "net.dalverix.CallState";
        IntentFilter intentFilter = new IntentFilter(action);
        registerReceiver(callStateBroadCast, intentFilter);
        Debug.i(TAG, " CallStateBroadCast ");
        mMainFrame = (LinearLayout) findViewById(R.id.layout_call_main);
        /* 注册传感器侦听类 */
        mSensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            List<Sensor> lSensorList = mSensorManager
                    .getSensorList(Sensor.TYPE_PROXIMITY);
            // Only the first proximity sensor is used; a device without one never hides the screen
            // during a call.
            if (lSensorList.size() > 0) {
                // sensor registered, we activate proximity sensor handling
                mSensorManager.registerListener(this, lSensorList.get(0),
                        SensorManager.SENSOR_DELAY_UI); // register as a
                // listener
                Debug.i(TAG, "Proximity sensor detected, registering");
            }
        }
        Intent intent = getIntent();
        // Intent keys are read as spelled ("PHONNUMBER", "NOTIFACTION_TYPE"), so senders must use
        // the same spelling.
        callState = intent.getIntExtra("PHONESTATE", 0);
        phoneNumber = intent.getStringExtra("PHONNUMBER");
        pushType = intent.getStringExtra("NOTIFACTION_TYPE");

        call_from_service = intent.getIntExtra("ACTION_CALL_FROM", 0) == 40;
        call_from_video = intent.getIntExtra("ACTION_CALL_FROM", 0) == 41;

        isFront = intent.getBooleanExtra("PHONEFRONT", false);
        // A data URI overrides the extras and forces the outgoing state 22. For "tel:12345",
        // getSchemeSpecificPart yields "12345".
        Uri uri = intent.getData();
        if (uri != null) {
            phoneNumber = uri.getSchemeSpecificPart();
            callState = 22;
        }
        // The stored area code, defaulting to Constants.COUNTRY_CODE, is used to normalise the
        // prefix before the lookup. contact stays null when no friend matches, and the number then
        // doubles as the display name.
        String code = SettingSharedPreference.getSharedPreferenceUtils().getData(CallActivity.this, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
        String searchNumber = ContactsUtil.convertPrefix(phoneNumber, code);
        contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getContentResolver(), searchNumber);
        mNetworkBC = new NetWorkBroadCast();
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mNetworkBC, networkFilter);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A bright-screen lock; ON_AFTER_RELEASE keeps the screen lit a little longer after
        // release. Together with the window flags below, the call screen lights up and shows over
        // the lock screen.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "WakeLockActivity");
        // 保持屏幕常亮、锁屏时显示并点亮屏幕
        CallActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Starts the sound pool in the same mode the speaker button selects when the speaker is
        // off, matching the initial isSpeaker value of false.
        PlaySoundPool.getInstance(this).SetAudioMode(false);
        // init() must run before the static instance is published and before the isFront and video
        // branches, which touch the views it looks up.
        init();
        CallActivity.the_audio_call_activity_ = this;
        if (isFront) {
            Debug.i(TAG, "onRestore isMute=" + isMute + " isSpearker=" + isSpeaker + " holdState=" + holdState + " contact=" + contact + " ");
            TimeProcess.getInstance().setHandler(handler);
            layoutOpenBtn.setVisibility(View.GONE);
            layoutCloseBtn.setVisibility(View.VISIBLE);
            setSomeBtnUnable(false);
        }
        // A call arriving from video is answered immediately with AnswerCall(false) and marked
        // answered, so the answer button and the video button stay out of use.
        if (call_from_video) {
            PhoneService.instance().getSipEngine().AnswerCall(false);
            isAnswer = true;
            showAndHideView(View.VISIBLE);
            layoutOpenBtn.setVisibility(View.GONE);
            layoutVedio.setUnable(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acquired on every resume; the matching release is in onPause.
        if (wakeLock != null) {
            wakeLock.acquire();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * 根据丢包率改变网络状态
     *
     * @param status 丢包率
     */
    public void changeNetworkStatus(int status) {
        // 先判断是否 0-10 之间
        if (status <= 10) {
            // The status is a loss percentage. The previous value decides whether a good reading
            // still shows the bar: for 15 then 5, the bar stays visible as "smooth"; for 5 then 5,
            // it is hidden. A single good poll after a bad one is therefore still shown once.
            if (CurrentNetworkState <= 10) {
                setNetQuality(0);
                networkQualityBar.setVisibility(View.INVISIBLE);
                ivNetQuality.setVisibility(View.INVISIBLE);
            } else {
                setNetQuality(0);
                networkQualityBar.setVisibility(View.VISIBLE);
                ivNetQuality.setVisibility(View.VISIBLE);
            }
        } else if (status <= 20 && status > 10) {
            setNetQuality(1);
            networkQualityBar.setVisibility(View.VISIBLE);
            ivNetQuality.setVisibility(View.VISIBLE);
        } else {
            setNetQuality(2);
            networkQualityBar.setVisibility(View.VISIBLE);
            ivNetQuality.setVisibility(View.VISIBLE);
        }
        // Stored for the next comparison; init() seeds it from the engine before the first poll.
        CurrentNetworkState = status;
    }

    /**
     * 根据网络状态改变统计条 网络状态文字
     *
     * @param qualityLevel 网络状态级别
     */
    public void setNetQuality(int qualityLevel) {
        // Levels outside 0–2 leave the icon and text unchanged.
        switch (qualityLevel) {
            case 0:
                ivNetQuality.setBackgroundResource(R.drawable.network_smooth);
                tvNetQuality.setText(R.string.call_network_quality_smooth);
                break;
            case 1:
                ivNetQuality.setBackgroundResource(R.drawable.network_normal);
                tvNetQuality.setText(R.string.call_network_quality_normal);
                break;
            case 2:
                ivNetQuality.setBackgroundResource(R.drawable.network_bad);
                tvNetQuality.setText(R.string.call_network_quality_bad);
                break;
        }
    }

    /**
     * 初始化控件
     */
    private void init() {
        // Must exist before the polling timer is scheduled at the end of this method, since the
        // task posts through it.
        mHandler = new Handler();
        layoutMute = (CustomButton) findViewById(R.id.layout_mute);
        layoutHold = (CustomButton) findViewById(R.id.layout_hold);
        layoutSpeaker = (CustomButton) findViewById(R.id.layout_speaker);
        layoutGSM = (CustomButton) findViewById(R.id.layout_togsm);
        layoutKeyPad = (CustomButton) findViewById(R.id.layout_keypad);
        layoutVedio = (CustomButton) findViewById(R.id.layout_video);
        layoutOpenBtn = (LinearLayout) findViewById(R.id.layout_open);
        layoutCloseBtn = (LinearLayout) findViewById(R.id.layout_close);
        btnHidePad = (Button) findViewById(R.id.layout_hidepad);
        ivUserpic = (ImageView) findViewById(R.id.iv_userpic);
        tvUserName = (TextView) findViewById(R.id.tv_username);
        tvTalkTime = (TextView) findViewById(R.id.tv_talktime);
        ivPhonepic = (ImageView) findViewById(R.id.iv_phonepic);
        ivNetQuality = (ImageView) findViewById(R.id.iv_Audio_Netquality);
        tvNetQuality = (TextView) findViewById(R.id.tv_Audio_Netquality);
        networkQualityBar = (LinearLayout) findViewById(R.id.Audio_NetworkQualityBar);
        // Answer, hang-up and hide-pad clicks all go to onClick, which switches on the view id.
        layoutOpenBtn.setOnClickListener(this);
        layoutCloseBtn.setOnClickListener(this);
        btnHidePad.setOnClickListener(this);
        layoutMute.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                // 调用发现是否静音返回true表示可以静音
                if (!isMute) {
                    // isMute takes the engine's result, so a failed mute leaves the flag false.
                    // The button is pressed either way.
                    boolean isSuccess = PhoneService.instance().getSipEngine().MuteMic(true);
                    isMute = isSuccess;
                    layoutMute.setPressState();
                } else {
                    boolean isSuccess = PhoneService.instance().getSipEngine().MuteMic(false);
                    // Unmuting inverts the result: the flag clears only when the engine reports
                    // success.
                    isMute = !isSuccess;
                    layoutMute.setNormalState();
                }
            }
        });


        layoutHold.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                boolean isSuccess = false;
                // A remote hold (HOLDED) makes the button do nothing, and so does a null state.
                // Otherwise the button toggles between HOLDDING and RESUME, but only when HoldCall
                // reports success.
                if (holdState != HoldState.HOLDED) {
                    // 保持按钮正常 转为保持等待状态
                    if (holdState == HoldState.HOLDDING) {
                        isSuccess = PhoneService.instance().getSipEngine().HoldCall(false);
                        if (isSuccess) {
                            holdState = HoldState.RESUME;
                            layoutHold.setNormalState();

                        }
                    } else if (holdState == HoldState.RESUME) {
                        isSuccess = PhoneService.instance().getSipEngine().HoldCall(true);
                        if (isSuccess) {
                            holdState = HoldState.HOLDDING;
                            layoutHold.setPressState();

                        }
                    }
                }
            }
        });
        layoutSpeaker.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                boolean isSuccess = false;
                if (!isSpeaker) {
                    // 开启扬声器
                    isSuccess = PhoneService.instance().getSipEngine().SetLoudspeakerStatus(true);
                    // The speaker flag follows the engine's result in the same way as mute, and
                    // the sound pool mode is switched through the static instance to match.
                    isSpeaker = isSuccess;
                    layoutSpeaker.setPressState();
                    PlaySoundPool.getInstance(CallActivity.the_audio_call_activity_).SetAudioMode(true);
                } else {
                    // 关闭外放。
                    isSuccess = PhoneService.instance().getSipEngine().SetLoudspeakerStatus(false);
                    isSpeaker = !isSuccess;
                    layoutSpeaker.setNormalState();
                    PlaySoundPool.getInstance(CallActivity.the_audio_call_activity_).SetAudioMode(false);
                }
            }
        });
        layoutGSM.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                // After the user confirms, the call moves to the normal phone dialer. For a known
                // contact, each stored number is stripped of dashes and spaces and adopted if the
                // current number ends with it. For example, current "0012345" and stored "12-345"
                // become "12345". The last matching number wins, and then the SIP call is hung up
                // and the screen closes.
                DialogUtil.showConfirmDialog(CallActivity.this, null, getResources().getString(R.string.change_togsm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (contact != null && contact.contactid > 0) {
                                List<UserPhone> userPhones = ContactsUtil.getContact(CallActivity.this, "" + contact.contactid);
                                for (int i = 0; i < userPhones.size(); i++) {
                                    UserPhone uPhone = userPhones.get(i);
                                    uPhone.phoneNumber = uPhone.phoneNumber.replace("-", "").replace(" ", "");
                                    if (uPhone.phoneNumber != null && phoneNumber.endsWith(uPhone.phoneNumber)) {
                                        phoneNumber = uPhone.phoneNumber;
                                    }
                                }
                            }
                            // Dials before hanging up; any exception still closes the screen.
                            UIUtils.call(CallActivity.this, phoneNumber);

                            PhoneService.instance().getSipEngine().Hangup();
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                    }
                });
            }
        });
        layoutKeyPad.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                // The press state is cleared again only by hideKeyPad.
                layoutKeyPad.setPressState();
                showKeyPad();

            }
        });
        layoutVedio.setClickListener(new CustomButton.ClickListener() {

            @Override
            public void onclick() {
                // Switches the engine call to video before opening the video screen with code 36,
                // then closes this audio screen.
                PhoneService.instance().getSipEngine().UpdateCall(true);
                MethodUtil.goToVedioCall(CallActivity.this, phoneNumber, 36);
                finish();
            }
        });
        // The phone picture stays hidden until the call is answered.
        showAndHideView(View.GONE);
        if (contact != null) {
            // An empty contact name falls back to the number.
            if (!TextUtils.isEmpty(contact.name)) {
                phoneName = contact.name;
            } else {
                phoneName = phoneNumber;
            }
            BitmapUtil.getInstance().loadHeadBitmap(contact.headimguri, new BitmapUtil.OnLoadBitmapListener() {


                @Override
                public void onLoadBitmap(String key, Drawable drawable) {
                    // A failed load shows the default picture instead of leaving the view blank.
                    if (drawable != null) {
                        ivUserpic.setImageDrawable(drawable);
                    } else {
                        ivUserpic.setImageResource(R.drawable.ic_def_pic);
                    }
                }
            }, 1);
        } else {
            phoneName = phoneNumber;
        }
        tvUserName.setText(phoneName);
        // 11: 来电, 22: 拨出
        if (callState == 11) {
            tvTalkTime.setText(getResources().getString(R.string.newcalling));
            layoutOpenBtn.setVisibility(View.VISIBLE);
            setSomeBtnUnable(true);
        } else if (callState == 22) {
            Debug.i(TAG, "拨打电话 " + phoneName + " " + phoneNumber);
            Message msg = new Message();
            msg.what = CALL;
            msg.obj = phoneNumber;
            // The dial runs 600 ms later through the handler, after onCreate has returned; the
            // label meanwhile shows the calling text.
            handler.sendMessageDelayed(msg, 600);
            tvTalkTime.setText(getResources().getString(R.string.oncalling));
            layoutOpenBtn.setVisibility(View.GONE);
            setSomeBtnUnable(true);
        }
        // Set after the branches above; restore may still replace it.
        holdState = HoldState.RESUME;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Ties the SIP call to ordinary phone calls. When the phone rings during a running call,
        // the SIP call is put on hold; when the phone returns to idle, only a locally held call
        // (HOLDDING) is resumed, and a remote hold is left alone. Each change happens only if
        // HoldCall succeeds.
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                boolean isSuccess = false;
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Debug.i(TAG, "空闲状态");
                        if (holdState == HoldState.HOLDDING) {
                            isSuccess = PhoneService.instance().getSipEngine().HoldCall(false);
                            if (isSuccess) {
                                holdState = HoldState.RESUME;
                                layoutHold.setNormalState();
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Debug.i(TAG, "来电状态 来电号码:" + incomingNumber);
                        if (holdState == HoldState.RESUME) {
                            isSuccess = PhoneService.instance().getSipEngine().HoldCall(true);
                            if (isSuccess) {
                                holdState = HoldState.HOLDDING;
                                layoutHold.setPressState();
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Debug.i(TAG, "挂机状态");
                        break;
                }
            }
        };
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        // 定时统计网络丢包率
        networkQualityTimer = new Timer();
        try{
        	// Seeds the last loss value so the first poll compares against real data. On an
        	// exception it stays 0.
        	CurrentNetworkState = PhoneService.instance().getSipEngine().GetCallStatisticsfractionLost();
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        TimerTask lTask = new TimerTask() {
            @Override
            public void run() {
                int NewNetStatus = 0;
                if (PhoneService.isready()) {

                    NewNetStatus = PhoneService.instance().getSipEngine().GetCallStatisticsfractionLost();
                    final int netStatus = NewNetStatus;
                    mHandler.post(new Runnable() {
                        public void run() {

                            changeNetworkStatus(netStatus);
                        }
                    });
                }
            }
        };
        // First run immediately, then every 3000 ms at a fixed rate until onDestroy cancels the
        // timer.
        networkQualityTimer.scheduleAtFixedRate(lTask, 0, 3000);
    }

    /**
     * 在未接听的时候 其他按钮都不可点击 跟人上层弹出框的逻辑 防止点击之后处理不了逻辑
     *
     * @param flag true代表不可点击 false 代表可以点击
     */
    private void setSomeBtnUnable(boolean flag) {

        // Mute, speaker and GSM are not affected, so they stay usable while the call is ringing or
        // dialing.
        layoutHold.setUnable(flag);
        layoutKeyPad.setUnable(flag);
        layoutVedio.setUnable(flag);
    }

    /**
     * 隐藏或者显示电话头像
     */
    private void showAndHideView(int status) {
        // Changes visibility only when it differs from the requested value.
        if (ivPhonepic.getVisibility() != status) {
            ivPhonepic.setVisibility(status);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_close:
                try {
                    Debug.i(TAG, "挂断电话");
                    // After hanging up, the screen closes 1500 ms later through FINISHVIEW, which
                    // also stops the timer. If anything throws, it closes at once.
                    PhoneService.instance().getSipEngine().Hangup();

                    Message msg = new Message();
                    msg.what = FINISHVIEW;
                    handler.sendMessageDelayed(msg, 1500);
                    DalveRixActivity.reCallCount = 0;
                    hideKeyPad();
                    layoutCloseBtn.setBackgroundResource(R.drawable.bg_pad_hide_normal);
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
                break;
            case R.id.layout_open:
                try {
                    // isAnswer stops a second tap from answering twice; the call-from-video path
                    // sets it as well.
                    if (!isAnswer) {
                        Debug.i(TAG, "接听电话");
                        if (!TextUtils.isEmpty(pushType) && "NOTIFACTION_TOCALL".equals(pushType)) {
                            Debug.i(TAG, "调用sipengine  反打 电话");
                            PhoneService.instance().getSipEngine().MakeCallAskAutoAnswer(phoneNumber, false);
                        } else {
                            PhoneService.instance().getSipEngine().AnswerCall();
                        }
                        isAnswer = true;
                        showAndHideView(View.VISIBLE);
                        layoutOpenBtn.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
                break;
            case R.id.layout_hidepad:
                hideKeyPad();
                break;
        }
    }

    private void showKeyPad() {
        // The pad hides the quality bar, its icon and the talk time; hideKeyPad restores only the
        // talk time, and the next quality poll decides the bar.
        popupWindow=showPopupPad(this);
        btnHidePad.setVisibility(View.VISIBLE);
        networkQualityBar.setVisibility(View.INVISIBLE);
        ivNetQuality.setVisibility(View.INVISIBLE);
        tvTalkTime.setVisibility(View.INVISIBLE);
    }

    private void hideKeyPad() {
        // Does nothing unless the pad is showing, so it is safe to call from hang-up when no pad
        // is open.
        if (popupWindow != null && popupWindow.isShowing()) {
            // 隐藏收起键盘按钮
            btnHidePad.setVisibility(View.GONE);
            popupWindow.dismiss();
            popupWindow = null;
            layoutKeyPad.setNormalState();
            tvTalkTime.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back is always consumed: it closes an open pad but never leaves the call screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static handle is cleared first so instance() stops returning this screen as it is
        // torn down.
        CallActivity.the_audio_call_activity_ = null;
        DalveRixActivity.reCallCount = 0;
        if (callStateBroadCast != null) {
            unregisterReceiver(callStateBroadCast);
        }
        if (mNetworkBC != null) {
            unregisterReceiver(mNetworkBC);
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (networkQualityTimer != null) {
            networkQualityTimer.cancel();
        }
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * delay closepopupwindow
     */
    public void delayClosePopupWindow() {
        // Cancelling the previous timer means repeated calls restart the 1500 ms countdown instead
        // of stacking several closes.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask tTask = new TimerTask() {

            @Override
            public void run() {
                Message message = new Message();
                message.what = CLOSEPOPUPWINDOW;
                // Sent from the timer thread; the handler then dismisses the tip on the main
                // thread.
                handler.sendMessage(message);
            }
        };
        timer.schedule(tTask, 1000 + 500);
    }

    /**
     * Maps PHONESTATE codes from the call-state broadcast to screen changes. Unknown codes are
     * ignored.
     */
    class CallStateBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                int state = intent.getIntExtra("PHONESTATE", 0);
                Message msg = new Message();
                switch (state) {
                    // 26 enables the in-call buttons, except for a call that came from video,
                    // starts TimeProcess if it is not already timing, and binds its ticks to this
                    // handler.
                    case 26:
                        if (!call_from_video) {
                            setSomeBtnUnable(false);
                        }
                        DalveRixActivity.reCallCount = 0;
                        if (!TimeProcess.getInstance().isTiming()) {
                            TimeProcess.getInstance().startTime();
                        }
                        TimeProcess.getInstance().setHandler(handler);
                        break;
                    case 27:
                        Debug.i(TAG, "11111  呼叫保持 ");
                        break;
                    // 40 marks a remote hold: the hold button is locked in the pressed state so
                    // the user cannot toggle it. 41 undoes this.
                    case 40:
                        holdState = HoldState.HOLDED;
                        layoutHold.setUnable(true);
                        layoutHold.setPressState();
                        break;
                    case 41:
                        holdState = HoldState.RESUME;
                        layoutHold.setUnable(false);
                        layoutHold.setNormalState();
                        break;
                    case 29:
                        // 29 stops the timer, shows the end-of-call text and closes the screen
                        // after 1500 ms.
                        TimeProcess.getInstance().stopTimer();
                        Debug.i(TAG, "11111  呼叫结束 broadcast");
                        tvTalkTime.setText(R.string.endcall);
                        msg.what = FINISHVIEW;
                        handler.sendMessageDelayed(msg, 1500);
                        DalveRixActivity.reCallCount = 0;
                        if (layoutCloseBtn != null) {
                            layoutCloseBtn.setBackgroundResource(R.drawable.bg_pad_hide_normal);
                        }
                        if (layoutOpenBtn != null) {
                            layoutOpenBtn.setVisibility(View.GONE);
                        }
                        break;
                    case 31:
                        try {
                            TimeProcess.getInstance().stopTimer();
                            // 31 shows the "PHONEMSG" text on the talk-time label before closing
                            // the screen after the same 1500 ms delay.
                            String result = intent.getStringExtra("PHONEMSG");
                            Debug.i(TAG, "11111  呼叫失败 broadcast result＝" + result);
                            tvTalkTime.setText(result);
                            msg.what = FINISHVIEW;
                            handler.sendMessageDelayed(msg, 1500);
                            DalveRixActivity.reCallCount = 0;
                            if (layoutCloseBtn != null) {
                                layoutCloseBtn.setBackgroundResource(R.drawable.bg_pad_hide_normal);
                            }
                            if (layoutOpenBtn != null) {
                                layoutOpenBtn.setVisibility(View.GONE);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                        break;
                    case 25:
                        Debug.i(TAG, "11111  正在连接 ");
                        break;
                    case 30:
                        //网络延迟
                        String ms = intent.getStringExtra("PHONEMSG");
                        Debug.i(TAG, "网络延迟 " + ms);
                        // 30 replaces any open tip with a new one anchored below the phone
                        // picture; it stays until the next 30 or a CLOSEPOPUPWINDOW message.
                        if (msPopupWindow != null && msPopupWindow.isShowing()) {
                            msPopupWindow.dismiss();
                            msPopupWindow = null;
                        }
                        msPopupWindow = DialogUtil.showMsPopupTip(context, ms);
                        msPopupWindow.showAsDropDown(ivPhonepic, 0, 0);
                        break;
                    case 42:
                        Debug.i(TAG, "11111  媒体链接 isMute " + isMute + " isSpeaker " + isSpeaker);
                        // 42 re-applies the stored mute and speaker flags to the engine. The
                        // speaker is always set explicitly, so the output matches the flag even
                        // after a restore.
                        if (isMute) {
                            PhoneService.instance().getSipEngine().MuteMic(true);
                        }
                        if (isSpeaker) {
                            PhoneService.instance().getSipEngine().SetLoudspeakerStatus(true);
                        } else {
                            PhoneService.instance().getSipEngine().SetLoudspeakerStatus(false);
                        }
                        break;
                }
            }
        }
    }

    class NetWorkBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.i(TAG, "网络状态 CONNECT_TYPE=" + CONNECT_TYPE);
            try {
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
                // The first connected event records the network type. A later event with a
                // different type (for example from Wi-Fi to mobile) deregisters the SIP account
                // and records the new type. A lost connection closes the screen.
                if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
                    if (CONNECT_TYPE == -2) {
                        CONNECT_TYPE = mNetworkInfo.getType();
                    } else if (CONNECT_TYPE != mNetworkInfo.getType()) {
                        //处理网络切换
                        PhoneService.instance().getSipEngine().DeRegisterSipAccount();
                        CONNECT_TYPE = mNetworkInfo.getType();
                    }
                } else {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * -2 means no type recorded yet. Being static, it keeps the last type across call screens.
     */
    private static int CONNECT_TYPE = -2;

    AudioManager audioManager;

    public PopupWindow showPopupPad(Context context) {

        // Measured with UNSPECIFIED specs so the height is known before the pad is shown.
        View convertView = LayoutInflater.from(context).inflate(R.layout.layout_show_pad, null);
        PopupWindow popupWindow = new PopupWindow(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(null);
        // Not focusable, so key events stay with the activity and onKeyDown still handles back.
        popupWindow.setFocusable(false);
        convertView.measure(View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int padHeight = convertView.getMeasuredHeight();
        int closeBtnHeight = layoutCloseBtn.getHeight();
        // 键盘显示在挂断按钮上方
        popupWindow.showAsDropDown(layoutCloseBtn, 0, -(padHeight + closeBtnHeight));

        KeyPad keyPad = (KeyPad) convertView.findViewById(R.id.keypad);
        NumberTextView numberTv = (NumberTextView) convertView.findViewById(R.id.tv_showphoneNum);
        keyPad.setOnkeyPadClickListener(new OnKeyPadClickListener() {

            @Override
            public void onkeyPadClick(String key) {
                try {
                    Debug.i(TAG, "   key=" + key + " holdState=" + String.valueOf(holdState));
                    // A tone is sent only when the call is not held in either direction, the mic
                    // is not muted, and the key is not "+". A null hold state also passes this
                    // check.
                    if (holdState != HoldState.HOLDDING && holdState != HoldState.HOLDED) {
                        if (!isMute && !"+".equals(key)) {
                            // 当手机没有被保持或者等待时进行发送
                            PhoneService.instance().getSipEngine().SendDtmf(key);
                        }
                    }
                    // Every key except "+" is echoed in the number display, even when no tone was
                    // sent.
                    if (!"+".equals(key)) {
                        numberTv.addNumber(key);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return popupWindow;
    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (PhoneService.isready()) {
            // A near reading, one below 4 and not the sensor's maximum, hides the screen during an
            // active call. A far reading, the maximum or 4 and above, shows it again if hidden.
            // With a 5.0 maximum, 0 hides and 5.0 restores; outside a call only the restore branch
            // can run.
            if (PhoneService.instance().getSipEngine().InCalling()
                    && event.values[0] != event.sensor.getMaximumRange()
                    && event.values[0] < 4.0f) {
                hideScreen(true);
            } else if (mMainFrame != null && mMainFrame.getVisibility() != View.VISIBLE
                    && (event.values[0] == event.sensor.getMaximumRange() || event.values[0] >= 4)) {
                hideScreen(false);
            }
        }
    }

    private void hideScreen(boolean isHidden) {
        this.getWindow().getAttributes();
        // INVISIBLE keeps the layout's size, so nothing shifts when the screen comes back.
        if (isHidden) {
            if (mMainFrame != null) {
                mMainFrame.setVisibility(View.INVISIBLE);
            }

        } else {
            if (mMainFrame != null) {
                mMainFrame.setVisibility(View.VISIBLE);
            }


        }
    }
}
