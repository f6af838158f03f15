/*
 * Static helpers that build the app's dialogs and a message bubble. generateDialog,
 * showLoadingDialog and the AlertDialog.Builder variants show the dialog before returning it.
 * generateLoadingDialog, initPopDialog and showMsPopupTip only configure the object, so the caller
 * must still show it. The TipDialog versions take the app's own confirm and cancel listener types,
 * while the AlertDialog versions take DialogInterface.OnClickListener. Button labels come from the
 * confirm and cancel string resources unless the caller passes its own.
 */
package net.dalverix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.dalverix.R;
import net.dalverix.listener.OnCancelListener;
import net.dalverix.listener.OnConfirmListener;
import net.dalverix.ui.appWidget.TipDialog;

public class DialogUtil {

	/**
	 * 弹出dialog,确定和取消
	 * 
	 * @param context
	 */
	public static Dialog generateDialog(Context context,
			OnConfirmListener confirmListener, OnCancelListener cancelListener) {
		// Labels and listeners are set only after show(), so they are applied to a dialog that is
		// already on screen.
		TipDialog dialog = new TipDialog(context, R.style.shareDialog);
		dialog.show();
		dialog.setCancelBtnName(context.getString(R.string.cancle));
		dialog.setConfirmBtnName(context.getString(R.string.confirm));
		dialog.setCancelListener(cancelListener);
		dialog.setConfirmListener(confirmListener);
		return dialog;
	}

	/**
	 * 弹出dialog,确定和取消
	 * 
	 * @param context
	 */
	public static Dialog generateDialog(Context context,
			OnConfirmListener confirmListener, OnCancelListener cancelListener,
			String content) {
		TipDialog dialog = new TipDialog(context, R.style.shareDialog);
		dialog.show();
		// Identical to the overload above except for the extra content text.
		dialog.setContent(content);
		dialog.setCancelBtnName(context.getString(R.string.cancle));
		dialog.setConfirmBtnName(context.getString(R.string.confirm));
		dialog.setCancelListener(cancelListener);
		dialog.setConfirmListener(confirmListener);
		return dialog;
	}

	/**
	 * loading
	 * 
	 * @param context
	 */
	public static Dialog generateLoadingDialog(Context context) {
		// Returned without being shown; the caller decides when to call show().
		Dialog loadingDialog = new Dialog(context, R.style.shareDialog);
		loadingDialog.setContentView(R.layout.dialog_waiting);
		return loadingDialog;
	}

	public static Dialog showLoadingDialog(Context context) {
		Dialog loadingDialog = new Dialog(context, R.style.myLoadingDialogTheme);
		loadingDialog.setContentView(R.layout.dialog_loading);
		loadingDialog.show();
		return loadingDialog;
	}

	public static Dialog initPopDialog(Context context, int resourceId) {
		Dialog popDialog = new Dialog(context, R.style.headDialog);
		popDialog.setContentView(resourceId);
		Window dialogWindow = popDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM);
		// The cast only works for an Activity context; any other Context throws ClassCastException
		// here.
		WindowManager m = ((Activity) context).getWindowManager();
		Display d = m.getDefaultDisplay();
		// The window spans the full display width and 35% of its height, for example 1920 px tall
		// gives (int)(1920 * 0.35) = 672 px, and it is anchored to the bottom.
		lp.width = d.getWidth();
		lp.height = (int) (d.getHeight() * 0.35);
		dialogWindow.setAttributes(lp);
		return popDialog;
	}


	/**
	 * 显示提示气泡
	 * 
	 * @param context
	 */
	public static PopupWindow showMsPopupTip(Context context, String ms) {
		// Inflated with a null parent, so the popup's WRAP_CONTENT size governs the bubble.
		View convertView = LayoutInflater.from(context).inflate(
				R.layout.item_popms, null);
		PopupWindow popupWindow = new PopupWindow(convertView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView tvMs = (TextView) convertView.findViewById(R.id.tv_msnum);
		tvMs.setText(ms);
		popupWindow
				.setTouchable(true);
		popupWindow.setBackgroundDrawable(null);
		// Not focusable, so the bubble does not take key input from the window under it. It is
		// returned unshown, and the caller must position and display it.
		popupWindow.setFocusable(false);
		return popupWindow;
	}

	/**
	 * 有标题带确定取消的对话框
	 */
	public static Dialog showConfirmDialog(Context context, String titleStr,
			String text, DialogInterface.OnClickListener onclick) {
		// With a null context nothing is shown and null is returned, so callers must check the
		// result.
		Dialog dialog = null;
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setMessage(text)
					.setPositiveButton(context.getString(R.string.confirm),
							onclick)
					.setNegativeButton(context.getString(R.string.cancle), null)
					.setTitle(titleStr).setMessage(text);
			dialog = builder.show();
		}
		return dialog;
	}

	/**
	 * 有标题单按钮的对话框
	 */
	public static Dialog showTipDialog(Context context, String titleStr,
			String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(text)
				.setTitle(titleStr).setMessage(text)
				.setPositiveButton(context.getString(R.string.confirm), null);
		return builder.show();
	}

	/**
	 * 有标题单按钮的对话框
	 */
	public static Dialog showTipDialog(Context context, String titleStr,
			String text, DialogInterface.OnClickListener onclick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(text)
				.setTitle(titleStr).setMessage(text)
				.setPositiveButton(context.getString(R.string.confirm), onclick);
		// The back key and outside touches cannot dismiss it, so onclick runs on the one way out.
		builder.setCancelable(false);
		return builder.show();
	}

	public static Dialog showConfirmAndCancelDialog(Context context,
			String titleStr, String text, DialogInterface.OnClickListener onclick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(titleStr).setMessage(text)
				.setPositiveButton(context.getString(R.string.confirm), onclick)
				.setNegativeButton(context.getString(R.string.cancle), null);

		return builder.show();
	}

	/**
	 * This overload lets the caller set both button labels and handlers, and the dialog stays
	 * cancelable by default.
	 */
	public static Dialog showConfirmAndCancelDialog(Context context,
			String titleStr, String text, String posiStr, String negativeStr,
			DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negativeClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(text)
				.setTitle(titleStr)
				.setPositiveButton(posiStr, positive)
				.setNegativeButton(negativeStr, negativeClick);
		return builder.show();
	}

	public static Dialog showConfirmAndCancelDialog(Context context,
			String titleStr, String text, String posiStr, String negativeStr,
			DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negativeClick,
			boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(text)
				.setTitle(titleStr)
				.setPositiveButton(posiStr, positive)
				.setNegativeButton(negativeStr, negativeClick);
		// Otherwise the same as the overload above, with cancelable deciding whether back and
		// outside touches can dismiss the dialog.
		builder.setCancelable(cancelable);
		return builder.show();

	}

}
