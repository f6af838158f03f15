/*
 * Shows one row per conversation, reusing row views through a Holder kept as each view's tag.
 * initDate binds a row and looks up a contact name for the number that convertPrefix forms with
 * the stored area code. Unknown numbers are marked as strangers whose head starts new-contact
 * creation, while known ones get a head picture. Calls show as a missed-call or call text, and
 * unread rows get a marker and background. Delete mode swaps the date for a checkbox, and checked
 * conversations collect in deleChatMsgs. setDeleteState clears that selection, and
 * deleteChoiceItems deletes the chats through MsgChatManager and then refreshes ChatMsgFragment.
 */
package net.dalverix.adapter;

import android.content.ContentResolver;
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
import net.dalverix.bean.ChatMessage;
import net.dalverix.db.MsgChatManager;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.ui.ChatMsgFragment;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.UIUtils;

public class ChatAdapter extends CustomAdapter<ChatMessage> {
	private final String TAG = ChatAdapter.class.getSimpleName();
	private Context context;
	private List<ChatMessage> list;
	private ListView listView;
	private boolean isDeleteState = false;
	/**
	 * Selected conversations; emptied by every setDeleteState call and after deleteChoiceItems.
	 */
	private ArrayList<ChatMessage> deleChatMsgs = new ArrayList<ChatMessage>();
	private ChatMsgFragment chatMsgFragment;

	public ChatAdapter(Context context, List<ChatMessage> list,
			ChatMsgFragment chatMsgFragment, ListView listView) {
		super(list);
		this.context = context;
		this.list = list;
		this.listView = listView;
		this.chatMsgFragment = chatMsgFragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		Holder holder = null;
		// Child views are looked up once per inflated row; a recycled row reuses the Holder that
		// init stored as its tag.
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_msg, null);
			holder = init(view);
		} else {
			view = convertView;
			holder = (Holder) view.getTag();
		}

		ChatMessage bean = list.get(position);
		Debug.e(TAG, "   position=" + position + " list size=" + list.size());
		initDate(holder, bean);
		return view;
	}

	/**
	 * Rows are recycled, so each branch sets every property the other one changes: stranger
	 * markers, click listener, head tag and picture.
	 */
	private void initDate(final Holder holder, final ChatMessage msg) {

		// The area code comes from settings, defaulting to Constants.COUNTRY_CODE, and
		// convertPrefix uses it to form the number the contact lookup is done with.
		String area = SettingSharedPreference.getSharedPreferenceUtils()
				.getData(context, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		final String number = msg.number;
		String num = ContactsUtil.convertPrefix(number, area);
		String name = ContactsUtil.getContactNameByNum(context, num);
		if (TextUtils.isEmpty(name)) {
			name = msg.number;
			holder.ivIsStranger.setVisibility(View.VISIBLE);
			holder.tvAddInfo.setVisibility(View.VISIBLE);
			holder.ivHead.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					ContactsUtil.generateNewContact(context, number);
					
				}
			});
			holder.ivHead.setImageResource(R.drawable.ic_def_pic);
			// A null tag makes the check in any late callback from this view's earlier known
			// contact fail, since imgUrl.equals(null) is false.
			holder.ivHead.setTag(null);
		} else {
			holder.ivIsStranger.setVisibility(View.GONE);
			holder.tvAddInfo.setVisibility(View.GONE);
			final String imgUrl = UIUtils.convertImgUrl(msg.number);
			// The tag names the picture this row shows now; a late one for an earlier bind is dropped.
			holder.ivHead.setTag(imgUrl);
			Drawable head = BitmapUtil.getInstance().loadHeadBitmap(imgUrl,
					new BitmapUtil.OnLoadBitmapListener() {
						@Override
						public void onLoadBitmap(String url, Drawable drawable) {
							Debug.i(TAG, "\tresent item head photo drawable:" + drawable);
							if (!imgUrl.equals(holder.ivHead.getTag())) {
								return;
							}
							if (drawable != null) {
								holder.ivHead.setImageDrawable(drawable);
							} else {
								holder.ivHead.setImageResource(R.drawable.ic_def_pic);
							}
						}
					}, 0);
			if (head != null) {
				holder.ivHead.setImageDrawable(head);
			} else {
				holder.ivHead.setImageResource(R.drawable.ic_def_pic);
			}
			// Removes a stranger's click handler that a recycled view may still carry.
			holder.ivHead.setOnClickListener(null);
		}

		holder.tvName.setText(name);

		String lastMsg = msg.lastMsg;

		// For audio or video calls, lastMsg "0" shows the missed-call text; any other value shows
		// the call text followed by the name.
		if (msg.type == Constants.MSG_TYPE.CALL_AUDIO.ordinal()
				|| msg.type == Constants.MSG_TYPE.CALL_VIDEO.ordinal()) {

			if ("0".equals(msg.lastMsg)) {// 未接来电
				lastMsg = context.getResources().getString(R.string.call_missed);
			} else {
				lastMsg = context.getResources().getString(
						R.string.call_msg)
						+ name;
			}
		}
		// Only isreaded 0 counts as unread; any other value is shown as read.
		if (msg.isreaded == 0) {
			holder.ivIsreaded.setVisibility(View.VISIBLE);
			holder.rlChat.setBackgroundResource(R.drawable.selector_unreaded_item);
		} else {
			holder.ivIsreaded.setVisibility(View.GONE);
			holder.rlChat.setBackgroundResource(R.drawable.abs__item_background_holo_light);
		}
		holder.tvLastMsg.setText(lastMsg);

		String[] dateArr = UIUtils.divideTime(msg.date);

		// The first part of divideTime's result goes to dateToWeek; when that returns "0", the
		// second part is shown.
		String date = UIUtils.dateToWeek(context, dateArr[0]);
		if ("0".equals(date)) {
			holder.tvDate.setText(dateArr[1]);
		} else {
			holder.tvDate.setText(date);
		}

		if (isDeleteState) {

			// Checked against visibility so the date is hidden only when the box first appears on
			// this view.
			if (holder.deleteBox.getVisibility() != View.VISIBLE) {
				holder.deleteBox.setVisibility(View.VISIBLE);
				holder.tvDate.setVisibility(View.INVISIBLE);
			}

			// The listener is replaced before setChecked, which runs it when the state changes; on
			// a recycled view the old listener would otherwise add or remove the message this view
			// showed before. The contains check prevents duplicates.
			holder.deleteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Debug.i(TAG, "onCheckedChange isChecked:" + isChecked
							+ " peer:" + msg.searchSection);
					if (isChecked) {
						if (deleChatMsgs != null && !deleChatMsgs.contains(msg)) {
							deleChatMsgs.add(msg);
						}
					} else {
						if (deleChatMsgs != null) {
							deleChatMsgs.remove(msg);
						}
					}
					
					holder.deleteBox.setTag(Boolean.valueOf(isChecked));
				}
			});
			if (deleChatMsgs.contains(msg)) {
				holder.deleteBox.setChecked(true);
			} else {
				holder.deleteBox.setChecked(false);
			}
		} else if (holder.deleteBox.getVisibility() == View.VISIBLE) {

			holder.deleteBox.setVisibility(View.INVISIBLE);
			// The delete-mode listener is still attached, so this uncheck removes the earlier
			// message from deleChatMsgs, which setDeleteState has already emptied.
			holder.deleteBox.setChecked(false);
			holder.tvDate.setVisibility(View.VISIBLE);
		}
	}

	public boolean isDelete() {
		return isDeleteState;
	}

	public void setDeleteState(boolean isDelete) {
		// The selection is dropped on every switch, entering or leaving delete mode, before the
		// rows are redrawn.
		if (deleChatMsgs != null && !deleChatMsgs.isEmpty()) {
			deleChatMsgs.clear();
		}
		this.isDeleteState = isDelete;
		notifyDataSetChanged();
	}

	public boolean isDeleteEmpty() {
		// True only when the list exists and is empty.
		if (deleChatMsgs != null && deleChatMsgs.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public void deleteChoiceItems() {
		MsgChatManager msgChatMann = MsgChatManager.getInstance();
		ContentResolver resolver = context.getContentResolver();
		// For each selected conversation: delete the stored chats for its number. This runs on a
		// worker thread, so the list is reloaded on the UI thread by the fragment's observer of the
		// deletes, never changed here. The fragment is refreshed once at the end.
		for (ChatMessage msg : deleChatMsgs) {
			msgChatMann.deleteChatByNumber(resolver, msg.number);
		}
		// The selection is emptied before refreshAdapter is called.
		deleChatMsgs.clear();
		chatMsgFragment.refreshAdapter();
	}

	class Holder {
		TextView tvName;
		TextView tvLastMsg;
		TextView tvDate;
		CheckBox deleteBox;
		ImageView ivHead;
		ImageView ivIsreaded;
		LinearLayout rlChat;
		ImageView ivIsStranger;
		TextView tvAddInfo;
	}

	private Holder init(View view) {
		Holder holder = new Holder();
		holder.tvName = (TextView) view.findViewById(R.id.tv_name);
		holder.tvLastMsg = (TextView) view.findViewById(R.id.tv_lastmsg);
		holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
		holder.deleteBox = (CheckBox) view.findViewById(R.id.cb_delete);
		holder.ivHead = (ImageView) view.findViewById(R.id.iv_head);
		holder.ivIsreaded = (ImageView) view.findViewById(R.id.iv_isreaded);
		holder.rlChat = (LinearLayout) view.findViewById(R.id.rl_chat);
		holder.ivIsStranger = (ImageView) view.findViewById(R.id.iv_isstranger);
		holder.tvAddInfo = (TextView) view.findViewById(R.id.tv_add_info);
		view.setTag(holder);
		return holder;
	}
}
