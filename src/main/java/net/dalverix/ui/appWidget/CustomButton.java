/*
 * Builds, in code, a vertical icon-over-label button from the layout's src and text attributes,
 * and hides the icon when none is given. Its own click listener forwards clicks to the
 * ClickListener only while the button is not unable. Callers switch the background between the
 * stored normal drawable and the press colour with setPressState and setNormalState.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dalverix.util.UIUtils;

/**
 * Call-screen button: an optional icon (android:src) above a label (android:text). It has a
 * normal and a pressed (switched on) look, and can be made unable, which dims it and ignores
 * clicks. The layout's android:background, if any, is the normal look.
 */
public class CustomButton extends LinearLayout {

	/**
	 * The constructor reads index 0 as the icon and index 1 as the label in this array's order, so
	 * reordering it swaps them.
	 */
	private static final int[] ATTRS = { android.R.attr.src, android.R.attr.text };
	private static final int PRESS_COLOR = 0xFF1E88E5;
	private static final int NORMAL_COLOR = Color.DKGRAY;
	private static final int ICON_SIZE_DP = 36;

	public interface ClickListener {
		void onclick();
	}

	private ImageView ivIcon;
	private TextView tvLabel;
	private Drawable normalBackground;
	private ClickListener clickListener;
	private boolean unable;

	public CustomButton(Context context) {
		this(context, null);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// The 6 dp default applies only when the layout set no padding on any side. Any nonzero
		// side keeps the layout's padding as given.
		if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0) {
			int padding = UIUtils.dip2px(context, 6);
			setPadding(padding, padding, padding, padding);
		}

		Drawable icon = null;
		CharSequence label = null;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
			icon = a.getDrawable(0);
			label = a.getText(1);
			a.recycle();
		}
		ivIcon = new ImageView(context);
		ivIcon.setImageDrawable(icon);
		ivIcon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
		addView(ivIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tvLabel = new TextView(context);
		tvLabel.setText(label);
		tvLabel.setTextColor(Color.WHITE);
		tvLabel.setGravity(Gravity.CENTER);
		addView(tvLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Captured once here, so setNormalState always restores the layout's background, or dark
		// grey if there was none. Backgrounds set later by other code are not remembered.
		normalBackground = getBackground();
		if (normalBackground == null) {
			normalBackground = new ColorDrawable(NORMAL_COLOR);
		}
		setBackgroundDrawable(normalBackground);
		setClickable(true);
		// Calling setOnClickListener from outside would replace this listener and bypass both the
		// unable check and the ClickListener. Callers use setClickListener instead.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!unable && clickListener != null) {
					clickListener.onclick();
				}
			}
		});
	}

	public void setClickListener(ClickListener listener) {
		this.clickListener = listener;
	}

	/** Switched-on look (mute, hold, speaker or key pad on). */
	public void setPressState() {
		setBackgroundDrawable(new ColorDrawable(PRESS_COLOR));
	}

	public void setNormalState() {
		setBackgroundDrawable(normalBackground);
	}

	/** true dims the button and ignores its clicks; false enables it again. */
	public void setUnable(boolean unable) {
		this.unable = unable;
		// Only the alpha changes: unable true draws at 0.4, false at full 1.0. The background
		// state is kept.
		setAlpha(unable ? 0.4f : 1f);
	}

	/** Gives the icon a fixed square size, so it keeps its size when the button's width changes. */
	public void setImageWAH() {
		int size = UIUtils.dip2px(getContext(), ICON_SIZE_DP);
		// The cast holds because the constructor added the icon with LinearLayout.LayoutParams.
		LayoutParams params = (LayoutParams) ivIcon.getLayoutParams();
		params.width = size;
		params.height = size;
		ivIcon.setLayoutParams(params);
		ivIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
}
