/*
 * Drives the SMS verification step: the user enters a code, or has one auto-filled, and it is
 * checked over RPC against the phone number from the fragment arguments. A ContentObserver on the
 * SMS provider re-reads the newest inbox message on each change and hands it to the handler, which
 * copies the first run of four or more digits into the code field. A successful check saves the
 * phone, code and device ID, starts account registration if PhoneService is ready, and moves on to
 * DalveRixActivity. An RPC broadcast of type 51 also triggers that move. onDestroy removes the
 * observer and the receiver registered during setup.
 */
package net.dalverix.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalverix.R;
import net.dalverix.bean.Verfication;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.listener.CheckAuthCodeListener;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.UserDeviceType;
import net.dalverix.service.PhoneService;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.ui.activity.GuideActivity;
import net.dalverix.ui.activity.SplashAcitivity;
import net.dalverix.util.Constants;
import net.dalverix.util.Debug;
import net.dalverix.util.DialogUtil;
import net.dalverix.util.UIUtils;

/**
 * 手机短信验证界面
 */
public class VerificationFragment extends BaseFragment {

	private final String TAG = VerificationFragment.class.getSimpleName();
	private boolean isSuccessAuthCode = false;
	private Button btnBack;
	private Button btnOk;
	private Button btnEnter;
	private EditText etCode;
	/**
	 * Phone number taken from the USER_PHONE argument. It is sent with the code and saved on
	 * success.
	 */
	private String phone;
	private TextView tvSugesstion;
	private RPCBroadCastReceiver rpcReceiver;
	/**
	 * Loading dialog created on the first submit and reused after that. The RPC callback or the
	 * broadcast closes it.
	 */
	Dialog waitingDialog;
	SmsObserver smsObserver;

	/**
	 * Runs on the main thread and expects a Verfication in msg.obj. readSms only sends a message
	 * when it has built one, so obj is set whenever this runs.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Verfication info = (Verfication) msg.obj;
			final String code = info.body;
			if (!TextUtils.isEmpty(code)) {
				if (etCode != null) {
					String regEx = "\\d{4,}"; // 短信中第一段至少4位的数字即为验证码
					Pattern p = Pattern.compile(regEx);
					Matcher m = p.matcher(code);
					if (m.find()) {
						m.regionStart();
						m.end();
						// The substring is the first run of four or more digits. For example,
						// "Code 123456, valid 5 min" puts "123456" in the field. A body with no
						// such run leaves the field untouched.
						etCode.setText(code.substring(m.start(), m.end()));
					}
				}
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with no parent. init then wires the views, the RPC receiver and the listeners.
		View view = inflater.inflate(R.layout.fragment_verification, null);
		init(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The SMS observer is registered only once the activity exists, because it needs the
		// activity's content resolver.
		initContendProvider();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null checks cover a fragment destroyed before init or initContendProvider had run.
		if (smsObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(smsObserver);
		}
		if (rpcReceiver != null) {
			getActivity().unregisterReceiver(rpcReceiver);
		}
	}

	private void init(View view) {
		tvSugesstion = (TextView) view.findViewById(R.id.tv_sugesstion);
		btnBack = (Button) view.findViewById(R.id.verificate_btn_back);
		btnOk = (Button) view.findViewById(R.id.btn_verificate_complete);

		rpcReceiver = new RPCBroadCastReceiver();
		IntentFilter filter = new IntentFilter("net.dalverix.rpc.broadcast");
		// Only senders holding the app's own signature permission reach it, not other apps.
		getActivity().registerReceiver(rpcReceiver, filter, "net.dalverix.permission.RPC_BROADCAST", null);
		
		// The fragment must have been created with arguments that contain USER_PHONE.
		phone = getArguments().getString("USER_PHONE");
		btnEnter = (Button) view.findViewById(R.id.btn_regester_continue);
		etCode = (EditText) view.findViewById(R.id.et_code);
		
		String loc = Locale.getDefault().getLanguage();
        // The call button and suggestion text are made visible only when the default language code
        // is "ja".
        if ("ja".equals(loc)) {
            btnOk.setVisibility(View.VISIBLE);
            tvSugesstion.setVisibility(View.VISIBLE);
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The confirmation message puts the entered phone number in front of a resource
                // string; confirming passes a fixed number to UIUtils.call.
                DialogUtil.showConfirmAndCancelDialog(getActivity(), null, phone + getString(R.string.dialog_smsmessage_back_msg),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UIUtils.call(getActivity(), "0300000000");
                            }
                        }); 
            }
        });
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (etCode != null) {
					String chkCode = etCode.getText().toString();
					// An empty code shows a tip dialog, and nothing is sent.
					if (TextUtils.isEmpty(chkCode)) {
						DialogUtil.showTipDialog(getActivity(), null,
								getString(R.string.dialog_message_sms_number));
					} else {
					    // Reuses the existing loading dialog instead of creating another one.
					    if (waitingDialog == null) {
	                        waitingDialog = DialogUtil.showLoadingDialog(getActivity());
	                    } else if(!waitingDialog.isShowing()) {
					        waitingDialog.show();
					    }
						// Falls back to Constants.DEVICE_ID_DEF when nothing is stored under
						// SplashAcitivity.REG_ID. On success the same value is saved under both
						// DEVICEID and REG_ID.
						final String deviceID = SettingSharedPreference
								.getSharedPreferenceUtils().getData(getActivity(),
										SplashAcitivity.REG_ID, Constants.DEVICE_ID_DEF);
						RPCService
								.instance()
								.getDalveRixRPC()
								.CheckAuthCode(phone, chkCode,
										UserDeviceType.Android, deviceID,
										new CheckAuthCodeListener() {
											// Succeed stores the credentials, starts registration
											// and navigates away. Any other ResultCode closes the
											// dialog and shows a short toast, leaving the user
											// here to retry. Exceptions are caught and printed.
											@Override
											public void OnCheckAuthCodeComplete(
													ResultCode res,
													String errorDescription) {
												try {
													Debug.e(TAG, "CheckAuthCode RPCStatus="
															+ res.toString()
															+ " errorDescription="
															+ errorDescription);
													// CheckAuthCode的返回值设置成功
													if (ResultCode.Succeed.equals(res)) {
														// 本地数据操作
														SettingSharedPreference sp = SettingSharedPreference
																.getSharedPreferenceUtils();
														sp.saveData(getActivity(),
																"USER_PHONE",
																phone);
														// The code currently in the field is what gets
														// stored under PASSWORD.
														sp.saveData(getActivity(), "PASSWORD",
														        etCode.getText().toString());
														sp.saveData(getActivity(),
																"DEVICEID",
																deviceID);
														sp.saveData(getActivity(), SplashAcitivity.REG_ID, deviceID);
														// 开始注册，登录动作
														if (PhoneService
																.isready()) {
															PhoneService
																	.instance()
																	.regesterAccount();
														}
														
														// The dialog is dismissed before navigating, while
														// this fragment's activity is still running.
														if (waitingDialog != null && waitingDialog.isShowing()) {
                                                            waitingDialog.dismiss();
                                                        }
                                                        goToDalveRix();
														Debug.d(TAG, "phone=" + phone);
														Debug.d(TAG, "deviceID=" + deviceID);
													} else {
														if (waitingDialog != null && waitingDialog.isShowing()) {
                                                            waitingDialog.dismiss();
                                                        }
														Toast.makeText(getActivity(),
																getString(R.string.sms_check_result),
																Toast.LENGTH_SHORT).show();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
					}
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back asks for confirmation first; confirming passes control to the activity's
				// back handling.
				DialogUtil.showConfirmAndCancelDialog(getActivity(),
						getString(R.string.dialog_smsmessage_title),
						getString(R.string.dialog_smsmessage_msg),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								getActivity().onBackPressed();
							}
						});
			}
		});
	}
	
	/**
	 * Shows the same confirmation as the back button, so callers outside the fragment get the same
	 * behaviour.
	 */
	public void onBack(){
		DialogUtil.showConfirmAndCancelDialog(getActivity(),
                getString(R.string.dialog_smsmessage_title),
                getString(R.string.dialog_smsmessage_msg),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                });
	}

	/**
	 * Starts DalveRixActivity and finishes both the current activity and GuideActivity.instance,
	 * so going back cannot return to these screens. This relies on GuideActivity.instance being
	 * set.
	 */
	private void goToDalveRix(){
		Intent intent = new Intent(getActivity(),DalveRixActivity.class);
		startActivity(intent);
		getActivity().finish();
		GuideActivity.instance.finish();
	}

	private void initContendProvider(){
		smsObserver = new SmsObserver(handler);
		getActivity().getContentResolver().registerContentObserver(
				Uri.parse("content://sms"), true, smsObserver);
	}
	
	/**
	 * Queries the inbox sorted newest first and reads only the first row. With no rows, info stays
	 * null and no message is sent. A failure while reading, including a null cursor, is caught by
	 * the inner catch, and the finally block closes any cursor.
	 */
	private void  readSms(){
		ContentResolver cr = getActivity().getContentResolver();
		String[] projection = new String[]{"address", "body", "date"};

		Uri inboxUri = Uri.parse("content://sms/inbox");

		String where = null;

		Cursor cursor = cr.query(inboxUri, projection, where, null,
				"date DESC");
		try {
			Verfication info = null;
			try {
                if (cursor.moveToFirst()) {
                    info = new Verfication();
                    info.address = cursor.getString(cursor
                            .getColumnIndex("address"));
                    info.body = cursor.getString(cursor
                            .getColumnIndex("body"));
                    Debug.d(TAG, "sms:" + info.body);//提取短信内容进行处理
                    info.date = cursor.getString(cursor
                            .getColumnIndex("date"));
                    Debug.i(TAG, "  address=" + info.address + " body=" + info.body
                            + " date=" + info.date);
                }
                if (null == info) {
                    return;
                }
                Message msg = new Message();
                msg.obj = info;
                handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
		    if (null != cursor) {
		        //关闭游标
		        cursor.close();
		    }
		}
	}

	/**
	 * 短信内容查询者。
	 * 
	 */
	private final class SmsObserver extends ContentObserver {

		public SmsObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
		    readSms();
		}
	}

	class RPCBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Bundle b = intent.getBundleExtra("RPC_BUNDLE");
				if (b != null) {
					try {
						String key = b.getString("RPC_STATE");
						int rpcRet = b.getInt("RPC_RES");
						int rpcType = b.getInt("RPC_TYPE");
						switch (rpcType) {
						case 51:
						    if (waitingDialog != null && waitingDialog.isShowing()) {
                                waitingDialog.dismiss();
                            }
							goToDalveRix();
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
}
