/*
 * Adapter-like base for rows that are all built at once. It holds the activity, a row layout id
 * and a list that may be null; subclasses build each row view by position.
 */
package net.dalverix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Rows for an ExpandListView, which adds every row at once (no recycling). resource is the row
 * layout of the subclass.
 */
public abstract class ExpandAdapter<T> {
	protected final Activity activity;
	protected final int resource;
	private List<T> list;

	public ExpandAdapter(Activity activity, List<T> list, int resource) {
		this.activity = activity;
		this.list = list;
		this.resource = resource;
	}

	public int getCount() {
		return list == null ? 0 : list.size();
	}

	public T getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds one row view; there is no convert view to reuse, so each call makes a new view.
	 */
	public abstract View getView(Context context, int position);
}
