/*
 * Builds the rows of a chat-room list from a list of Msg, choosing a call-record, incoming or
 * outgoing layout for each one. getView inflates a new row on every call and fills in text, send
 * status, pictures or call details; pictures come from BitmapUtil, either at once or later through
 * a callback. showDeleteStatus turns on a delete mode in which each row's check box adds its Msg
 * to or removes it from deleChatMsgs. deleteChoiceItems then deletes that selection through
 * MsgChatManager. Reads of msgs lock on MessageAdapter.class, a lock shared by every instance.
 */
package net.dalverix.adapter;

import android.content.ContentResolver;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalverix.R;
import net.dalverix.bean.CallLog;
import net.dalverix.bean.Msg;
import net.dalverix.db.MsgChatManager;
import net.dalverix.ui.activity.ChatRoomActivity;
import net.dalverix.ui.appWidget.PhotoViewer;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Constants;
import net.dalverix.util.Debug;
import net.dalverix.util.UIUtils;

public class MessageAdapter extends BaseAdapter {

	private String TAG = MessageAdapter.class.getSimpleName();
	/**
	 * Incoming pictures that finish loading later are found here by their tag with
	 * findViewWithTag.
	 */
	private ListView listView;
	private LayoutInflater infalter;
	private List<Msg> msgs = new ArrayList<Msg>();
	private ChatRoomActivity chatRoomAct;
	private PhotoViewer photoViewer;
	/**
	 * Screen width in pixels, used to cap the width of text bubbles.
	 */
	private int screenW;
	
	private boolean isDeleteState = false;
	/**
	 * Msgs ticked while in delete mode. contains and remove match entries by Msg.equals.
	 */
	private ArrayList<Msg> deleChatMsgs = new ArrayList<Msg>();

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list appear
	 * after notifyDataSetChanged.
	 */
	public MessageAdapter(ChatRoomActivity chatRoomAct, List<Msg> msgs,ListView lv) {
		this.msgs = msgs;
		this.chatRoomAct = chatRoomAct;
		this.listView = lv;
		infalter = LayoutInflater.from(chatRoomAct);
		DisplayMetrics dm = chatRoomAct.getResources().getDisplayMetrics();
		this.screenW = dm.widthPixels;
		photoViewer = new PhotoViewer(chatRoomAct);
	}

	@Override
	public int getCount() {
		synchronized (MessageAdapter.class) {
			return msgs != null ? msgs.size() : 0;
		}
	}
	
	@Override
	public Object getItem(int position) {
		synchronized (MessageAdapter.class) {
			return msgs.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever msgs changes.
		return position;
	}
	
	/**
	 * convertView is ignored: each call inflates a fresh row, so tags and listeners set below
	 * belong only to this row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		final Msg msg;
		synchronized (MessageAdapter.class) {
			msg = msgs.get(position);
		}
		// Call types are checked before direction, so call records use item_call whether incoming
		// or outgoing.
		if (msg.type == Constants.MSG_TYPE.CALL_AUDIO.ordinal()
				|| msg.type == Constants.MSG_TYPE.CALL_VIDEO.ordinal()) {
			view = infalter.inflate(R.layout.item_call, null);
		} else if (msg.direction == 0) {
			view = infalter.inflate(R.layout.item_chat_opposite, null);
		} else {
			view = infalter.inflate(R.layout.item_chat, null);
		}
		TextView tvContent;
		TextView tvDate;
		TextView tvStatus;
		CheckBox checkBox;
		RelativeLayout rl;
		ImageView ivPic;
		ProgressBar pbPro;

		/********* 内容的初始化 ************/
		tvContent = (TextView) view.findViewById(R.id.tv_content);
		tvDate = (TextView) view.findViewById(R.id.tv_date);
		tvStatus = (TextView) view.findViewById(R.id.tv_status);
		checkBox = (CheckBox) view.findViewById(R.id.cb_del);
		rl = (RelativeLayout) view.findViewById(R.id.rl_pic);
		ivPic = (ImageView) view.findViewById(R.id.iv_pic);
		pbPro = (ProgressBar)rl.findViewById(R.id.pb_pro);
		
		if (isDeleteState) {
			checkBox.setVisibility(View.VISIBLE);
			if(checkBox != null){
				// The listener is attached before setChecked below, so restoring a ticked row
				// fires it again; the contains check keeps that from adding a duplicate.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Debug.i(MessageAdapter.this.TAG, "选中 msg="+(msg==null));
							if (!deleChatMsgs.contains(msg)) {
								deleChatMsgs.add(msg);
							}
						}else{
							Debug.i(MessageAdapter.this.TAG, "取消选中");
							deleChatMsgs.remove(msg);
						}
					}
				});
			}
			if (deleChatMsgs.contains(msg)) {
				checkBox.setChecked(true);
			}else{
				checkBox.setChecked(false);
			}
			
		}else{
			checkBox.setVisibility(View.GONE);
			checkBox.setChecked(false);
		}

		tvDate.setText(msg.date);

		if (msg.type == Constants.MSG_TYPE.MSG_TEXT.ordinal()) {
			tvContent.setText(msg.content);
			Paint p = tvContent.getPaint();
			// Worked example: screen width 1080 and date text width 120 give leaSpace 60 and a
			// maximum width of 540 + 60 = 600 pixels.
			float textW = p.measureText(msg.date);
			float leaSpace = textW/2;// 答应出来的时间/2 = 内容小于此间距，显示在同一行
			int msgW = (int) (screenW/2 + leaSpace);//屏幕一半再加答应出来的时间/2 = 普通文字的最大宽度
			tvContent.setMaxWidth(msgW);
			rl.setVisibility(View.GONE);
			tvContent.setVisibility(View.VISIBLE);
		}else if (msg.type == Constants.MSG_TYPE.MSG_PIC.ordinal()) {
			// The path is both this ImageView's tag, which the late-load callback looks up, and,
			// with a "path:" prefix, the tag of rl, which the click handler reads back.
			ivPic.setTag(msg.content);
			rl.setVisibility(View.VISIBLE);
			rl.setTag("path:"+msg.content);
			tvContent.setVisibility(View.GONE);
			if (msg.direction == 0) {
				//对方发的消息
				if("0".equals(msg.imgStatus)){
					// msgProgress is a fraction: 0.456 becomes 45, and 1.2 becomes 120, which is
					// capped to 100.
					int pre = (int)(msg.msgProgress*100);
					Debug.i(TAG,"rpc debug Progress="+msg.msgProgress+" pre="+pre);
					pre = pre >= 100 ? 100 : pre;
					pbPro.setProgress(pre);
				}else{
					pbPro.setVisibility(View.GONE);
					String imgDownPath = msg.content;
					// A drawable returned here is shown at once; otherwise the default picture
					// stays until the listener supplies one.
					Drawable drawable = BitmapUtil.getInstance().loadBitmap(imgDownPath, new BitmapUtil.OnLoadBitmapListener() {
						@Override
						public void onLoadBitmap(String path, Drawable drawable) {
							ImageView iv = (ImageView) listView.findViewWithTag(path);

							// If the row has scrolled away, no view carries the tag and the late
							// drawable is dropped.
							if (iv != null) {
								if (drawable != null) {
									iv.setImageDrawable(drawable);
								}else{
									iv.setImageResource(R.drawable.bg_morentu);
								}
							}
						}
					}, 0, 3);
					if (drawable != null) {
						ivPic.setImageDrawable(drawable);
					}else{
						ivPic.setImageResource(R.drawable.bg_morentu);
					}
				}
			}else{
				//我发给对方的消息
				int pre = (int)(msg.msgProgress*100);
				if ("0".equals(msg.imgStatus)) {
					//正在发消息
					tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgsending));
					pre = pre >= 100 ? 100 : pre;
					pbPro.setProgress(pre);
				}else{
					pbPro.setVisibility(View.GONE);
					// For outgoing pictures, only "0" and "2" set the status text here. Any text
					// set here can still be overwritten from msgStatus by the block at the end.
					if ("2".equals(msg.imgStatus)) {
						tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgfailed));
					}
				}
				String picPath = msg.content;
				// The return value is ignored, so this row's picture is set only through the
				// callback, which writes to ivPic directly.
				BitmapUtil.getInstance().loadBitmap(picPath,new BitmapUtil.OnLoadBitmapListener() {
					@Override
					public void onLoadBitmap(String tag, Drawable drawable){
						if (drawable != null) {
							ivPic.setImageDrawable(drawable);
						}else{
							ivPic.setImageResource(R.drawable.bg_morentu);
						}
					}
				}, 0, 3);
			}
			rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// substring(5) strips the five-character "path:" prefix added to the tag
					// above.
					String path = ((String)rl.getTag()).substring(5);
					if(!TextUtils.isEmpty(path)){
						// A new PhotoViewer is made on each click, replacing the one made in the
						// constructor.
						photoViewer = new PhotoViewer(chatRoomAct);
						photoViewer.show(path);
					}
				}
			});
		}else{ // 电话记录
			// msgStatus must hold an integer string here; Integer.parseInt throws otherwise.
			int status = Integer.parseInt(msg.msgStatus);
			if (status == CallLog.CALL_CANCEL) {//取消
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.call_cancel));
				if (msg.type == Constants.MSG_TYPE.CALL_VIDEO.ordinal()) {
					ivPic.setImageResource(R.drawable.bg_tel_video_out);
				}else{
					ivPic.setImageResource(R.drawable.bg_tel_out);
				}
			} else if (status == CallLog.CALL_FAILED) {//呼叫失败
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.call_failed));
				if (msg.type == Constants.MSG_TYPE.CALL_VIDEO.ordinal()) {
					ivPic.setImageResource(R.drawable.bg_tel_video_out);
				}else{
					ivPic.setImageResource(R.drawable.bg_tel_out);
				}
			} else if (status == CallLog.CALL_UNRECE || status == CallLog.CALL_DECLINED) {//未接
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.call_missed));
				if (msg.type == Constants.MSG_TYPE.CALL_VIDEO.ordinal()) {
					ivPic.setImageResource(R.drawable.bg_tel_video_missed);
				}else{
					ivPic.setImageResource(R.drawable.bg_tel_missed);
				}
			} else {//显示通话时间
				tvContent.setText(UIUtils.changeSecond2Min(msg.duration));
				tvContent.setVisibility(View.VISIBLE);
				if (msg.direction == 0) {
					tvStatus.setText(chatRoomAct.getResources().getString(R.string.call_coming));
					if (msg.type == Constants.MSG_TYPE.CALL_VIDEO.ordinal()) {
						ivPic.setImageResource(R.drawable.bg_tel_video_receive);
					}else{
						ivPic.setImageResource(R.drawable.bg_tel_receive);
					}
				} else {
					tvStatus.setText(chatRoomAct.getResources().getString(R.string.call_out));
					if (msg.type == Constants.MSG_TYPE.CALL_VIDEO.ordinal()) {
						ivPic.setImageResource(R.drawable.bg_tel_video_out);
					}else{
						ivPic.setImageResource(R.drawable.bg_tel_out);
					}
				}
			}

			final ImageView ivHead = (ImageView) view.findViewById(R.id.iv_head);
			// The head picture is looked up by a URL derived from the call's number.
			final String imgUrl = UIUtils.convertImgUrl(msg.number);
			Drawable drawable = BitmapUtil.getInstance().loadHeadBitmap(imgUrl,new BitmapUtil.OnLoadBitmapListener() {
				@Override
				public void onLoadBitmap(String path, final Drawable drawable) {
					// Rows are never reused, so the late picture goes to this row's own head.
					final ImageView iv = ivHead;
					
					if (iv != null){
						if (drawable != null) {
							iv.setImageDrawable(drawable);
							iv.postInvalidate();
						}
					}
				}
			}, 0);
			if (drawable != null) {
				ivHead.setImageDrawable(drawable);
			}else{
				ivHead.setImageResource(R.drawable.ic_def_pic);
			}

			RelativeLayout rlTelRecord = (RelativeLayout) view.findViewById(R.id.rl_tel_record);
			// An alpha of 128 out of 255 draws the record's background at about half opacity.
			rlTelRecord.getBackground().setAlpha(128);
			// Call rows return here and skip the send-status block below.
			return view;
		}
		// For outgoing text and picture messages, msgStatus "0" to "3" maps to sending, sent,
		// failed and arrived; any other value leaves the earlier text.
		if (msg.direction == 1) {//我发出去的
			if ("0".equals(msg.msgStatus))
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgsending));
			else if ("1".equals(msg.msgStatus))
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgsucess));
			else if ("2".equals(msg.msgStatus))
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgfailed));
			else if ("3".equals(msg.msgStatus))
				tvStatus.setText(chatRoomAct.getResources().getString(R.string.msgarrived));
		}


		return view;
	}
	
	class Holder {
		TextView tvContent;
		TextView tvDate;
		TextView tvStatus;
		CheckBox checkBox;
	}
	
	public boolean isDelete() {
		return isDeleteState;
	}
	
	/**
	 * Entering delete mode empties the previous selection, while leaving it keeps the selection.
	 * notifyDataSetChanged rebuilds the rows so their check boxes show or hide.
	 */
	public void showDeleteStatus(boolean isDeleteState){
		this.isDeleteState = isDeleteState;
		if (isDeleteState) {
			synchronized (deleChatMsgs) {
				if (deleChatMsgs != null && !deleChatMsgs.isEmpty()) {
					deleChatMsgs.clear();
					Debug.i(TAG, "showDeleteStatus clear");
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Text messages (type 0) are deleted by messageId and all others by msgUUID, and then the
	 * selection is emptied. This runs on a worker thread: msgs is refreshed on the UI thread by the
	 * room's observer of the deletes, never here.
	 */
	public void deleteChoiceItems(){
		// Each Msg is deleted through the content resolver by its number plus messageId or
		// msgUUID.
		MsgChatManager msgChatMann = MsgChatManager.getInstance();
		ContentResolver contentResolver = chatRoomAct.getContentResolver();
		synchronized (deleChatMsgs) {
			for (Msg msg : deleChatMsgs) {
				if (msg.type == Constants.MSG_TYPE.MSG_TEXT.ordinal() ) {//文本消息
					msgChatMann.deleteMsgByMsgId(contentResolver,msg.number,msg.messageId);
				}else{
					msgChatMann.deleteMsgByUUId(contentResolver,msg.number,msg.msgUUID);
				}
			}
		}
		Debug.i(TAG, "clear");
		deleChatMsgs.clear();
	}
}
