/*
 * Reads and writes chat-list rows and per-number message rows, mostly through content URIs built
 * under one ChatMsgProvider authority, plus a few direct queries on the "chat" and "message"
 * tables of a SQLiteDatabase. Each URI is formed by appending path segments such as
 * message/number/<number>/uuid/<uuid> to the base URI, and rows come back as ChatMessage or Msg
 * beans built from fixed column positions. One lazily created instance is shared through
 * getInstance, and its synchronized methods share that instance's monitor. Every method catches
 * exceptions and prints them, so a caller sees null, an empty list, zero or a silent no-op instead
 * of an error.
 */
package net.dalverix.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.dalverix.bean.CallLog;
import net.dalverix.bean.ChatMessage;
import net.dalverix.bean.Msg;
import net.dalverix.util.Constants;
import net.dalverix.util.Debug;
import net.dalverix.util.StringUtil;

public class MsgChatManager {

	/**
	 * Created on the first getInstance call; because getInstance is synchronized, callers racing
	 * on that first call still get one shared object.
	 */
	private static MsgChatManager instance;

	private final String TAG = MsgChatManager.class.getSimpleName();

	/**
	 * Private so the only way to get an instance is getInstance.
	 */
	private MsgChatManager() {

	}

	public static synchronized MsgChatManager getInstance() {
		if (instance == null) {
			instance = new MsgChatManager();
		}
		return instance;
	}


	public synchronized void insertMsg(ContentResolver contentResolver, Msg msg, String searchSection) {

		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		Uri msguri = Uri.withAppendedPath(uri, "message/number/" + msg.number);

		try {
			final ContentValues contentVal = new ContentValues();

			contentVal.put("number", msg.number);
			contentVal.put("name", msg.name);
			contentVal.put("msg", msg.content);
			contentVal.put("date", msg.date);
			contentVal.put("type", msg.type);
			contentVal.put("direction", msg.direction);
			contentVal.put("msg_id", msg.messageId);
			contentVal.put("msg_status", msg.msgStatus);
			contentVal.put("msg_progress", msg.msgProgress);
			contentVal.put("msg_uuid", msg.msgUUID);
			contentVal.put("img_status", msg.imgStatus);
			contentVal.put("search_section", searchSection);

			contentResolver.insert(msguri, contentVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a CallLog in the same message rows, so it is read back by the same queries, as a Msg
	 * whose duration and calltype are set.
	 */
	public synchronized void insertMsg(ContentResolver contentResolver, CallLog log) {

		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		Uri msguri = Uri.withAppendedPath(uri, "message/number/" + log.number);

		try {
			final ContentValues contentVal = new ContentValues();

			contentVal.put("number", log.number);
			// Call logs are stored as rows in the message table, so the message-only text columns
			// get empty strings; msg_uuid gets its own id, by which the row is deleted. The
			// call-only duration and calltype columns are filled in below.
			contentVal.put("name", "");
			contentVal.put("msg", "");
			contentVal.put("date", log.date);
			contentVal.put("type", log.type);
			// Only the exact string "CallOutgoing" maps to direction 1; any other value, including
			// null, maps to 0, because equals is called on the literal.
			if("CallOutgoing".equals(log.direction)){
				contentVal.put("direction", 1);
			}else{
				contentVal.put("direction", 0);
			} 
			contentVal.put("msg_id", "");
			// msg_status holds the call's state, so updateMessageSendStatus-style status values
			// and call states share this column.
			contentVal.put("msg_status", log.getState());
			contentVal.put("msg_progress", "");
			// A new id is generated on each call, so inserting the same CallLog twice yields two
			// rows with different msg_uuid values.
			contentVal.put("msg_uuid", StringUtil.getMyUUID());
			contentVal.put("img_status", "");
			contentVal.put("duration", log.duration);
			contentVal.put("calltype", log.callType);

			contentResolver.insert(msguri, contentVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every row of the "chat" table directly and maps columns 1 to 7 by position, so the
	 * result depends on the table's column order. It returns null, not an empty list, when the
	 * table has no rows or the query throws.
	 */
	public synchronized List<ChatMessage> queryAllChats(SQLiteDatabase db) {
		List<ChatMessage> chatMsgs = null;
		Cursor cursor = null;

		try {
			cursor = db.query("chat", null, null, null,
					null, null, null);

			int size = cursor.getCount();
			// With zero rows chatMsgs stays null, and the loop below runs zero times, so null is
			// returned.
			if (null != cursor && size > 0) {
				chatMsgs = new ArrayList<ChatMessage>();
			}

			// Places the cursor on row 0; the logging call repeats moveToFirst, which leaves it on
			// the same row, so reading still starts at the first row.
			if (!cursor.isFirst()) {
				cursor.moveToFirst();
			}
			Debug.i(TAG, " number moveToFirst=" + cursor.moveToFirst());
			// Runs exactly getCount() times and advances with moveToNext at the end of each pass,
			// so every row is read once in cursor order.
			for (int i = 0; i < size; i++) {

				String number = cursor.getString(1);
				String name = cursor.getString(2);
				String last_msg = cursor.getString(3);
				String last_date = cursor.getString(4);
				String searchSection = cursor.getString(5);

				String logInfo = "_id=" + cursor.getString(0)
						+ " number=" + number
						+ " name=" + name
						+ " last_msg=" + last_msg
						+ " last_date=" + last_date
						+ " searchSection=" + searchSection;
				Debug.i(TAG, logInfo);
				// Columns 6 and 7 are read as ints; the provider-based queryAllChats reads the
				// same positions as type and isreaded.
				chatMsgs.add(new ChatMessage(number, name, last_msg, last_date, searchSection,
						cursor.getInt(6), cursor.getInt(7)));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return chatMsgs;
	}

	/**
	 * Finds the chat row whose number equals searchNumber or equals searchNumber with
	 * Constants.COUNTRY_CODE removed, and returns {_id, last_date} of the first match. replace
	 * strips every occurrence of the code, not only a leading one. It returns null when nothing
	 * matches, when searchNumber is null (the NullPointerException is caught) or when the query
	 * fails.
	 */
	public synchronized String[] queryChatDateByNumber(SQLiteDatabase db, String searchNumber) {
		String[] data = null;
		Cursor cursor = null;

		try {
			cursor = db.query(
					"chat",
					new String[] { "_id", "last_date" },
					"number = ? or number = ?",
					new String[] { searchNumber, searchNumber.replace(Constants.COUNTRY_CODE, "") },
					null, null, null);

			int size = cursor.getCount();
			if (null != cursor && size > 0) {

				Debug.i(TAG, " number moveToFirst=" + cursor.moveToFirst());
				// moveToFirst was already called for the log line; calling it again returns the
				// same first row, and only that row is used even if both number forms match.
				if (cursor.moveToFirst()) {
					data = new String[2];

					data[0] = cursor.getString(0);

					data[1] = cursor.getString(1);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return data;
	}

	/**
	 * Not synchronized, unlike the insert and update methods. It reads all message rows for one
	 * number by position, with columns 0 to 13 running from _id through calltype.
	 */
	public List<Msg> queryAllMessageByNumber(SQLiteDatabase db, String number) {
		List<Msg> msgs = null;
		Cursor cursor = null;

		try {
			cursor = db.query("message", null, "number=?", new String[] { number }, null,
					null, null);

			// The list exists before iteration, so no matching rows gives an empty list; null is
			// returned only if the query throws first.
			msgs = new ArrayList<Msg>();

			// A fresh cursor sits before the first row, so the first moveToNext lands on row 0 and
			// the loop ends after the last row.
			while (cursor.moveToNext()) {
				String num = cursor.getString(1);
				String name = cursor.getString(2);
				String strMsg = cursor.getString(3);
				String date = cursor.getString(4);
				int type = cursor.getInt(5);
				int direction = cursor.getInt(6);
				String msgId = cursor.getString(7);
				String msgStatus = cursor.getString(8);
				// msg_progress is read as a double, matching the double written by
				// updateMessageSendImagePro.
				double msgProgress = cursor.getDouble(9);
				String uuid = cursor.getString(10);
				String imgStatus = cursor.getString(11);
				String duration = cursor.getString(12);
				String calltype = cursor.getString(13);

				String logInfo = "queryAllMessageByNumber _id=" + cursor.getString(0)
						+ " num=" + num
						+ " name=" + name
						+ " strMsg=" + strMsg
						+ " date=" + date
						+ " type=" + type
						+ " direction=" + direction
						+ " msgId=" + msgId
						+ " msgStatus=" + msgStatus
						+ "  msgProgress=" + msgProgress 
						+ "  uuid=" + uuid
						+ "  imgStatus=" + imgStatus
						+ "  duration=" + duration 
						+ "  calltype=" + calltype;

				Debug.i(TAG, logInfo);
				Msg msg = new Msg(num, name, strMsg, date, type, direction, msgId, msgStatus, msgProgress, uuid, imgStatus, duration, calltype);
				msgs.add(msg);

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return msgs;
	}
	
	/**
	 * Same mapping as the SQLiteDatabase version but through the provider's "chats" URI; it
	 * likewise returns null when there are no rows or on failure.
	 */
	public synchronized List<ChatMessage> queryAllChats(
			ContentResolver contentResolver) {
		List<ChatMessage> chatMsgs = null;
		Cursor cursor = null;

		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		Uri geturi = Uri.withAppendedPath(uri, "chats");
		try {

			cursor = contentResolver.query(geturi, null, null, null, null);
			int size = cursor.getCount();
			// No rows leaves chatMsgs null; the loop runs zero times, so the add below is never
			// reached.
			if (null != cursor && size > 0) {
				chatMsgs = new ArrayList<ChatMessage>();
			}

			if (!cursor.isFirst()) {
				cursor.moveToFirst();
			}
			Debug.i(TAG, " number moveToFirst=" + cursor.moveToFirst());
			for (int i = 0; i < size; i++) {

				String number = cursor.getString(1);
				String name = cursor.getString(2);
				String last_msg = cursor.getString(3);
				String last_date = cursor.getString(4);
				String searchSection = cursor.getString(5);
				int type = cursor.getInt(6);
				int isreaded = cursor.getInt(7);

				Debug.i(TAG,
						"_id=" + cursor.getString(0)
								+ " number=" + number
								+ " name=" + name
								+ " last_msg=" + last_msg
								+ " last_date=" + last_date
								+ " searchSection=" + searchSection
								+ " type=" + type
								+ " isreaded=" + isreaded);

				ChatMessage chatMsg = new ChatMessage(number, name, last_msg,
						last_date, searchSection, type, isreaded);

				chatMsgs.add(chatMsg);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return chatMsgs;
	}

	/**
	 * Counts chat rows through the URI chat/isreaded/<status>; only the cursor's row count is
	 * used, and 0 is returned both for no matches and for a failed query.
	 */
	public synchronized int queryChatCountByReadStatue(
			ContentResolver contentResolver, String status) {
		int count = 0;
		Cursor cursor = null;

		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		Uri geturi = Uri.withAppendedPath(uri, "chat/isreaded/" + status);

		try {
			cursor = contentResolver.query(geturi, null, null, null, null);
			count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * Provider-based twin of the SQLiteDatabase variant, with the same column positions and the
	 * same empty-list and null results.
	 */
	public List<Msg> queryAllMessageByNumber(
			ContentResolver contentResolver, String number) {
		List<Msg> msgs = null;
		Cursor cursor = null;

		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		Uri geturi = Uri.withAppendedPath(uri, "message/number/" + number);

		try {

			cursor = contentResolver.query(geturi, null, null, null, null);

			msgs = new ArrayList<Msg>();

			while (cursor.moveToNext()) {
				String num = cursor.getString(1);
				String name = cursor.getString(2);
				String strMsg = cursor.getString(3);
				String date = cursor.getString(4);
				int type = cursor.getInt(5);
				int direction = cursor.getInt(6);
				String msgId = cursor.getString(7);
				String msgStatus = cursor.getString(8);
				double msgProgress = cursor.getDouble(9);
				String uuid = cursor.getString(10);
				String imgStatus = cursor.getString(11);
				String duration = cursor.getString(12);
				String calltype = cursor.getString(13);

				String logInfo = "queryAllMessageByNumber _id=" + cursor.getString(0)
						+ " num=" + num
						+ " name=" + name
						+ " strMsg=" + strMsg
						+ " date=" + date
						+ " type=" + type
						+ " direction=" + direction
						+ " msgId=" + msgId
						+ " msgStatus=" + msgStatus
						+ "  msgProgress=" + msgProgress 
						+ "  uuid=" + uuid
						+ "  imgStatus=" + imgStatus
						+ "  duration=" + duration 
						+ "  calltype=" + calltype;

				Debug.i(TAG, logInfo);

				Msg msg = new Msg(num, name, strMsg, date, type, direction, msgId, msgStatus, msgProgress, uuid, imgStatus, duration, calltype);
				msgs.add(msg);

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return msgs;
	}
	
	// query
	public Msg queryLastMessageByNumber(
			ContentResolver contentResolver, String number) {
		// Queries the number's messages ordered by "date DESC" and builds a Msg from the first row
		// only, which is the row with the greatest date value. It returns null when the number has
		// no rows or the query fails.
		Msg msg = null;
		
		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		Uri geturi = Uri.withAppendedPath(uri, "message/number/" + number);
		Cursor cursor = null;
	
		try {
	
			cursor = contentResolver.query(geturi, null, null, null, "date DESC");
				
			if (cursor.moveToFirst()) {

				String name = cursor.getString(2);
				String strMsg = cursor.getString(3);
				String date = cursor.getString(4);
				int type = cursor.getInt(5);
				int direction = cursor.getInt(6);
				String msgId = cursor.getString(7);
				String msgStatus = cursor.getString(8);
				double msgProgress = cursor.getDouble(9);
				String uuid = cursor.getString(10);
				String imgStatus = cursor.getString(11);
				String duration = cursor.getString(12);
				String calltype = cursor.getString(13);

				String logInfo = "queryLastMessageByNumber _id=" + cursor.getString(0)
						+ " num=" + number
						+ " name=" + name
						+ " strMsg=" + strMsg
						+ " date=" + date
						+ " type=" + type
						+ " direction=" + direction
						+ " msgId=" + msgId
						+ " msgStatus=" + msgStatus
						+ "  msgProgress=" + msgProgress 
						+ "  uuid=" + uuid
						+ "  imgStatus=" + imgStatus
						+ "  duration=" + duration 
						+ "  calltype=" + calltype;

				Debug.i(TAG, logInfo);

				// The Msg takes the number argument instead of column 1, which is why column 1 is
				// never read here.
				msg = new Msg(number, name, strMsg, date, type, direction, msgId, msgStatus, msgProgress, uuid, imgStatus, duration, calltype);
			
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	
		return msg;
	}

	// update
	public synchronized void updatePicMessageReceive(ContentResolver contentResolver, String number, String pre_uuid, String uuid, String status, String messageid) {
		// Finds the row by number and the old pre_uuid, then overwrites msg_uuid with the new uuid
		// together with img_status and msg_id. After this call, updates and deletes for that row
		// must use uuid, because pre_uuid no longer matches it.
		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		Uri msguri = Uri.withAppendedPath(uri, "message/number/" + number + "/uuid/" + pre_uuid);
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("img_status", status);
			initialValues.put("msg_id", messageid);
			initialValues.put("msg_uuid", uuid);
			contentResolver.update(msguri, initialValues, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// update
	public synchronized void updatePicMessageReceiveStatus(ContentResolver contentResolver, String number, String uuid, String status) {
		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		// Changes only img_status; the row is addressed by number and its current uuid.
		Uri msguri = Uri.withAppendedPath(uri, "message/number/" + number + "/uuid/" + uuid);
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("img_status", status);
			contentResolver.update(msguri, initialValues, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// update
	public synchronized void updateMessageSendStatus(ContentResolver contentResolver, String msgId, String status) {
		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		// The row is picked by msgId; the number segment is a fixed value, not a caller's number.
		Uri msguri = Uri.withAppendedPath(uri, "message/number/00/msgid/" + msgId);
		try {
			ContentValues initialValues = new ContentValues();
			Debug.e(TAG, "aaaaaaaaaaaaaaaaaaaaaaaa    msgId=" + msgId +" status=" + status);
			// Only msg_status is written; the other columns of the matched row are left as they
			// are.
			initialValues.put("msg_status", status);
			contentResolver.update(msguri, initialValues, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// update
	public synchronized void updateChatReadStatus(ContentResolver contentResolver, String number, String status) {
		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		// Sets isreaded on the chat row for this number; queryChatCountByReadStatue filters on the
		// same column through the status it is given.
		Uri msguri = Uri.withAppendedPath(uri, "chat/number/" + number);
		try {
			ContentValues initialValues = new ContentValues();
			Debug.e(TAG, "updateChatReadStatus    number=" + number +" status=" + status);
			initialValues.put("isreaded", status);
			contentResolver.update(msguri, initialValues, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not synchronized, so it can run while a synchronized insert or update is in progress on
	 * another thread.
	 */
	public void updateMessageSendImagePro(
			ContentResolver contentResolver, String number, String uuid, double progress) {
		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		Uri msguri = Uri.withAppendedPath(uri, "message/number/" + number + "/uuid/" + uuid);
		try {
			ContentValues initialValues = new ContentValues();
			// Stored as a double and read back with getDouble at column 9 by the message queries.
			initialValues.put("msg_progress", progress);
			contentResolver.update(msguri, initialValues, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// delete
	public void deleteMsgByMsgId(ContentResolver contentResolver, String number, String msgid) {

		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		// Deletes through a URI that carries both number and msgid; the number is part of the
		// path, not taken from the row.
		Uri deleteUri = Uri.withAppendedPath(uri, "message/number/" + number + "/msgid/" + msgid);

		try {
			contentResolver.delete(deleteUri, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// delete
	public void deleteMsgByUUId(ContentResolver contentResolver, String number, String uuid) {

		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		// Deleting by uuid is the only id-based delete that can target rows inserted from a
		// CallLog, because those rows are given an empty msg_id.
		Uri deleteUri = Uri.withAppendedPath(uri, "message/number/" + number + "/uuid/" + uuid);

		try {
			contentResolver.delete(deleteUri, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// delete
	public void deleteChatByNumber(ContentResolver contentResolver, String number) {

		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		// Addresses the chat row of one number through the same chat/number path that
		// updateChatReadStatus writes.
		Uri deleteUri = Uri.withAppendedPath(uri, "chat/number/" + number);

		try {
			contentResolver.delete(deleteUri, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// delete
	public void deleteChats(ContentResolver contentResolver) {

		Uri uri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		// Uses the "chats" path that the provider-based queryAllChats reads from, so it targets
		// the whole chat list instead of one number.
		Uri deleteUri = Uri.withAppendedPath(uri, "chats");

		try {
			contentResolver.delete(deleteUri, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
