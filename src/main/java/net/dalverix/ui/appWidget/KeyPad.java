/*
 * Lays out four rows of three equal-width buttons and reports keys through sendKey, which
 * subclasses also use for their own keys. Digits are sent on touch down. The touchedKey field
 * pairs that touch with the click that follows, so a key is not sent twice, while a click with no
 * touch before it still sends once.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import net.dalverix.listener.OnKeyPadClickListener;

/**
 * Phone key pad: 1-9, *, 0, #. A key is sent to the OnKeyPadClickListener as soon as it is
 * pressed (or on a click without a touch); holding 0 then also sends "+".
 */
public class KeyPad extends LinearLayout {

	private static final String[][] KEYS = { { "1", "2", "3" }, { "4", "5", "6" },
			{ "7", "8", "9" }, { "*", "0", "#" } };

	private OnKeyPadClickListener listener;
	/** The key whose press was already sent on touch down, so its click sends nothing more. */
	private View touchedKey;

	public KeyPad(Context context) {
		this(context, null);
	}

	public KeyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		for (String[] row : KEYS) {
			LinearLayout line = addRow();
			for (String key : row) {
				addDigitKey(line, key);
			}
		}
	}

	public void setOnkeyPadClickListener(OnKeyPadClickListener listener) {
		this.listener = listener;
	}

	protected void sendKey(String key) {
		if (listener != null) {
			listener.onkeyPadClick(key);
		}
	}

	/**
	 * Each new row goes below the earlier ones, so a subclass calling this after the super
	 * constructor appends under the "*", "0", "#" row.
	 */
	protected LinearLayout addRow() {
		LinearLayout line = new LinearLayout(getContext());
		line.setOrientation(HORIZONTAL);
		addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return line;
	}

	protected Button addKey(LinearLayout line, String label) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		button.setTextColor(0xFFFFFFFF);
		// Zero width with weight 1 splits the row's width equally among its keys.
		line.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	private void addDigitKey(LinearLayout line, final String key) {
		Button button = addKey(line, key);
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchedKey = v;
					sendKey(key);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					touchedKey = null;
				}
				// Returning false leaves the event to the button, so its pressed look, click and
				// long click still happen.
				return false;
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (touchedKey == v) {
					touchedKey = null;
				} else {
					sendKey(key);
				}
			}
		});
		if ("0".equals(key)) {
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The long click consumes the release, so no click arrives to clear the mark;
					// clearing it here keeps a later touchless click on 0 from being swallowed.
					// The listener gets "0" and then "+".
					touchedKey = null;
					sendKey("+");
					return true;
				}
			});
		}
	}
}
