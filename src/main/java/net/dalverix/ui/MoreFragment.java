/*
 * Shows the own profile in a UserMessageView and drives its edit mode. The edit button shows save
 * and cancel. A camera or gallery pick comes back through onActivityResult as a cropped picture in
 * a temp file. Save checks the name and hands the upload to the view. The outcome arrives as a
 * broadcast to UserMsgReceiver, which also takes the profile fetched at start, stores name,
 * signature and head picture, and shows it. A picked head waits in newHead and is written to the
 * head file only after a successful save; cancel or any save result drops it.
 */
package net.dalverix.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.dalverix.R;
import net.dalverix.bean.MoreUserMsg;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.ui.activity.AboutActivity;
import net.dalverix.ui.activity.SetDalveRixActivity;
import net.dalverix.ui.appWidget.UserMessageView;
import net.dalverix.util.Debug;
import net.dalverix.util.UIUtils;

/**
 * The more tab: the own profile (shown, edited and saved through UserMessageView), and the rows
 * that open the settings and about screens.
 */
public class MoreFragment extends SherlockFragment {

	private final String TAG = MoreFragment.class.getSimpleName();
	/** The head picture UserMessageView shows, relative to the SD card. */
	private final String HEAD_FILE = "/DalveRix/headImage/imageHead.png";
	private final String HEAD_TEMP = "/DalveRix/headImage/imageHead_tmp.jpg";
	/**
	 * Request codes for onActivityResult. A camera photo goes on to a CROP_PHOTO request, while a
	 * gallery pick is cropped within the same request.
	 */
	private final int TAKE_PHOTO = 1001;
	private final int CHOICE_PICTURE = 1002;
	private final int CROP_PHOTO = 1003;
	private UserMessageView userMessageView;
	private View btnSave;
	private View btnCancel;
	/**
	 * True from the edit click until cancel or a save result; isModifyShow exposes it.
	 */
	private boolean isModify = false;
	/** A head picture chosen in this edit, written to HEAD_FILE once the save succeeds. */
	private Bitmap newHead;
	/**
	 * Temp file of the last pick; onActivityResult ignores results while it is null.
	 */
	private File tempFile;
	private BroadcastReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		init(view);
		return view;
	}

	private void init(View view) {
		userMessageView = (UserMessageView) view.findViewById(R.id.user_message_view);
		btnSave = view.findViewById(R.id.btn_save);
		btnCancel = view.findViewById(R.id.btn_cancel);

		userMessageView.setOnBtnEditClickListener(new UserMessageView.OnBtnEditClickListener() {
			@Override
			public void onBtnEditClick() {
				isModify = true;
				btnSave.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
			}
		});
		userMessageView.setOnPhotoListener(new UserMessageView.OnPhotoListener() {
			@Override
			public void onPhoto() {
				File file = getTempFile();
				if (file != null) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full picture to the temp file; the crop is a second
					// step.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intent, TAKE_PHOTO);
				}
			}
		});
		userMessageView.setOnPictureViewListener(new UserMessageView.OnPictureViewListener() {
			@Override
			public void onPictureView() {
				File file = getTempFile();
				if (file != null) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					// The picker is asked to crop a square and write it to the temp file, so
					// CHOICE_PICTURE needs no crop step of its own.
					putCropExtras(intent, file);
					startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), CHOICE_PICTURE);
				}
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!userMessageView.checkUserName()) {
					UIUtils.showToast(getActivity(), getString(R.string.more_name_empty));
					return;
				}
				UIUtils.hideSoftInput(getActivity());
				// Without a new picture the stored head is sent again, so a name-only edit keeps
				// the head; readHead gives null when no head file can be read.
				userMessageView.motifyUserInfo(newHead != null ? newHead : readHead());
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeModify();
			}
		});
		view.findViewById(R.id.tv_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SetDalveRixActivity.class));
			}
		});
		view.findViewById(R.id.tv_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AboutActivity.class));
			}
		});

		receiver = new UserMsgReceiver();
		// Only senders holding the app's own signature permission reach it, not other apps.
		getActivity().registerReceiver(receiver, new IntentFilter("net.dalverix.rpc.broadcast"), "net.dalverix.permission.RPC_BROADCAST", null);
	}

	public boolean isModifyShow() {
		return isModify;
	}

	/**
	 * Leaves the editor without saving: the view shows the stored profile again.
	 */
	public void closeModify() {
		UIUtils.hideSoftInput(getActivity());
		endModify();
		userMessageView.hideDialog();
		// modify(false) makes the view show the stored profile again; a save result calls
		// modify(success) instead.
		userMessageView.modify(false);
	}

	private void endModify() {
		isModify = false;
		newHead = null;
		btnSave.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		userMessageView.showMessageLayout();
	}

	/**
	 * Gives null, and shows a toast, when there is no SD card path; otherwise the folder is
	 * created if it is missing.
	 */
	private File getTempFile() {
		File sdDir = UIUtils.getSDPath();
		if (sdDir == null) {
			UIUtils.showToast(getActivity(), getString(R.string.nosdcard));
			return null;
		}
		tempFile = new File(sdDir, HEAD_TEMP);
		tempFile.getParentFile().mkdirs();
		return tempFile;
	}

	private void putCropExtras(Intent intent, File output) {
		// Extras read by crop activities: a 1:1 crop scaled to 300 by 300 and written as JPEG to
		// the output file rather than returned in the result intent.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", false);
		intent.putExtra("output", Uri.fromFile(output));
		intent.putExtra("outputFormat", "JPEG");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Debug.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		// A cancelled result, or one that arrives with no temp file, changes nothing.
		if (resultCode != Activity.RESULT_OK || tempFile == null) {
			return;
		}
		if (requestCode == TAKE_PHOTO) {
			// The camera result goes to the crop action, which reads and writes the same temp
			// file.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(tempFile), "image/*");
			putCropExtras(intent, tempFile);
			startActivityForResult(intent, CROP_PHOTO);
		} else if (requestCode == CHOICE_PICTURE || requestCode == CROP_PHOTO) {
			// The temp file is read first. If the picker wrote nothing there, the content URI in
			// the result is decoded instead.
			Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
			if (bitmap == null && data != null && data.getData() != null) {
				try {
					InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bitmap != null) {
				newHead = bitmap;
				// The picture only changes what the view shows; it is stored after a successful
				// save.
				userMessageView.setHeadBitmap(bitmap);
			}
			userMessageView.hideDialog();
		}
	}

	private Bitmap readHead() {
		File sdDir = UIUtils.getSDPath();
		// Null when there is no SD card, or when the file is missing or cannot be decoded.
		return sdDir == null ? null : BitmapFactory.decodeFile(new File(sdDir, HEAD_FILE).getPath());
	}

	private void saveHead(byte[] data) {
		File sdDir = UIUtils.getSDPath();
		// Null or empty data leaves any existing head file untouched.
		if (sdDir == null || data == null || data.length == 0) {
			return;
		}
		File file = new File(sdDir, HEAD_FILE);
		file.getParentFile().mkdirs();
		try {
			// Overwrites the head file with the given bytes.
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The own profile fetched by DalveRixActivity (MORE_USERMSG), and the end of a save
	 * (RPC_TYPE 53, RPC_RES 0 on success) sent by UserMessageView.
	 */
	private class UserMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getBundleExtra("MORE_USERMSG_BUNDLE");
			// Broadcasts without this bundle are ignored.
			if (bundle == null) {
				return;
			}
			if (bundle.containsKey("MORE_USERMSG")) {
				MoreUserMsg msg = (MoreUserMsg) bundle.getSerializable("MORE_USERMSG");
				if (msg == null) {
					return;
				}
				// Stored as a save would, so the profile is not fetched again on the next start.
				SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
				if (!TextUtils.isEmpty(msg.username)) {
					sp.saveData(context, "USER_NAME", msg.username);
				}
				// A signature equal to the default text is not stored, so the placeholder is never
				// saved as the user's own.
				if (!TextUtils.isEmpty(msg.signature) && !context.getString(R.string.sign_default).equals(msg.signature)) {
					sp.saveData(context, "USER_SINGTURE", msg.signature);
				}
				saveHead(msg.imageData);
				userMessageView.show(msg);
			} else if (bundle.getInt("RPC_TYPE") == 53) {
				// getInt gives 0 for a missing key, so a bundle without RPC_RES counts as success.
				boolean success = bundle.getInt("RPC_RES") == 0;
				Debug.i(TAG, "modify personal info success=" + success);
				if (success && newHead != null) {
					// The picture is turned back into bytes and written only on success, so a
					// failed save keeps the old head file.
					saveHead(UIUtils.bitmap2Byte(newHead));
				}
				userMessageView.modify(success);
				// Every save result ends edit mode, a failed one too.
				endModify();
				UIUtils.showToast(context, context.getString(success ? R.string.modify_s : R.string.modify_f));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			// Matches the registration in init; the receiver holds this fragment's views.
			getActivity().unregisterReceiver(receiver);
		}
		if (userMessageView != null) {
			userMessageView.recycleBitmap();
		}
	}
}
