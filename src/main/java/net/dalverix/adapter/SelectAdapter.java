/*
 * Feeds a ListView of Contact rows, reusing inflated rows through a Hold that keeps their child
 * views. Each bind shows the name and head image. Type 1 contacts also show a signature and
 * picture panel, while other contacts show an invite CheckBox only when invite state is on.
 * Ticking a box adds its contact to inviteContacts and unticking removes it. setInviteState
 * empties that list and redraws every row, so selections never outlive a mode change. The head
 * image arrives later through BitmapUtil and is checked against the row's current tag.
 */
package net.dalverix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalverix.R;
import net.dalverix.bean.Contact;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Debug;

public class SelectAdapter extends CustomAdapter<Contact> {
	private final String TAG = SelectAdapter.class.getSimpleName();
	private Context context;
	private List<Contact> contacts;
	/**
	 * Selected contacts. The list is created once and never replaced here, and it holds each
	 * contact at most once because add checks contains first.
	 */
	private List<Contact> inviteContacts = new ArrayList<Contact>();
	@SuppressWarnings("unused")
	private ListView listView;
	private boolean isInviteState = false;

	public SelectAdapter(
			List<Contact> objects,
			Context context,
			ListView listView) {
		super(objects);
		this.context = context;
		this.contacts = objects;
		this.listView = listView;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Hold hold;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_friend, null);
			hold = init(convertView);
			convertView.setTag(hold);
		} else {
			hold = (Hold) convertView.getTag();
		}

		// contacts is the same list handed to the superclass, so position indexes the data the
		// list view counts.
		final Contact contact = contacts.get(position);
		initData(hold, contact);
		return convertView;
	}

	private void initData(final Hold hold,final  Contact contact) {

		hold.tvName.setText(contact.name);
		if (contact.type == 1) {
			hold.tvSingile.setVisibility(View.VISIBLE);
			hold.lyDalverix.setVisibility(View.VISIBLE);
			hold.tvSingile.setText(contact.signature);
			// INVISIBLE keeps the box's space in the row, unlike the GONE used for other contacts.
			hold.inviteBox.setVisibility(View.INVISIBLE);
			// a recycled row may still carry the listener of another contact
			hold.inviteBox.setOnCheckedChangeListener(null);
			hold.inviteBox.setChecked(false);

		} else {

			hold.lyDalverix.setVisibility(View.GONE);
			hold.tvSingile.setVisibility(View.GONE);
			if(isInviteState){
				hold.inviteBox.setVisibility(View.VISIBLE);
				// The listener is attached before the setChecked below, and that call fires it.
				// Because the checked value mirrors inviteContacts, the callback only re-adds a
				// contact already present or removes one that is absent, so the list stays as it
				// was.
				hold.inviteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Debug.i(TAG, "onCheckedChange");
							if(isChecked){
								if(inviteContacts!=null&&!inviteContacts.contains(contact)){
									inviteContacts.add(contact);
								}
							}else{
								if(inviteContacts!=null){
									inviteContacts.remove(contact);
								}
							}
							
							hold.inviteBox.setTag(isChecked);
						
					}
				});
				if(inviteContacts.contains(contact)){
					hold.inviteBox.setChecked(true);
				}else{
					hold.inviteBox.setChecked(false);
				}
			}else{
				// Out of invite state the box of a recycled row is hidden and let go of its contact.
				hold.inviteBox.setVisibility(View.GONE);
				hold.inviteBox.setOnCheckedChangeListener(null);
				hold.inviteBox.setChecked(false);
			}

		}

		String fileName = contact.headimguri;
		hold.imhead.setTag(fileName);// 将图片的URL当做Tag绑定到ImageView上，防止位置错乱
		// The callback may run after this row has been rebound to another contact, which is why
		// the tag set just above is compared inside it.
		BitmapUtil.getInstance().loadHeadBitmap(fileName,
				new BitmapUtil.OnLoadBitmapListener() {
					@Override
					public void onLoadBitmap(String url, Drawable drawable) {
						// A late picture for a contact this row no longer shows is dropped.
						if (!TextUtils.equals(url, (String) hold.imhead.getTag())) {
							return;
						}
						// A null drawable means no picture was loaded, so the default picture is
						// shown instead.
						if (drawable != null) {
							hold.imhead.setImageDrawable(drawable);
						} else {
							hold.imhead.setImageResource(R.drawable.ic_def_pic);
						}
					}
				}, 1);
		Debug.i(TAG, "getView   ");
	}

	private Hold init(View convertView) {
		Hold hold = new Hold();
		hold.tvName = (TextView) convertView.findViewById(R.id.tv_name);
		hold.tvSingile = (TextView) convertView.findViewById(R.id.tv_signature);
		hold.imhead = (ImageView) convertView.findViewById(R.id.iv_photo);
		hold.lyDalverix = (LinearLayout) convertView.findViewById(R.id.lv_pic);
		hold.inviteBox = (CheckBox) convertView.findViewById(R.id.cb_invite);
		return hold;
	}

	class Hold {
		TextView tvName;
		TextView tvSingile;
		CheckBox inviteBox;
		ImageView imhead;
		LinearLayout lyDalverix;

	}

	/**
	 * 是否是邀请状态
	 * @return
	 */
	public boolean isInviteState() {
		return isInviteState;
	}

	/**
	 * 设置是否是邀请状态
	 * @param isInviteState
	 * 
	 */
	public void setInviteState(boolean isInviteState) {
		
		// Switching mode either way drops every selection before notifyDataSetChanged rebinds the
		// rows, so no box reappears ticked.
		if(this.inviteContacts!=null&&!this.inviteContacts.isEmpty()){
			this.inviteContacts.clear();
		}
		
		this.isInviteState = isInviteState;
		notifyDataSetChanged();
		
		
	}
	
	/**
	 * 是否没有选择邀请人
	 * @return
	 */
	public boolean isInviteEmpty(){
		// inviteContacts is never null here, so this only reports whether nothing is selected.
		if(inviteContacts!=null&&inviteContacts.isEmpty()){
			return true;
		}
		
		return false;
		
		
	}
	
	/**
	 * 获取邀请人到好友
	 * @return
	 */
	public List<Contact> getInviteContacts(){
		// Returns the live list, not a copy, so a later setInviteState call empties what the
		// caller holds.
		return inviteContacts;
		
		
	}

}
