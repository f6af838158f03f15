/*
 * Shows a spinner with loading text from construction, and lets the page hide it or switch to a
 * failure or empty message. Nothing brings loading back, because a message hides the spinner for
 * good.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.dalverix.R;

/**
 * Status of a page that loads its content: a spinner with "loading" at first, then hidden, or a
 * "load failed" / "no data" message.
 */
public class LoadStatusView extends LinearLayout {

	private ProgressBar pbLoading;
	private TextView tvStatus;

	public LoadStatusView(Context context) {
		this(context, null);
	}

	public LoadStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		pbLoading = new ProgressBar(context);
		addView(pbLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tvStatus = new TextView(context);
		tvStatus.setTextColor(Color.DKGRAY);
		tvStatus.setGravity(Gravity.CENTER);
		addView(tvStatus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The layout's android:visibility is kept; when shown, it shows loading first.
		tvStatus.setText(R.string.widget_loading);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void showLoadingFailStatus() {
		showMessage(R.string.widget_load_failed);
	}

	public void showEmptyStatus() {
		showMessage(R.string.widget_no_data);
	}

	private void showMessage(int resId) {
		// Making the view visible lets a message appear even after hide was called.
		setVisibility(View.VISIBLE);
		pbLoading.setVisibility(View.GONE);
		tvStatus.setText(resId);
	}
}
