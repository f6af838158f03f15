/*
 * Lists plain action titles in the shared settings row layout, with the row's on/off button hidden
 * so that only the title shows.
 */
package net.dalverix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.dalverix.R;

/**
 * Settings rows that are plain actions (e.g. clear records): the settings row with its title
 * and without the on/off button. The list's item click does the action.
 */
public class ClearRecordAdapter extends BaseAdapter {
	private Context context;
	private String[] titles;

	public ClearRecordAdapter(Context context, String[] titles) {
		this.context = context;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		// titles must not be null; its length is the row count.
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The button is hidden only when a row is first inflated, since recycled rows already
			// have it hidden. Inflating with a null parent drops the root layout params of the row
			// layout.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_setbeechat, null);
			convertView.findViewById(R.id.btn_setbeechat_item).setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.tv_setbeechat_item_title)).setText(titles[position]);
		return convertView;
	}
}
