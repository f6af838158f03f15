/*
 * Builds one view per UserPhone, showing its type and number, for ExpandAdapter through
 * getView(Context, int).
 */
package net.dalverix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.dalverix.R;
import net.dalverix.bean.UserPhone;

public class UserPhoneAdapter extends ExpandAdapter<UserPhone> {
	private List<UserPhone> list;

	public UserPhoneAdapter(Activity activity, List<UserPhone> list, int resouce) {
		super(activity, list, resouce);
		// The same list is also given to the superclass, and getView reads entries from it by
		// position.
		this.list = list;
	}

	class Holder {
		TextView phoneType;
		TextView phoneNumber;

	}

	private Holder initView(View convertView) {
		Holder hodler = new Holder();
		hodler.phoneType = (TextView) convertView.findViewById(R.id.tv_phonetype);
		hodler.phoneNumber = (TextView) convertView.findViewById(R.id.tv_phonenumber);
		return hodler;
	}
	@Override
	public View getView(Context context, int position) {
		// Each call inflates a new view with no recycling. A null entry leaves both TextViews with
		// whatever the layout gives them.
		View convertView = LayoutInflater.from(context).inflate(R.layout.item_userphone, null);
		Holder hodler = initView(convertView);
		UserPhone userPhone = list.get(position);
		if(userPhone !=null){
			String number = userPhone.phoneNumber;
			String type = userPhone.type;
			hodler.phoneType.setText(type);
			hodler.phoneNumber.setText(number);
		}
		return convertView;
	}
}
