/*
 * The constructor builds one equal-width TextView per entry of LABELS and gives each a click
 * handler that holds its index. Every state change ends in refresh, which rewrites all four labels
 * and colours from chosePos and msgCount. The index in LABELS is the value passed to
 * OnChangeListener.changeTab, so LABELS must follow the pager's page order.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dalverix.R;
import net.dalverix.listener.OnChangeListener;
import net.dalverix.util.UIUtils;

/**
 * Bottom tab bar of the main screen with four tabs in pager order: contacts, recent (messages and
 * calls, with the unread count), dial and more. Tapping a tab marks it and asks the listener to
 * change to it; setChosePos only marks a tab.
 */
public class TabView extends LinearLayout {

	/** The recent tab, which shows the unread count. */
	public static final int TAB_RECENT = 1;

	/**
	 * Order here sets each tab's index, and TAB_RECENT must point at the recent label.
	 */
	private static final int[] LABELS = { R.string.widget_tab_contacts, R.string.widget_tab_recent,
			R.string.widget_tab_dial, R.string.widget_tab_more };
	private static final int CHOSEN_COLOR = 0xFF1E88E5;
	private static final int NORMAL_COLOR = 0xFFEEEEEE;

	/**
	 * Same length as LABELS; filled once in the constructor.
	 */
	private final TextView[] tabs = new TextView[LABELS.length];
	private int chosePos = -1;
	private int msgCount;
	private OnChangeListener onChangeListener;

	public TabView(Context context) {
		this(context, null);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int padding = UIUtils.dip2px(context, 12);
		for (int i = 0; i < LABELS.length; i++) {
			TextView tab = new TextView(context);
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setPadding(0, padding, 0, padding);
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the tab first, so the listener already sees the new getChosePos.
					setChosePos(index);
					if (onChangeListener != null) {
						onChangeListener.changeTab(index);
					}
				}
			});
			tabs[i] = tab;
			// Width 0 with weight 1 splits the bar into equal parts.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Sets the first labels; no tab is chosen until setChosePos or a tap.
		refresh();
	}

	/** The chosen tab, or -1 when none is chosen yet. */
	public int getChosePos() {
		return chosePos;
	}

	public void setChosePos(int pos) {
		// An out-of-range position keeps the old choice but still refreshes the labels.
		if (pos >= 0 && pos < tabs.length) {
			chosePos = pos;
		}
		refresh();
	}

	/** Unread count shown on the recent tab; 0 shows none. */
	public void setMsgCount(int count) {
		msgCount = count;
		refresh();
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.onChangeListener = listener;
	}

	private void refresh() {
		for (int i = 0; i < tabs.length; i++) {
			String label = getContext().getString(LABELS[i]);
			// Example: msgCount 3 makes the recent label end in " (3)"; a count of 0 or below
			// shows the plain label.
			if (i == TAB_RECENT && msgCount > 0) {
				label = label + " (" + msgCount + ")";
			}
			tabs[i].setText(label);
			boolean chosen = i == chosePos;
			tabs[i].setBackgroundColor(chosen ? CHOSEN_COLOR : NORMAL_COLOR);
			tabs[i].setTextColor(chosen ? Color.WHITE : Color.DKGRAY);
		}
	}
}
