/*
 * Shows a guide screen whose continue button leads to registration through one or two dialogs
 * about uploading contacts. Accepting either dialog stores true under the phonebook preference key
 * and opens RegesterActivity. Declining the first dialog shows the second, and declining the
 * second opens RegesterActivity and stores false. The public static instance field is set to the
 * most recently created activity.
 */
package net.dalverix.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import net.dalverix.R;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.util.Debug;
import net.dalverix.util.DialogUtil;

public class GuideActivity extends Activity {
	
	private final String TAG = GuideActivity.class.getSimpleName();

	Button btnContinue;
	/**
	 * Set in each onCreate to the activity just created; nothing in this class clears it.
	 */
	public static GuideActivity instance = null;
	private Dialog dialogAgain;
	private Dialog dialog;
	private SettingSharedPreference share;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		// Must be loaded before any dialog answer, since saveUpLoadContact writes through it.
		share = SettingSharedPreference.getSharedPreferenceUtils();
		instance = this;
		init();
	}

	private void init() {
		btnContinue = (Button) findViewById(R.id.btn_guid_continue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFirstDialog();
				Debug.i(TAG, "进入注册界面");
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Declining here leads to showSecondDialog; accepting goes through OnPositiveClickListener,
	 * which the second dialog shares.
	 */
	private void showFirstDialog() {
		String title = getString(R.string.register_dialog_title);
		String message = getString(R.string.register_dialog_message);
		String positive = getString(R.string.register_dialog_btn_posi);
		String negative = getString(R.string.register_dialog_btn_noti);
		dialog = DialogUtil.showConfirmAndCancelDialog(this, title, message, positive, negative, new OnPositiveClickListener(), new OnNegativeClickListener());
	}
	
	private void showSecondDialog() {
		String message = getString(R.string.register_dialog_again_message);
		String positive = getString(R.string.register_dialog_again_btn_posi);
		String negative = getString(R.string.register_dialog_again_btn_noti);
		// This dialog has no title, and its positive button reuses OnPositiveClickListener, so
		// accepting here has the same effect as accepting the first dialog.
		dialogAgain = DialogUtil.showConfirmAndCancelDialog(this, null, message, positive, negative, new OnPositiveClickListener(), new OnNegativeAgainClickListener());
	}
	
	private void goToLogin() {
		Intent intent = new Intent(this, RegesterActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Stores the answer under "SET_DALVERIX_CALL_PHONEBOOK_KEY".
	 */
	private void saveUpLoadContact(boolean isUpLoad) {
		share.saveData(this, "SET_DALVERIX_CALL_PHONEBOOK_KEY", isUpLoad);
	}

	private class OnPositiveClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			// If saving throws, the stack trace is printed and registration still opens, so a
			// preference failure does not keep the user on this screen.
			try {
				saveUpLoadContact(true);
				goToLogin();
			} catch (Exception e) {
				e.printStackTrace();
				goToLogin();
			}
		}
	}
	
	private class OnNegativeClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			showSecondDialog();
		}
	}
	
	private class OnNegativeAgainClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancels the stored second dialog rather than the one passed in; registration is
			// started before false is stored.
			dialogAgain.cancel();
			goToLogin();
			saveUpLoadContact(false);
		}
	}

}
