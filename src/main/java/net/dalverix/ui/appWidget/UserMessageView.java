/*
 * Shows the signed-in user's name, signature, account number and head image, plus a bar counting
 * how many of those three items are filled in. It also switches between a read-only layout and an
 * edit layout. The constructor inflates the layout and fills the view from shared preferences.
 * Later, show() fills it from a MoreUserMsg, and motifyUserInfo() sends edits through two RPC
 * calls. Both RPC results are joined in onModifyPersonalInfo(), which sends one broadcast; the
 * host then calls modify() to dismiss the wait dialog and refresh from saved preferences.
 */
package net.dalverix.ui.appWidget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import net.dalverix.R;
import net.dalverix.bean.MoreUserMsg;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.listener.PublishSignatureListener;
import net.dalverix.rpc.listener.PutPersonalInfoListener;
import net.dalverix.rpc.thrift.PersonalInfo;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.Signature;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.SplashAcitivity;
import net.dalverix.util.Constants;
import net.dalverix.util.Debug;
import net.dalverix.util.DialogUtil;
import net.dalverix.util.UIUtils;

public class UserMessageView extends RelativeLayout {
	private final String TAG = UserMessageView.class.getSimpleName();
	// 头像
	private ImageView ivHead;
	// 用户名
	private TextView tvName;
	/**
	 * Label shown only in edit mode; hideMessageLayout makes it visible and showMessageLayout
	 * hides it again.
	 */
	private TextView tvHead;
	// 个性签名
	private TextView tvSignature;
	// 编辑按钮
	private LinearLayout btnEdit;
	// 完成百分数
	private TextView tvProgressText;
	// 完成进度文字
	private TextView tvPro;
	// 完成进度图片
	private ImageView ivPro;
	private RelativeLayout relativePro;
	private Context context;
	// 进度条的长度
	private int progressWidth;
	// 编辑资料包含图片的layout
	private LinearLayout linear;
	// 编辑用户名
	private EditText etName;
	// 编辑个性签名
	private EditText etSignature;
	// 头像编辑拍照
	private Button btnPhoto;
	// 头像编辑从相册选择
	private Button btnPicture;
	// 头像编辑取消按钮
	private Button btnHeadCancle;
	/**
	 * Head-image picker dialog, built lazily by initDialog on the first tap of the head image and
	 * reused after that.
	 */
	private Dialog dialog;
	private OnBtnEditClickListener onBtnEditClickListener;
	private OnPhotoListener onPhotoListener;
	private OnPictureViewListener onPictureViewListener;
	/**
	 * Only the bitmap decoded in show() is kept here, so recycleBitmap releases that one and not
	 * the file image loaded in setHeadImage.
	 */
	private Bitmap bitmap;
	/**
	 * Public so the host can see it; motifyUserInfo shows it, and modify dismisses it and nulls
	 * it.
	 */
	public Dialog waitDialog;
	private TextView tvDalveRixID;
	/**
	 * Join state for the two RPC results: each flag marks that one result has arrived, and res
	 * becomes 1 if either result failed.
	 */
	private boolean signatureOverFlag = false;
	private boolean otherOverFlag = false;
	private int res = 0;
	public final static int NOTIFICATION_ID = 11;
	/**
	 * Set only in setHeadImage, to true, once a decoded head-image file is shown; motifyUserInfo
	 * reads it to count the image toward progress.
	 */
	private boolean isSetHeadImage;

	public UserMessageView(Context context) {
		this(context, null);
	}

	public UserMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_usermessage, this, true);
		// Full bar width is the screen width minus two 10dp margins, as converted by
		// UIUtils.dip2px; setWindowWidth can replace it.
		progressWidth = this.getResources().getDisplayMetrics().widthPixels - UIUtils.dip2px(this.getContext(), 10) * 2;
		initView();
	}

	private void initView() {
		ivHead = (ImageView) findViewById(R.id.iv_head);
		tvName = (TextView) findViewById(R.id.tv_user_name);
		tvSignature = (TextView) findViewById(R.id.tv_user_signature);
		btnEdit = (LinearLayout) findViewById(R.id.btn_edit);
		tvPro = (TextView) findViewById(R.id.tv_progress_message);
		relativePro = (RelativeLayout) findViewById(R.id.relative_pro);
		ivPro = (ImageView) findViewById(R.id.iv_progress);
		linear = (LinearLayout) findViewById(R.id.linear_edit);
		etName = (EditText) findViewById(R.id.et_name);
		etSignature = (EditText) findViewById(R.id.et_signature);
		tvDalveRixID = (TextView) findViewById(R.id.tv_user_bet_number);
		tvHead = (TextView) findViewById(R.id.tv_head);
		btnEdit.setOnClickListener(new OnEditBtnClickListener());
		tvProgressText = (TextView) findViewById(R.id.tv_progress);
		// Fills name, signature, number and head image from saved preferences, so the view has
		// content before show() is called.
		setHeadImage();
	}

	public void show(MoreUserMsg entity) {
		try {
			int progress = 0;
			// Each non-empty item adds one to progress, for at most 3, which setProgressPercent
			// maps to a percentage.
			if (TextUtils.isEmpty(entity.username))
				tvName.setText("");
			else {
				progress++;
				tvName.setText(entity.username);
			}
			if (TextUtils.isEmpty(entity.signature)) {
				tvSignature.setText(context.getString(R.string.sign_default));
			} else {
				// A signature equal to the default text is neither shown nor counted, so
				// tvSignature keeps whatever text it already had.
				if(!context.getString(R.string.sign_default).equals(entity.signature)){
					progress++;
					tvSignature.setText(entity.signature);
				}
			}
			// Strips the current country code from the number before display; a null number throws
			// here, and the catch below then skips the head image and progress update.
			String num = entity.number.replace(Constants.COUNTRY_CODE, "");
			tvDalveRixID.setText("(DalveRix:" + num + ")");
			if (entity.imageData != null && entity.imageData.length != 0) {
				progress++;
				// Decodes only the first len bytes of imageData, so len must not exceed the array
				// length.
				int length = (int) entity.len;
				bitmap = BitmapFactory.decodeByteArray(entity.imageData, 0, length);
				ivHead.setImageBitmap(bitmap);
			}
			setProgressPercent(progress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setHeadImage() {
		SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
		String name = sp.getData(context, "USER_NAME", "");
		String singture = sp.getData(context, "USER_SINGTURE", "");
		Debug.e(TAG, "setHeadImage name=" + name + " singture=" + singture);
		int pro = 0;
		if (!TextUtils.isEmpty(name)) {
			tvName.setText(name);
			pro++;
		} else {
			tvName.setText("");
		}
		if (!TextUtils.isEmpty(singture)) {
			tvSignature.setText(singture);
			pro++;
		} else {
			tvSignature.setText(context.getString(R.string.sign_default));
		}
		// The stored area code also overwrites the shared Constants.COUNTRY_CODE, so later calls
		// to show() strip this code.
		String code = sp.getData(context, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		String num = sp.getData(context, "USER_PHONE", "").replace(code, "");
		tvDalveRixID.setText("(" + getResources().getString(R.string.app_name) + ":" + num + ")");
		Constants.COUNTRY_CODE = code;
		File sdFile = UIUtils.getSDPath();
		// When UIUtils.getSDPath returns null, the head image is left as it is and does not count
		// toward progress.
		if (sdFile != null) {
			File file = new File(sdFile, "/DalveRix/headImage/imageHead.png");
			Debug.e(TAG, "setHeadImage exist=" + file.exists());
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					ivHead.setImageBitmap(bitmap);
					isSetHeadImage = true;
					pro++;
				} else {
					ivHead.setImageResource(R.drawable.ic_def_pic);
				}
			} else {
				ivHead.setImageResource(R.drawable.ic_def_pic);
			}
		}
		setProgressPercent(pro);
	}

	/**
	 * flag true means the edit succeeded, so the displayed name and signature are saved before
	 * setHeadImage re-reads preferences and refreshes every field.
	 */
	public void modify(boolean flag) {
		if (waitDialog != null)
			waitDialog.dismiss();
		waitDialog = null;
		if (flag) {
			String signature = tvSignature.getText().toString();
			String name = tvName.getText().toString();
			Debug.e(TAG, "modify  name=" + name + " signture=" + signature);
			SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
			sp.saveData(context, "USER_NAME", name);
			// When the displayed signature is the default text, an empty string is stored so that
			// the default is not counted as a real signature on reload.
			if (!context.getString(R.string.sign_default).equals(tvSignature.getText())) {
				sp.saveData(context, "USER_SINGTURE", signature);
			} else {
				sp.saveData(context, "USER_SINGTURE", "");
			}
		}
		setHeadImage();
	}

	/**
	 * Affects only later setProgressPercent calls; the bar already shown keeps its width.
	 */
	public void setWindowWidth(int width) {
		progressWidth = width;
	}

	/**
	 * Maps the count of filled items to a percent: 0 stays 0, 1 becomes 33, 2 becomes 67 and 3
	 * becomes 100. For example, with a width of 1000 and a count of 2, the bar is 1000 * 67 / 100
	 * = 670 px wide.
	 */
	private void setProgressPercent(int percent) {
		if(percent==1){
			percent=33;
		}
		if(percent==2){
			percent=67;
		}
		if(percent==3){
			percent=100;
		}
		int proWidth = progressWidth * percent / 100;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(proWidth, LayoutParams.WRAP_CONTENT);
		ivPro.setLayoutParams(params);
		tvProgressText.setText(new StringBuilder(context.getString(R.string.complete)).append(percent).append("%")
				.toString());
	}

	private class OnEditBtnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			hideMessageLayout();
			// The edit listener must be registered through setOnBtnEditClickListener before the
			// button is tapped, because it is called without a check.
			onBtnEditClickListener.onBtnEditClick();
		}
	}

	/**
	 * Enters edit mode: hides the read-only fields, shows the edit layout, lets the head image
	 * open the picker, and copies the current text into the edit fields.
	 */
	public void hideMessageLayout() {
		tvName.setVisibility(View.GONE);
		tvSignature.setVisibility(View.GONE);
		btnEdit.setVisibility(View.GONE);
		tvPro.setVisibility(View.GONE);
		relativePro.setVisibility(View.GONE);
		linear.setVisibility(View.VISIBLE);
		tvDalveRixID.setVisibility(View.GONE);
		tvHead.setVisibility(View.VISIBLE);
		ivHead.setOnClickListener(new OnHeadImageClickListener());
		String name = tvName.getText().toString();
		String singnature = tvSignature.getText().toString();
		etName.setText(name);
		etSignature.setText(singnature);
		// Puts the cursor at the end of the text, capped at position 15 for the name and 50 for
		// the signature.
		if (tvName.length() < 15) {
			etName.setSelection(tvName.length());
		} else
			etName.setSelection(15);
		if (singnature.length() < 50)
			etSignature.setSelection(singnature.length());
		else
			etSignature.setSelection(50);

	}

	public void showMessageLayout() {
		tvName.setVisibility(View.VISIBLE);
		tvSignature.setVisibility(View.VISIBLE);
		btnEdit.setVisibility(View.VISIBLE);
		tvPro.setVisibility(View.VISIBLE);
		relativePro.setVisibility(View.VISIBLE);
		// Removing the listener means the head image can open the picker only in edit mode.
		ivHead.setOnClickListener(null);
		linear.setVisibility(View.INVISIBLE);
		tvDalveRixID.setVisibility(View.VISIBLE);
		tvHead.setVisibility(View.GONE);
	}

	private class OnHeadImageClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (dialog == null) {
				initDialog();
			} else if (!dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	/**
	 * True only when the name edit field holds at least one character.
	 */
	public boolean checkUserName() {
		if (etName != null) {
			String name = etName.getText().toString();
			if (!TextUtils.isEmpty(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates the displayed name, signature and progress right away, before the server replies. It
	 * then sends PutPersonalInfo and, unless the signature is the default text, PublishSignature;
	 * each reply is routed to onModifyPersonalInfo.
	 */
	public void motifyUserInfo(Bitmap bitmap) {
		int progress = 0;
		String myNumber = SettingSharedPreference.getSharedPreferenceUtils().getData(context, "USER_PHONE", "");
		final PersonalInfo info = new PersonalInfo();
		try {
			final String name = etName.getText().toString();
			final String signature = etSignature.getText().toString();
			info.setNickName(name);
			final Signature sig = new Signature();
			sig.setMessage(signature);
			info.setSignature(sig);

			// The given bitmap is sent as the head image, but progress counts the image only
			// through isSetHeadImage.
			info.setHeadImage(UIUtils.bitmap2Byte(bitmap));
			info.setAllowOffLineRequest(true);
			// Both the email and the phone number fields are filled with the stored phone value.
			info.setEmail(myNumber);
			info.setPhoneNumber(myNumber);
			tvName.setText(name);
			tvSignature.setText(signature);
			if (!TextUtils.isEmpty(name))
				progress += 1;
			if (TextUtils.isEmpty(signature)) {
				tvSignature.setText(context.getString(R.string.sign_default));
			} else {
				if(!context.getString(R.string.sign_default).equals(signature)){
					progress++;
				}
			}
			if (isSetHeadImage) {
				progress++;
			}
			setProgressPercent(progress);
			String deviceID = SettingSharedPreference.getSharedPreferenceUtils().getData(getContext(),
					SplashAcitivity.REG_ID, Constants.DEVICE_ID_DEF);
			RPCService.instance().getDalveRixRPCAfterCheck().PutPersonalInfo(info, deviceID, new PutPersonalInfoListener() {

				@Override
				public void OnPutPersonalInfoComplete(ResultCode res, String errorDescription) {
					Debug.i(TAG, " OnPutPersonalInfoComplete  RPCStatus=" + res.toString() + " errorDescription=" + errorDescription
							+ " headImageLength=" + (info.getHeadImage() == null ? null : info.getHeadImage().length));
					UIUtils.checkAccountState(res, getContext());
					onModifyPersonalInfo(1, ResultCode.Succeed.equals(res));
				}

			});
			// 个性签名，如果现在是默认签名则不提交到服务器
			if (!signature.equals(context.getString(R.string.sign_default))) {
				sig.setDateTime(UIUtils.formatCurrentDate());
				RPCService.instance().getDalveRixRPCAfterCheck()
						.PublishSignature(myNumber, deviceID, sig, new PublishSignatureListener() {

							@Override
							public void OnPublishSignatureComplete(ResultCode res, String errorDescription) {
								Debug.i(TAG, " OnPublishSignatureComplete  RPCStatus=" + res.toString() + " errorDescription="
										+ errorDescription + " signature=" + signature);
								UIUtils.checkAccountState(res, getContext());
								onModifyPersonalInfo(0, ResultCode.Succeed.equals(res));
							}

						});
			} else {
				// With no signature to publish, the signature half of the join is marked done and
				// successful right away, so the broadcast waits only on PutPersonalInfo.
				onModifyPersonalInfo(0, true);
			}
			waitDialog = DialogUtil.showLoadingDialog(context);
			waitDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while building or sending the request shows the failure toast; in that
			// case no wait dialog is shown.
			UIUtils.showToast(context, getResources().getString(R.string.modify_f));
		}
	}
	/*
	 * type 0 为PublishSignature返回值 type 1为PutPersonalInfo返回值
	 */
	private synchronized void onModifyPersonalInfo(int type, boolean isSuccess) {
		// Synchronized so that the two RPC replies update the flags and res one at a time. Either
		// order of arrival gives the same single broadcast.
		if (type == 0) {
			signatureOverFlag = true;
			if (!isSuccess)// 存在个性签名或其他失败则失败
				res = 1;
		}
		if (1 == type) {
			otherOverFlag = true;
			if (!isSuccess) {
				res = 1;
			}
		}
		// Sends one broadcast only after both results are in, with RPC_RES 0 for success or 1 if
		// either call failed. It then resets the flags and res for the next edit.
		if (signatureOverFlag && otherOverFlag) {// 都准备好就发送广播
			Intent intent = new Intent("net.dalverix.rpc.broadcast");
			Bundle bundle = new Bundle();
			bundle.putInt("RPC_TYPE", 53);
			bundle.putInt("RPC_RES", res);
			intent.putExtra("MORE_USERMSG_BUNDLE", bundle);
			context.sendBroadcast(intent);
			otherOverFlag = false;
			signatureOverFlag = false;
			res = 0;
		}
	}

	public void recycleBitmap() {
		if (bitmap != null)
			bitmap.recycle();
	}

	/**
	 * Wires all three dialog buttons to one listener, which tells them apart by identity.
	 */
	private void initDialog() {
		dialog = DialogUtil.initPopDialog(context, R.layout.view_dialog_head);
		btnPhoto = (Button) dialog.findViewById(R.id.btn_photo);
		btnPicture = (Button) dialog.findViewById(R.id.btn_picture);
		btnHeadCancle = (Button) dialog.findViewById(R.id.btn_image_cancle);
		OnDialogBtnClickListener dialogBtnListener = new OnDialogBtnClickListener();
		btnHeadCancle.setOnClickListener(dialogBtnListener);
		btnPicture.setOnClickListener(dialogBtnListener);
		btnPhoto.setOnClickListener(dialogBtnListener);
		dialog.show();
	}

	public void setHeadBitmap(Bitmap bitmap) {
		ivHead.setImageBitmap(bitmap);
	}

	public void hideDialog() {
		if (dialog != null)
			dialog.dismiss();
	}

	private class OnDialogBtnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == btnPhoto) {
				// onPhotoListener and onPictureViewListener must be set through their setters
				// before the dialog buttons are used, because both are called without a check.
				onPhotoListener.onPhoto();
			} else if (v == btnPicture) {
				onPictureViewListener.onPictureView();
			} else if (v == btnHeadCancle) {
				hideDialog();
			}
		}
	}

	public void setOnBtnEditClickListener(OnBtnEditClickListener onBtnEditClickListener) {
		this.onBtnEditClickListener = onBtnEditClickListener;
	}

	public void setOnPhotoListener(OnPhotoListener onPhotoListener) {
		this.onPhotoListener = onPhotoListener;
	}

	public void setOnPictureViewListener(OnPictureViewListener onPictureViewListener) {
		this.onPictureViewListener = onPictureViewListener;
	}

	public interface OnBtnEditClickListener {
		void onBtnEditClick();
	}

	public interface OnPhotoListener {
		void onPhoto();
	}

	public interface OnPictureViewListener {
		void onPictureView();
	}
}
