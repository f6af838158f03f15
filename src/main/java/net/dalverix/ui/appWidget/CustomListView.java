/*
 * Fills a vertical LinearLayout with every row of a ListAdapter. It rebuilds all child views on
 * setAdapter and whenever the adapter reports a change or invalidation through the observer. Rows
 * are made fresh on each refill with no view recycling, and each row's click is forwarded with its
 * adapter position.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Non-scrolling list for a settings page: a vertical LinearLayout with one row per adapter item
 * and a divider between rows. It refills when the adapter's data changes, and reports a row
 * click by position.
 */
public class CustomListView extends LinearLayout {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	private ListAdapter adapter;
	private OnItemClickListener listener;
	/**
	 * One shared instance, so setAdapter can unregister it from the old adapter before registering
	 * it with the new one; otherwise the old adapter could still trigger refills.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}

		@Override
		public void onInvalidated() {
			fillRows();
		}
	};

	public CustomListView(Context context) {
		this(context, null);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillRows();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	private void fillRows() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Dividers go only between rows, so n items give n-1 one-pixel lines. Child index
			// therefore differs from position: item 2 is child 4.
			if (i > 0) {
				View divider = new View(getContext());
				divider.setBackgroundColor(Color.LTGRAY);
				addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
			}
			View row = adapter.getView(i, null, this);
			// Copied into a final local so each row's listener reports its own position, not the
			// loop's last value.
			final int position = i;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(position);
					}
				}
			});
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
