/*
 * Edits the dialled number, which is stored as the view's own text, and sends every edit through
 * changeNumber so the shown text and the listener stay in step.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the number being dialled. Every change made through its methods (add, convert, back,
 * clear) is reported to the SearchContactListener, with isCancel true when the number becomes
 * empty. setNumber only shows a number.
 */
public class NumberTextView extends TextView {

	public interface SearchContactListener {
		void serachContactListener(String number, boolean isCancel);
	}

	/**
	 * No limit until setMaxLength is called.
	 */
	private int maxLength = Integer.MAX_VALUE;
	private SearchContactListener searchContactListener;

	public NumberTextView(Context context) {
		super(context);
	}

	public NumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getNumber() {
		return getText().toString();
	}

	public void setNumber(String number) {
		setText(number == null ? "" : number);
	}

	/** Appends a key, up to the maximum length. */
	public void addNumber(String key) {
		String number = getNumber();
		// The whole key must fit or nothing is added. With maxLength 3, "12" plus "34" is rejected
		// even though "3" alone would fit. A null key is ignored.
		if (key == null || number.length() + key.length() > maxLength) {
			return;
		}
		changeNumber(number + key);
	}

	/**
	 * Turns the "0" just added by a held 0 key into the given text ("+"); appends it when the
	 * number does not end with "0".
	 */
	public void covertNumber(String key) {
		String number = getNumber();
		// Example: "120" with "+" becomes "12+". This replacement does not check maxLength, and
		// "12" with "+" appends to "12+".
		if (number.endsWith("0")) {
			changeNumber(number.substring(0, number.length() - 1) + key);
		} else {
			addNumber(key);
		}
	}

	/** Deletes the last character. */
	public void backNumber() {
		String number = getNumber();
		// On an empty number nothing changes and the listener is not called.
		if (number.length() > 0) {
			changeNumber(number.substring(0, number.length() - 1));
		}
	}

	public void clearNumber() {
		if (getNumber().length() > 0) {
			changeNumber("");
		}
	}

	public void setOnSearchContactListener(SearchContactListener listener) {
		this.searchContactListener = listener;
	}

	private void changeNumber(String number) {
		setText(number);
		if (searchContactListener != null) {
			// isCancel is true only when the number becomes empty. For example, backNumber on "5"
			// reports ("", true).
			searchContactListener.serachContactListener(number, number.length() == 0);
		}
	}
}
