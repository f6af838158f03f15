/*
 * Adds a fifth row of command keys to the phone key pad. They send the codes "A", "C" and "D"
 * through the same listener as the digits. Labels come from string resources, so only the codes
 * reach the listener.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import net.dalverix.R;

/**
 * Dial key pad: the phone keys of KeyPad plus a row with add contact ("A"), call ("C") and
 * delete ("D"; held, "DELETE" clears the number).
 */
public class DialKeyPad extends KeyPad {

	public DialKeyPad(Context context) {
		this(context, null);
	}

	public DialKeyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout line = addRow();
		addCommandKey(line, R.string.widget_key_add, "A");
		Button call = addCommandKey(line, R.string.widget_key_call, "C");
		call.setTextColor(0xFF81C784);
		Button delete = addCommandKey(line, R.string.widget_key_delete, "D");
		delete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				sendKey("DELETE");
				// Returning true consumes the long press, so releasing the delete key does not
				// also send "D".
				return true;
			}
		});
	}

	private Button addCommandKey(LinearLayout line, int labelId, final String key) {
		Button button = addKey(line, getContext().getString(labelId));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendKey(key);
			}
		});
		return button;
	}
}
