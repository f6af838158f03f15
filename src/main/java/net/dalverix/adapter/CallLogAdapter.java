/*
 * Shows one row per grouped call log and carries out their deletion. getView builds each row
 * afresh with the name or number, a call count, a red name for CALL_UNRECE or CALL_FAILED groups,
 * a type label and the date. Each row also gets either a delete checkbox or an arrow that opens
 * ContactDetailActivity. deleteChoiceItems and clearAllItems remove logs from DalveRixDataBase and
 * then from the in-memory list. getCount, getItem and the list removals lock on
 * CallLogAdapter.class, a lock shared by every instance. Head pictures come from BitmapUtil, and a
 * late one finds its row through the ListView by tag.
 */
package net.dalverix.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalverix.R;
import net.dalverix.bean.CallLog;
import net.dalverix.bean.Contact;
import net.dalverix.bean.LogGroup;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.ui.CallRecord;
import net.dalverix.ui.activity.ContactDetailActivity;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.UIUtils;

/**
 * Adapter for grouped call logs. In delete mode each row shows a checkbox, and checked groups
 * collect in deleLogGroups until deleteChoiceItems or clearAllItems.
 */
public class CallLogAdapter extends CustomAdapter<LogGroup> {
	private final String TAG = CallLogAdapter.class.getSimpleName();
	private Context context;
	private List<LogGroup> list;
	/**
	 * Checked groups; ArrayList.contains and remove compare entries with LogGroup.equals.
	 */
	private ArrayList<LogGroup> deleLogGroups = new ArrayList<LogGroup>();
	private boolean isDelete = false;
	/**
	 * Told through doRemoveItem of each group deleted by deleteChoiceItems.
	 */
	private CallRecord callRecord;
	/**
	 * Searched by tag when a head picture arrives after getView has returned.
	 */
	private ListView listView;

	public CallLogAdapter(List<LogGroup> list, Context context,
			CallRecord callRecord, ListView listView) {
		super(list);
		this.context = context;
		this.list = list;
		this.callRecord = callRecord;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		synchronized (CallLogAdapter.class) {
			return (list != null) ? list.size() : 0;
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (CallLogAdapter.class) {
			// List.get throws IndexOutOfBoundsException for a position outside the list.
			return list.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		TextView tvNumber;
		TextView tvStatus;
		TextView tvDate;
		CheckBox cbChoice;
		ImageView ivArrow;
		ImageView ivHead;
		ImageView ivPic;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// A new row is inflated on every call, so no checkbox state or listener from another row
		// can carry over.
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_calllog, null);
		
		
		TextView tvNumber = (TextView) view.findViewById(R.id.tv_number);
		TextView tvStatus = (TextView) view.findViewById(R.id.tv_callstatus);
		TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
		ImageView ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);
		ImageView ivPic = (ImageView) view.findViewById(R.id.iv_pic);
		ImageView ivHead =  (ImageView) view.findViewById(R.id.iv_photo);
		CheckBox cbChoice = (CheckBox) view.findViewById(R.id.cb_delete);
		final LogGroup logGroup = list.get(position);

		// 呼叫次数
		int count = logGroup.times.size();
		// TextUtils.isEmpty treats null and "" alike, so either one falls back to the number.
		String name = logGroup.name;
		if (TextUtils.isEmpty(name)) {
			name = logGroup.number;
		}
		// status 0 and 3 are shown in red
		if (logGroup.status == CallLog.CALL_UNRECE
				|| logGroup.status == CallLog.CALL_FAILED) {
			// For example, name "Ann" with three times gives a red "Ann" followed by a plain
			// "(3)"; a single call gives the red name alone.
			if (count > 1) {
				tvNumber.setText(Html
						.fromHtml("<font color=#FF0000>" + name + "</font>"
								+ "(" + count + ")"));
			} else {
				tvNumber.setText(Html.fromHtml("<font color=#FF0000>" + name
						+ "</font>"));
			}
		} else {
			if (count > 1) {
				tvNumber.setText(name + "(" + count + ")");
			} else {
				tvNumber.setText(name);
			}
		}


		// Visibility is reset first; a type other than the three below keeps tvStatus visible with
		// the layout's own text.
		tvStatus.setVisibility(View.VISIBLE);
		ivPic.setVisibility(View.GONE);
		if ("friend".equals(logGroup.type)) {
			tvStatus.setText("Dalverix");
		} else if ("audio".equals(logGroup.type)) {
			tvStatus.setText("Voip");
		} else if ("video".equals(logGroup.type)) {
			tvStatus.setVisibility(View.GONE);
			ivPic.setVisibility(View.VISIBLE);
		}

		String date = UIUtils.dateToWeek(context, logGroup.date);
		// When dateToWeek returns "0", the row shows the last entry of times instead of a date
		// label.
		if ("0".equals(date)) {
			if (logGroup.times != null) {
				int len = logGroup.times.size();
				tvDate.setText(logGroup.times.get(len - 1));
			}
		} else {
			tvDate.setText(date);
		}

		// Delete mode swaps the arrow for the checkbox; INVISIBLE keeps the arrow's space in the
		// layout.
		if (isDelete) {
			ivArrow.setVisibility(View.INVISIBLE);
			cbChoice.setVisibility(View.VISIBLE);

			// The listener is attached before setChecked below, so restoring the state re-runs it.
			// The contains check keeps deleLogGroups free of duplicates when that happens.
			cbChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked == true) {
						if (!deleLogGroups.contains(logGroup)) {
							deleLogGroups.add(logGroup);
						}
					} else {
						deleLogGroups.remove(logGroup);
					}
				}
			});
			if (deleLogGroups.contains(logGroup)) {
				Debug.i(TAG, "选中 " + logGroup.ids.size());
				cbChoice.setChecked(true);
			} else {
				Debug.i(TAG, "取消选中");
				cbChoice.setChecked(false);
			}

		} else {
			// Outside delete mode the checkbox has no listener, so this uncheck changes no
			// selection.
			ivArrow.setVisibility(View.VISIBLE);
			cbChoice.setVisibility(View.INVISIBLE);
			cbChoice.setChecked(false);

			ivArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Debug.i(TAG, "进入话单详情页");

					Intent intent = new Intent(context,
							ContactDetailActivity.class);
					Bundle bundle = new Bundle();

					// KEY_LOG carries the whole group; KEY_CONTACT is the stored friend for
					// "friend" groups, or otherwise a new Contact holding only the number.
					if (logGroup != null) {
						bundle.putSerializable("KEY_LOG",
								logGroup);

						if ("friend".equals(logGroup.type)) {
							Contact contact = DalveRixDataBase
									.getDalveRixDataBase()
									.queryFriendByNumber(
											context.getContentResolver(),
											logGroup.number);
							bundle.putSerializable(
									"KEY_CONTACT", contact);
						} else {
							// 陌生联系人
							Contact contact = new Contact();
							contact.dalverixPhone = logGroup.number;
							bundle.putSerializable(
									"KEY_CONTACT", contact);
						}
					}

					intent.putExtra("KEY_CONTACT_BUNDLE",
							bundle);
					context.startActivity(intent);
				}
			});
		}
		
		// The tag is set before loading so that findViewWithTag in the listener can find this
		// image; if the row is no longer in the ListView, the lookup gives null and the picture is
		// not shown.
		String imgUrl = UIUtils.convertImgUrl(logGroup.number);
		ivHead.setTag(imgUrl);
		Drawable photoDrawable = BitmapUtil.getInstance().loadHeadBitmap(
				imgUrl,
				new BitmapUtil.OnLoadBitmapListener() {
					@Override
					public void onLoadBitmap(String url, Drawable drawable) {
						ImageView ivIcon = (ImageView) listView.findViewWithTag(url);
						if (ivIcon != null) {
							if (drawable != null) {
								ivIcon.setImageDrawable(drawable);
							} else {
								ivIcon.setImageResource(R.drawable.ic_def_pic);
							}
						}
					}
				}, 1);
		// A drawable returned at once is shown; otherwise the default picture stands until the
		// listener, if called, replaces it.
		if (photoDrawable != null) {
			
			ivHead.setImageDrawable(photoDrawable);
		} else {
			ivHead.setImageResource(R.drawable.ic_def_pic);
		}

		return view;
	}

	public void deleteChoiceItems() {
		DalveRixDataBase chatDB = DalveRixDataBase.getDalveRixDataBase();
		ContentResolver resolver = context.getContentResolver();
		// Each checked group deletes all of its stored ids, then leaves both list and callRecord.
		// deleLogGroups is emptied afterwards.
		for (LogGroup logGroup : deleLogGroups) {
			for (String id : logGroup.ids) {
				chatDB.deleteCallLogsById(resolver, id);
			}
			synchronized (CallLogAdapter.class) {
				list.remove(logGroup);
			}
			callRecord.doRemoveItem(logGroup);
		}
		deleLogGroups.clear();
	}

	/**
	 * Deletes every stored call log, not just the checked ones. list is the same List object the
	 * constructor received, so the clear is seen by anyone else holding it.
	 */
	public void clearAllItems() {
		DalveRixDataBase chatDB = DalveRixDataBase.getDalveRixDataBase();
		ContentResolver resolver = context.getContentResolver();
		chatDB.deleteAllLogs(resolver);
		// 清理内存数据
		synchronized (CallLogAdapter.class) {
			list.clear();
		}
		deleLogGroups.clear();
	}

	public boolean isDeleLogGroupEmpty() {
		// True when nothing is checked.
		if (deleLogGroups == null || deleLogGroups.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDeleteStatus() {
		return isDelete;
	}

	/**
	 * Only redraws the rows. deleLogGroups is kept, so checks survive switching the mode off and on again.
	 */
	public void showDeleteStatus(boolean isDelete) {
		this.isDelete = isDelete;
		notifyDataSetChanged();
	}
}
