/*
 * Rebuilds all rows from an ExpandAdapter whenever the adapter, the divider setting or the minimum
 * row height changes, so these setters work in any order. Each row is tagged with its position, so
 * the shared listener, which gets only the View, can tell which item was clicked.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import net.dalverix.adapter.ExpandAdapter;
import net.dalverix.listener.OnExpandListClickListener;
import net.dalverix.util.UIUtils;

/**
 * Non-scrolling list for use inside a scrolling page: a vertical LinearLayout holding one row per
 * adapter item, optionally with dividers. Each row's tag is its Integer position, and a click on
 * a row is passed to the OnExpandListClickListener.
 */
public class ExpandListView extends LinearLayout {

	private ExpandAdapter<?> adapter;
	private OnExpandListClickListener listener;
	private boolean divideShow = true;
	private int itemHeight;

	public ExpandListView(Context context) {
		this(context, null);
	}

	public ExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(ExpandAdapter<?> adapter) {
		this.adapter = adapter;
		fillRows();
	}

	public void setOnExpandListClickListener(OnExpandListClickListener listener) {
		this.listener = listener;
	}

	public void setDivideShow(boolean show) {
		// Rebuilds only on a real change; setting the current value again keeps the existing row
		// views.
		if (divideShow != show) {
			divideShow = show;
			fillRows();
		}
	}

	/** Minimum row height in dp. */
	public void setItemHeight(int height) {
		itemHeight = height;
		fillRows();
	}

	private void fillRows() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			if (i > 0 && divideShow) {
				View divider = new View(getContext());
				divider.setBackgroundColor(Color.LTGRAY);
				addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
			}
			View row = adapter.getView(getContext(), i);
			// The listener recovers the position from this boxed Integer tag, for example
			// (Integer) v.getTag(). Overwriting row tags elsewhere would break that lookup.
			row.setTag(Integer.valueOf(i));
			// Zero, the default, or a negative height leaves each row at its own minimum height.
			if (itemHeight > 0) {
				row.setMinimumHeight(UIUtils.dip2px(getContext(), itemHeight));
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(v);
					}
				}
			});
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
