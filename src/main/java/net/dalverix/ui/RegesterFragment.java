/*
 * Runs the phone-number registration screen: it fills in the device's own number, lets the user
 * pick a country code, and sends them through the terms screen and a confirm dialog into the
 * CreateUser RPC. After a successful CreateUser, areas listed in callVerifyAreas verify by dialing
 * callCenter, while the others open VerificationActivity. Returning from the call triggers
 * onResume, which runs CheckAuthCodeTask; on success the credentials are saved and the main
 * activity is opened. The static Constants.COUNTRY_CODE and Constants.isAgreed are shared with
 * other screens. The fields waitforCheckNum, authCode and callCenter are written by the CreateUser
 * callback and read by the later steps.
 */
package net.dalverix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dalverix.R;
import net.dalverix.bean.AreaId;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.listener.CheckAuthCodeListener;
import net.dalverix.rpc.listener.CreateUserListener;
import net.dalverix.rpc.thrift.CreateUserState;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.UserDeviceType;
import net.dalverix.service.PhoneService;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.ui.activity.ClauseActivity;
import net.dalverix.ui.activity.CountryIdActivity;
import net.dalverix.ui.activity.GuideActivity;
import net.dalverix.ui.activity.SplashAcitivity;
import net.dalverix.ui.activity.VerificationActivity;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.DialogUtil;
import net.dalverix.util.UIUtils;

public class RegesterFragment extends BaseFragment implements
		View.OnClickListener {

	private final String TAG = RegesterFragment.class.getSimpleName();

	/**
	 * Request code for the country list; the terms screen uses the literal 12 instead, and
	 * onActivityResult tells the two apart by these values.
	 */
	public static final int REQUEST_CODE = 100;

	private RelativeLayout relative;
	private Button btnBack;
	private TextView countryId;
	private EditText etPhoneNum;
	private Button btnContinue;
	private String phoneNumber;
	/**
	 * Country codes that verify by phone call instead of SMS; matched by exact string, including
	 * the leading "+", against Constants.COUNTRY_CODE, and shared by every instance.
	 */
	private static List<String> callVerifyAreas = new ArrayList<String>();
	static{
		callVerifyAreas.add("+81");
	}
	private TextView continueTip;

	/**
	 * Never changed in this class, so the call path depends only on the country code.
	 */
	private boolean callVerifyFlag = true;
	/**
	 * Number dialed on the call path; replaced by the activeCenterNum from CreateUser when that is
	 * non-empty.
	 */
	private String callCenter = "0312345678";
	/**
	 * Stays empty until CreateUser succeeds; once set, every onResume starts a CheckAuthCodeTask
	 * for this number.
	 */
	private String waitforCheckNum ="";
	/**
	 * Replaced by the code returned from CreateUser when that is non-empty; sent to CheckAuthCode
	 * and saved as PASSWORD on success.
	 */
	private String authCode = "1234";	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_regester, null);

		init(view);
		return view;
	}

	public void init(View view) {
		relative = (RelativeLayout) view.findViewById(R.id.layout_conutry);
		btnBack = (Button) view.findViewById(R.id.register_btn_back);
		countryId = (TextView) view.findViewById(R.id.conutry_id);
		etPhoneNum = (EditText) view.findViewById(R.id.et_phone_num);
		btnContinue = (Button) view.findViewById(R.id.btn_regester_continue);
		continueTip = (TextView) view.findViewById(R.id.tv_register_continue);
		
		// Must run after etPhoneNum is looked up, because getUserPhoneNumber does nothing while
		// etPhoneNum is null.
		getUserPhoneNumber();
		countryId.setOnClickListener(this);
		btnContinue.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		relative.setOnClickListener(this);
		
		/**
		 * 根据当前区域语言设置相应的国家码
		 */
		String loc = Locale.getDefault().getLanguage();
		Debug.d(TAG, "当前手机系统语言："+loc);
		// Only en, zh and ja set a code; any other language leaves the static COUNTRY_CODE at
		// whatever value it already held.
		if("en".equals(loc)){
			Constants.COUNTRY_CODE = "+1";
			countryId.setText("United States:(+1)");
		}else if("zh".equals(loc)){
			Constants.COUNTRY_CODE = "+86";
			countryId.setText("China:(+86)");
		}else if("ja".equals(loc)){
			Constants.COUNTRY_CODE = "+81";
			countryId.setText("Japan:(+81)");
			// Japanese defaults to +81, which is a call-verify area, so the tip switches to the
			// call wording just as onActivityResult does.
			continueTip.setText(getResources().getString(R.string.register_tip_two_1));
		}
	}

	/**
	 * 跳转到国家区号列表
	 */
	private void goToCountryId() {
		Intent intent = new Intent(getActivity(), CountryIdActivity.class);
	    startActivityForResult(intent, REQUEST_CODE);
	    
	}
	@Override
	public void onAttach(Activity activity) {
		// Declares that this fragment contributes menu items before the base attach runs.
		setHasOptionsMenu(true);
		super.onAttach(activity);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void getUserPhoneNumber() {
		TelephonyManager phoneMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		if (etPhoneNum != null) {
			phoneNumber = phoneMgr.getLine1Number();	
			// Null, empty and "0" all count as no number; the field is then cleared rather than
			// filled.
			if(!TextUtils.isEmpty(phoneNumber)&&!"0".equals(phoneNumber)){
				// Removes every occurrence of each prefix, not just a leading one, so
				// "+15551234567" becomes "5551234567".
				phoneNumber = phoneNumber.replace("+1", "").replace("+86", "").replace("+81", "");
			}else{
				phoneNumber = "";
			}
			etPhoneNum.setText(phoneNumber);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn_back:
			getActivity().onBackPressed();
			break;

		case R.id.conutry_id:
		case R.id.layout_conutry:
			Debug.i(TAG, "跳转到国家id列表");
			
				goToCountryId();
		
			break;

		case R.id.btn_regester_continue:
			Debug.i(TAG, "跳转到服务条款页面");
			phoneNumber = etPhoneNum.getText().toString();
			// An empty or "0" entry shows a tip dialog and stops before any code is saved or any
			// screen is opened.
			if(TextUtils.isEmpty(phoneNumber)||"0".equals(phoneNumber)){
				DialogUtil.showTipDialog(getActivity(), null, getString(R.string.dialog_message_input_phone));
				return;
			}
			phoneNumber = ContactsUtil.convertPrefix(phoneNumber,Constants.COUNTRY_CODE);
			Debug.e(TAG, "国家区号="+Constants.COUNTRY_CODE);
			// Stores the code chosen at this moment under SHARE_AREA_CODE, so it reflects the
			// latest country selection.
			SettingSharedPreference.getSharedPreferenceUtils().saveData(getActivity(), "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
			// Users who have not agreed go to the terms screen first; its result arrives at
			// onActivityResult under request 12, which then opens the same dialog.
			if(!Constants.isAgreed){
				goToCaluse();
			}else{
				generateDialog();
			}
			
			break;
		}

	}

	
	/**
	 * 跳转到服务条款
	 */
	private void goToCaluse() {
		Intent intent = new Intent(getActivity(), ClauseActivity.class);
		intent.putExtra("USER_PHONE", etPhoneNum.getText().toString());
		intent.putExtra("COUNTRY_ID", countryId.getText());
		// The literal 12 must match the check in onActivityResult.
		startActivityForResult(intent, 12);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.i(TAG, "从服务款页返回");
		// The result code is ignored; only Constants.isAgreed, set by the terms screen, decides
		// whether the dialog opens.
		if(requestCode==12){
			if(Constants.isAgreed){
				generateDialog();
			}
		}else if(requestCode==REQUEST_CODE){
			Debug.d(TAG, "设置区号");
			if(data!=null){
				AreaId entity = (AreaId)data.getSerializableExtra("AREA_ID_INTENT_KEY");
				if(entity!=null){
					// For an AreaId with area "Japan" and code "81", the label becomes
					// "Japan(+81)" and COUNTRY_CODE becomes "+81".
					countryId.setText(new StringBuilder().append(entity.getArea())
							.append("(+").append(entity.getCode()).append(")").toString());
					Constants.COUNTRY_CODE = new StringBuilder().append("+").append(entity.getCode()).toString();
					// Recomputes the tip on every selection, so moving away from a call-verify
					// area restores the SMS wording.
					if(callVerifyAreas.contains(Constants.COUNTRY_CODE)){
						continueTip.setText(getResources().getString(R.string.register_tip_two_1));
					}else{
						continueTip.setText(getResources().getString(R.string.regester_tip_two));
					}
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Debug.d(TAG, "onResume "+waitforCheckNum);
		// The call path leaves this fragment alive; when the user comes back from the dialer, this
		// check sends the auth code, and it repeats on each resume while waitforCheckNum stays
		// set.
		if(!TextUtils.isEmpty(waitforCheckNum)&&callVerifyFlag){
			new CheckAuthCodeTask().execute();	
		}
	}

	/**
	 * 跳转到验证码界面
	 */
	private void goToVerification() {
		// The call path keeps the host activity open so onResume can run the check. The SMS path
		// hands the number to VerificationActivity and finishes the host.
		if(callVerifyFlag&&callVerifyAreas.contains(Constants.COUNTRY_CODE)){
			UIUtils.call(getActivity(), callCenter);
		}else{
			Intent intent = new Intent(getActivity(), VerificationActivity.class);
			intent.putExtra("USER_PHONE", phoneNumber);
			startActivity(intent);
			getActivity().finish();
		}
	}
	
	private void generateDialog() {
		String dialogContent= "";
		// Uses the same condition as goToVerification, so the dialog text matches the verification
		// method that will follow.
		if(callVerifyFlag&&callVerifyAreas.contains(Constants.COUNTRY_CODE)){
			// Every occurrence of the country code text is removed from the number, so only the
			// local part is shown.
			dialogContent = new StringBuilder().append(getString(R.string.register_callverify_head)).append(phoneNumber.replace(Constants.COUNTRY_CODE, "")).append(getString(R.string.register_callverify_tail)).toString();
		}else{
			dialogContent = new StringBuilder().append(getString(R.string.register_sms_str_head)).append(phoneNumber.replace(Constants.COUNTRY_CODE, "")).append(getString(R.string.register_sms_str_tail)).toString();
		}
		
		DialogUtil.showConfirmAndCancelDialog(
				getActivity(),
				getString(R.string.dialog_tel_message_back_msg),
				dialogContent,
				getString(R.string.confirm),
				getString(R.string.cancle),
				new DialogInterface.OnClickListener(){

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						Debug.i(TAG, "点击确定按钮");
						Debug.d(TAG, "注册 phoneNumber＝" + phoneNumber);
						// Uses the stored registration id as the device id, falling back to
						// Constants.DEVICE_ID_DEF.
						final String deviceId = SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), SplashAcitivity.REG_ID, Constants.DEVICE_ID_DEF);
						RPCService.instance().getDalveRixRPC().CreateUser(phoneNumber,
								deviceId, UserDeviceType.Android,
								new CreateUserListener() {
									
									@Override
									public void OnCreateUserComplete(
											CreateUserState state, String userID,
											String code, String activeCenterNum) {									
										try{
											Debug.e(TAG,
													" OnCreateUser RPCStatus="
															+ state.name()
															+ " phoneNumber＝"
															+ phoneNumber
															+ " userID="
															+ userID
															+ " activeCenterNum="+activeCenterNum);
											if (CreateUserState.Success
													.equals(state)) {
												// These fields are set before goToVerification
												// because it reads callCenter, and onResume later
												// reads waitforCheckNum and authCode.
												waitforCheckNum = phoneNumber;
												if(!TextUtils.isEmpty(code))authCode = code;						
												if(!TextUtils.isEmpty(activeCenterNum))callCenter = activeCenterNum;
												// if register success go to
												// VerificationActivity
												goToVerification();
												// Only a success closes the dialog; on failure it
												// stays open beside the toast, so the user can
												// confirm again.
												dialog.dismiss();
				
											} else {
												// Compares the enum constant by name, so any other
												// failure state falls through to the generic
												// wrong-data toast.
												if("ExceedMaxRegTimes".equals(state.name())){
													Toast.makeText(getActivity(), getResources().getString(R.string.recever_sms_more), 
															Toast.LENGTH_SHORT).show();
												}else{
													Toast.makeText(getActivity(), getResources().getString(R.string.recever_sms_wrong_data), 
															Toast.LENGTH_SHORT).show();	
												}
											}
										}catch(Exception e)
										{
											// Any exception in the callback, including one from a
											// detached fragment's getActivity, is printed and
											// otherwise ignored.
											e.printStackTrace();
										}
									}

								});
					}
					
				},
		new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}});
	}
	
	/**
	 * doInBackground only issues the RPC; all result handling happens in the listener, and there
	 * is no onPostExecute.
	 */
	private class CheckAuthCodeTask extends
	  AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try{
				final String deviceId = SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), SplashAcitivity.REG_ID, Constants.DEVICE_ID_DEF);
				RPCService.instance().getDalveRixRPC().CheckAuthCode(
						waitforCheckNum, authCode, UserDeviceType.Android,					
						deviceId, new CheckAuthCodeListener() {

							@Override
							public void OnCheckAuthCodeComplete(
									ResultCode res, String errorDescription) {
								try{
									Debug.e(TAG, "CheckAuthCode RPCStatus="
											+ res.toString() + " errorDescription="
											+ errorDescription);										

									if (ResultCode.Succeed.equals(res)) {												
										SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
										// Saves the verified phone, code and device id; the device
										// id is written under both DEVICEID and REG_ID.
										sp.saveData(getActivity(), "USER_PHONE", waitforCheckNum);
										sp.saveData(getActivity(), "PASSWORD", authCode);
										sp.saveData(getActivity(), "DEVICEID", deviceId);
										sp.saveData(getActivity(), SplashAcitivity.REG_ID, deviceId);

										// The account is registered with PhoneService only when it
										// reports ready; otherwise this step is skipped.
										if(PhoneService.isready()){
											PhoneService.instance().regesterAccount();
										}
																		
										Intent intent = new Intent(getActivity(),
																DalveRixActivity.class);
										startActivity(intent);
										getActivity().finish();
										// Also closes the guide screen through its static
										// instance, so the back stack does not return to
										// onboarding.
										GuideActivity.instance.finish();
										
										Debug.d(TAG,"phone="+waitforCheckNum);
										Debug.d(TAG,"deviceID="+deviceId);	
																				
									}else{
							    		DialogUtil.showConfirmAndCancelDialog(
							    				getActivity(),
							    				getString(R.string.dialog_tel_message_back_msg),
							    				getString(R.string.register_tip_dial_retry),
							    				getString(R.string.confirm), 
							    				getString(R.string.cancle),							    				
							    				new DialogInterface.OnClickListener() {

							    					@Override
							    					public void onClick(DialogInterface dialog, int which) { // 确定
							    						Debug.i(TAG, "点击确定按钮 retry" + phoneNumber);
							    						// Retrying repeats the verification step for the
							    						// current country: it redials callCenter or opens
							    						// VerificationActivity.
							    						goToVerification();
							    					}
							    				},
							    				new DialogInterface.OnClickListener(){

													@Override
													public void onClick(DialogInterface dialog, int which) {
														if (dialog != null) {
									    					dialog.dismiss();
									    				}
													}
							    				});
									}									
								}catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						});
			}catch (Exception ex){
				ex.printStackTrace();
			}
			// The AsyncTask result is unused, since the outcome is delivered through the listener.
			return null;
		}
	}
}
