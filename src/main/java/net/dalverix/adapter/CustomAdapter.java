/*
 * Base list adapter over a list that may be null, with a TextView per item unless a subclass binds
 * its own rows.
 */
package net.dalverix.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list adapter over a list that may be null (then it is empty). Subclasses bind their own rows;
 * the default row is a TextView with the item's text.
 */
public class CustomAdapter<T> extends BaseAdapter {
	private List<T> list;

	public CustomAdapter(List<T> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// getCount is 0 for a null list, so the list view does not ask for items then.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView. The text comes from
		// String.valueOf, so a null item shows as "null".
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
		view.setText(String.valueOf(getItem(position)));
		return view;
	}
}
