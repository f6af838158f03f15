/*
 * Lists settings rows, each pairing a title from nameArr with a button whose background shows on
 * or off from onOrOff at the same index. Rows are recycled through a ViewHolder. Each bind resets
 * the background, the text and a click listener that reports the row's position to the single
 * OnItemBtnClickListener. The arrays are kept as passed, so changes the caller makes to onOrOff
 * show up on the next bind.
 */
package net.dalverix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import net.dalverix.R;

public class SetDalveRixAdapter extends BaseAdapter {
	private Context context;
	private OnItemBtnClickListener onItemBtnClickListener;

	private boolean[] onOrOff ; 
	private String[] nameArr;
	public SetDalveRixAdapter(Context context, String[] nameArr,boolean[] onOrOff) {
		super();
		this.context = context;
		this.nameArr = nameArr;
		this.onOrOff = onOrOff;
	}

	@Override
	public int getCount() {
		// nameArr alone sets the row count, so onOrOff must be at least as long or binding a row
		// throws ArrayIndexOutOfBoundsException.
		return nameArr.length;
	}

	@Override
	public Object getItem(int position) {
		return nameArr[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_setbeechat, null);
			holder.tv = (TextView) convertView
					.findViewById(R.id.tv_setbeechat_item_title);
			holder.btn = (Button) convertView
					.findViewById(R.id.btn_setbeechat_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 设置btn状态
		setBackGroundByBoolean(onOrOff[position], holder.btn);
		// 设置text
		holder.tv.setText(nameArr[position]);
		// 设置点击事件
		final int index = position;
		
		// A fresh listener on each bind replaces the one a recycled row held, so a click reports
		// this row's index and not an earlier one. setOnItemBtnClickListener must be called before
		// any click, because onClick uses the field directly.
		holder.btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onItemBtnClickListener.onItemBtnClick(v, index);
			}
		});
		
		return convertView;
	}


 
	/**
	 * static a ViewHolder
	 */
	static class ViewHolder {
		TextView tv;
		Button btn;
	}

	/**
	 * define a interfase to handle btnOnclick
	 * @param onItemBtnClickListener
	 */
	public void setOnItemBtnClickListener(OnItemBtnClickListener onItemBtnClickListener){
		this.onItemBtnClickListener = onItemBtnClickListener;
	}
	
	public interface OnItemBtnClickListener {
		public void onItemBtnClick(View v, int position);
	}
	/**
	 * 根据传入的boolean 状态设置BtnBackGround
	 * @param isOn
	 * @param view
	 */
	private void setBackGroundByBoolean(boolean isOn, View view){
		if(isOn){
			view.setBackgroundResource(R.drawable.ic_on);
		}else {
			view.setBackgroundResource(R.drawable.ic_off);
		}
	
	}
}
