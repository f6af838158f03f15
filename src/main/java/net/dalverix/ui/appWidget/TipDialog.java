/*
 * The constructor builds the whole view tree in root, with the text on top and two equal buttons
 * below. onCreate runs on the first show and only installs root as the content view. The setters
 * write straight into these views and fields, and the click handlers read the listener fields at
 * tap time, so the listener set last wins. The buttons dismiss rather than cancel the dialog, so a
 * DialogInterface cancel listener does not fire from them.
 */
package net.dalverix.ui.appWidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dalverix.R;
import net.dalverix.listener.OnConfirmListener;
import net.dalverix.util.UIUtils;

/**
 * Tip dialog with a message and cancel / confirm buttons. Its views exist from construction, so
 * the text, button names and listeners can be set before or after show(). Either button closes
 * the dialog, then tells its listener.
 */
public class TipDialog extends Dialog {

	/**
	 * Built in the constructor and attached only in onCreate.
	 */
	private final LinearLayout root;
	private final TextView tvContent;
	private final Button btnCancel;
	private final Button btnConfirm;
	// Named in full: inside a Dialog the simple name is DialogInterface.OnCancelListener.
	private net.dalverix.listener.OnCancelListener cancelListener;
	private OnConfirmListener confirmListener;

	/**
	 * theme is a style resource handed to Dialog that sets the window's look.
	 */
	public TipDialog(Context context, int theme) {
		super(context, theme);
		int padding = UIUtils.dip2px(context, 16);
		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(padding, padding, padding, padding);

		tvContent = new TextView(context);
		tvContent.setTextColor(Color.BLACK);
		tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvContent.setGravity(Gravity.CENTER);
		root.addView(tvContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setPadding(0, padding, 0, 0);
		btnCancel = new Button(context);
		btnCancel.setText(R.string.widget_cancel);
		btnConfirm = new Button(context);
		btnConfirm.setText(R.string.widget_ok);
		// Width 0 with weight 1 on both buttons gives each half the row.
		buttons.addView(btnCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(btnConfirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal is requested before the listener runs, so the listener acts with this
				// dialog already closing.
				dismiss();
				// With no listener set, the button only closes the dialog.
				if (cancelListener != null) {
					cancelListener.doCancel();
				}
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (confirmListener != null) {
					confirmListener.doConfirm();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android only accepts window features before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(root);
	}

	public void setContent(String content) {
		tvContent.setText(content);
	}

	/**
	 * Replaces the default text taken from R.string.widget_cancel; R.string.widget_ok is the
	 * confirm button's default.
	 */
	public void setCancelBtnName(String name) {
		btnCancel.setText(name);
	}

	public void setConfirmBtnName(String name) {
		btnConfirm.setText(name);
	}

	public void setCancelListener(net.dalverix.listener.OnCancelListener listener) {
		this.cancelListener = listener;
	}

	public void setConfirmListener(OnConfirmListener listener) {
		this.confirmListener = listener;
	}
}

