package net.dalverix.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import net.dalverix.R;
import net.dalverix.db.MsgChatDataBase;
import net.dalverix.db.MsgChatManager;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.Pinyin4jUtil;

public class ChatMsgProvider extends ContentProvider {
	private final String TAG = ChatMsgProvider.class.getSimpleName();

	/**
	 * Base URI whose authority is the one every addURI call below registers; the registered paths
	 * are relative to it.
	 */
	public final static String CHAT_URI = "content://net.dalverix.contentprovider.ChatMsgProvider";

	/**
	 * Shared by all instances, filled once in the static block and read by every operation; a path
	 * that matches no pattern yields NO_MATCH (-1), which no case handles.
	 */
	private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Match codes that addURI binds to the path patterns below; the switches compare against these
	 * names.
	 */
	private static final int CHAT_ISREAD_COUNT = 3;
	private static final int CHAT_NUMBER = 2;
	private static final int CHAT_ = 0x06;

	private static final int CHATS = 5;

	private static final int MESSAGES = 23;
	private static final int MESSAGE_ = 3;
	private static final int MESSAGE_NUMBER = 22;
	private static final int MESSAGE_NUMBER_MSG = 8;
	private static final int MESSAGE_NUMBER_UUID = 7;

	private static final int CALLLOG_ = 0x1e;
	private static final int CALLLOGS = 0x21;
	private static final int CALLLOG_NUMBER = 0x1f;
	private static final int CALLLOG_ID = 0x20;

	private static final int FRIENDS_ = 0x29;
	private static final int FRIEND_ = 0x28;
	private static final int FRIEND_NUMBER = 0x2a;
	private static final int FRIEND_FAVORITE = 0x2b;
	private static final int FRIEND_UPLOAD = 0x2c;
	private static final int FRIEND_CONTACTID = 0x2d;

	/**
	 * Set once in onCreate and reused by every query, insert, delete and update, so all access
	 * goes through this one connection.
	 */
	private SQLiteDatabase sqliteDatabase;
	/**
	 * Schema version passed with DBNAME to the MsgChatDataBase helper.
	 */
	private static final int SQL_VERSION = 2;
	private final String DBNAME = "dalverix.db";

	/**
	 * Table names used as the first argument of each SQLiteDatabase call; MESSAGE also serves as
	 * the lock object for the single-message deletes.
	 */
	private final String MESSAGE = "message";
	private final String CHAT = "chat";
	private final String CALLLOG = "callrecord";
	private final String FRIEND = "friend";

	static {
		// A * segment matches any one path segment, so for chat/number/12345 getPathSegments() is
		// [chat, number, 12345] and get(2) gives the number.
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "chat", CHAT_);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "chat/number/*", CHAT_NUMBER);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "chat/isreaded/*", CHAT_ISREAD_COUNT);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "chats", CHATS);

		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "messages", MESSAGES);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "message", MESSAGE_);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "message/number/*", MESSAGE_NUMBER); /*
																						 * query
																						 * message
																						 * data
																						 * by
																						 * num
																						 */
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "message/number/*/uuid/*", MESSAGE_NUMBER_UUID);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "message/number/*/msgid/*", MESSAGE_NUMBER_MSG);

		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "calllog", CALLLOG_);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "calllogs", CALLLOGS);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "calllog/number/*", CALLLOG_NUMBER);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "calllog/id/*", CALLLOG_ID);

		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "friend", FRIEND_);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "friends", FRIENDS_);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "friend/number/*", FRIEND_NUMBER);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "friend/contactid/*", FRIEND_CONTACTID);
		sMatcher.addURI("net.dalverix.contentprovider.ChatMsgProvider", "friend/favorites/*", FRIEND_FAVORITE);
	}

	public ChatMsgProvider() {
		super();
	}

	@Override
	public boolean onCreate() {
		// Opens the database here so every other method can assume sqliteDatabase is already set.
		MsgChatDataBase helper = new MsgChatDataBase(getContext(), DBNAME, null, SQL_VERSION);
		sqliteDatabase = helper.getWritableDatabase();
		return false;
	}

	// Puts the value taken from the uri path in front of the caller's selection arguments
	private static String[] prependArg(String arg, String[] args) {
		// With no caller arguments the result holds only the path value. Example: arg "7", args
		// {"0"} gives {"7", "0"}, so the first ?, which belongs to the path filter placed first in
		// the selection, binds to "7" and the caller's arguments keep their order.
		if (args == null) {
			return new String[] { arg };
		}
		String[] all = new String[args.length + 1];
		all[0] = arg;
		System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	/**
	 * Returns a cursor for the matched pattern, or null when the path matches none of the handled
	 * cases; the caller owns the cursor and must close it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int field = sMatcher.match(uri);
		Cursor cursor = null;
		String number = "";
		// Empty when no selection is given, otherwise it starts with " and " so it can follow a
		// fixed filter; selection type=? on chat/number/7 becomes number=? and type=? with args
		// {"7", ...}.
		String strSele = TextUtils.isEmpty(selection) ? "" : " and " + selection;
		switch (field) {
		case CHAT_NUMBER:
			// 获取某个用户的聊天内容
			number = uri.getPathSegments().get(2);
			Debug.i(TAG, "query field=2 number" + number);
			cursor = sqliteDatabase.query(MESSAGE, projection, "number=?" + strSele,
					prependArg(number, selectionArgs), null, null, "sort ASC");
			break;
		// Chat summaries whose isreaded column equals the path value, plus any caller selection.
		case CHAT_ISREAD_COUNT:
			String isread = uri.getPathSegments().get(2);
			cursor = sqliteDatabase.query(CHAT, projection, "isreaded=?" + strSele,
					prependArg(isread, selectionArgs), null, null, sortOrder);
			break;
		// All chat summaries, newest last_date first; selection passes through but sortOrder is
		// ignored.
		case CHATS:
			// 获取所有聊天记录
			cursor = sqliteDatabase
					.query(CHAT, projection, selection, selectionArgs, null, null, "last_date DESC");
			break;
		case MESSAGES:
			cursor = sqliteDatabase.query(MESSAGE, projection, selection, selectionArgs, null,
					null, sortOrder);
			break;
		// Unlike CHAT_NUMBER this ignores the caller's selection, and reading has a side effect:
		// MsgChatManager is asked, through the content resolver, to set the chat's read status to
		// "1".
		case MESSAGE_NUMBER:
			number = uri.getPathSegments().get(2);
			Debug.i(TAG, "query MESSAGE_NUMBER=22 number" + number);
			cursor = sqliteDatabase.query(MESSAGE, projection, "number=?",
					new String[] { number }, null, null, sortOrder);
			// 设置消息已读
			MsgChatManager.getInstance().updateChatReadStatus(getContext().getContentResolver(),
					number, "1");
			break;
		case CALLLOG_NUMBER:
			number = uri.getPathSegments().get(2);
			Debug.i(TAG, "query CALLLOG_NUMBER=" + number);
			cursor = sqliteDatabase.query(CALLLOG, projection, "number=?" + strSele,
					prependArg(number, selectionArgs), null, null, sortOrder);
			break;
		// The id segment is matched against the sort column, and the caller's selection is
		// appended.
		case CALLLOG_ID:
			String id = uri.getPathSegments().get(2);
			Debug.i(TAG, "query CALLLOG_ID=" + id);
			cursor = sqliteDatabase.query(CALLLOG, projection, "sort=?" + strSele,
					prependArg(id, selectionArgs), null, null, sortOrder);
			break;
		case CALLLOGS:
			cursor = sqliteDatabase.query(CALLLOG, projection, selection, selectionArgs, null,
					null, sortOrder);
			break;
		// Friends come back ordered by section_name whatever sortOrder says.
		case FRIENDS_:
			Debug.i(TAG, "query FRIENDS_=41");
			cursor = sqliteDatabase.query(FRIEND, projection, selection, selectionArgs, null, null,
					"section_name");
			break;
		// Only the path number filters here; the caller's selection and arguments are not used.
		case FRIEND_NUMBER:
			number = uri.getPathSegments().get(2);
			Debug.i(TAG, "query FRIEND_NUMBER=" + number);
			cursor = sqliteDatabase.query(FRIEND, projection, "number=?",
					new String[] { number }, null, null, sortOrder);
			break;
		// Only the path value, compared with isfavorite, filters the rows.
		case FRIEND_FAVORITE:
			String favorite = uri.getPathSegments().get(2);
			Debug.i(TAG, "query FRIEND_FAVORITE=" + number);
			cursor = sqliteDatabase.query(FRIEND, projection, "isfavorite=?",
					new String[] { favorite }, null, null, sortOrder);
			break;
		case FRIEND_UPLOAD:
			Debug.i(TAG, "query FRIEND_FAVORITE=" + number);
			String[] strings = new String[] { "name", "number" };
			cursor = sqliteDatabase.query(FRIEND, strings, null, null, null, null, sortOrder);
			break;
		// Matches CONTACT_ID against the path value; control then runs into default, which only
		// breaks, so the cursor is still returned.
		case FRIEND_CONTACTID:
			String contactId = uri.getPathSegments().get(2);
			Debug.i(TAG, "query CONTACT_ID=" + contactId);
			cursor = sqliteDatabase.query(FRIEND, projection, "CONTACT_ID=?",
					new String[] { contactId }, null, null, sortOrder);
		default:
			break;
		}
		return cursor;
	}

	/**
	 * Returns null for every path, so no row URI is handed back to the caller.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Cursor cursor = null;
		String number = "";
		int field = sMatcher.match(uri);
		switch (field) {
		// Plain row insert into message, with no chat summary upkeep.
		case MESSAGE_:
			Debug.i(TAG, "insert MESSAGE_=3");
			sqliteDatabase.insert(MESSAGE, null, values);
			break;
		// Keeps the chat summary in step with the message: looks up a chat row for the number in
		// values, builds summary values from the message, updates or inserts that row, then stores
		// the message itself.
		case MESSAGE_NUMBER:
			Debug.i(TAG, "insert MESSAGE_=22");
			try {
				cursor = sqliteDatabase.query(CHAT, new String[] { "number" }, "number=?",
						new String[] { values.getAsString("number") }, null, null, null);

				ContentValues contentVal = new ContentValues();
				number = values.getAsString("number");
				contentVal.put("number", values.getAsString("number"));
				contentVal.put("name", values.getAsString("name"));
				// direction 0 leaves the chat unread (isreaded 0), any other value marks it read.
				// A missing direction or type key makes getAsInteger return null, unboxing it
				// throws, and the catch below then skips both writes.
				if (values.getAsInteger("direction") == 0) {
					contentVal.put("isreaded", 0);
				} else {
					contentVal.put("isreaded", 1);
				}
				// type is compared with ordinals of Constants.MSG_TYPE, so reordering that enum
				// changes which branch a stored type takes.
				int type = values.getAsInteger("type");
				if (type == Constants.MSG_TYPE.MSG_TEXT.ordinal()) {
					contentVal.put("last_msg", values.getAsString("msg"));
				} else if (type == Constants.MSG_TYPE.MSG_PIC.ordinal()) {
					// Picture messages show a fixed resource string in the summary instead of
					// content.
					contentVal.put("last_msg",
							getContext().getResources().getString(R.string.shortmsg_img));
				} else if (type == Constants.MSG_TYPE.MSG_AUDIO.ordinal()) {
					// audio messages leave last_msg untouched
				} else {
					// Any other type: msg_status 0 stores last_msg 0 and unread; a missing or
					// different status stores an empty last_msg and read.
					if (values.getAsInteger("msg_status") != null
							&& values.getAsInteger("msg_status") == 0) {
						contentVal.put("last_msg", 0);
						contentVal.put("isreaded", 0);
					} else {
						contentVal.put("last_msg", "");
						contentVal.put("isreaded", 1);
					}

				}

				// The message date becomes the chat's last_date, which the CHATS query sorts on,
				// descending.
				contentVal.put("last_date", values.getAsString("date"));

				// 根据联系人名字加入搜索词组
				String loc = Locale.getDefault().getLanguage();
				// Joins parts with Constants.SEARCH_SPLID: pinyin of the contact name (zh locale
				// only), the name, and the number with every Constants.COUNTRY_CODE occurrence
				// removed. For name N and number COUNTRY_CODE followed by 555 in a non-zh locale
				// the result is N, SEARCH_SPLID, 555; with no contact name it is just 555.
				String searchSection;
				String name = ContactsUtil.getContactNameByNumber(getContext(), number);
				if (name != null && !"".equals(name)) {
					if ("zh".equals(loc)) {
						searchSection = Pinyin4jUtil.toPinYin(name) + Constants.SEARCH_SPLID + name
								+ Constants.SEARCH_SPLID
								+ number.replace(Constants.COUNTRY_CODE, "");
					} else {
						searchSection = name + Constants.SEARCH_SPLID
								+ number.replace(Constants.COUNTRY_CODE, "");
					}
				} else {
					searchSection = number.replace(Constants.COUNTRY_CODE, "");
				}
				contentVal.put("search_section", searchSection);

				contentVal.put("type", type);

				// An existing chat row for the number is updated, otherwise a new one is inserted.
				if (cursor != null && cursor.getCount() > 0) {
					sqliteDatabase.update(CHAT, contentVal, "number=?",
							new String[] { values.getAsString("number") });
				} else {
					sqliteDatabase.insert(CHAT, null, contentVal);
				}
				// Strips any caller-supplied search_section key before the incoming values are
				// stored in message.
				values.remove("search_section");
				// 插入消息
				sqliteDatabase.insert(MESSAGE, null, values);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even after a caught exception: closes the lookup cursor and notifies the
				// chat/number/ base URI so observers of the chat list re-query.
				if (cursor != null) {
					cursor.close();
				}
				//发送消息后，更新视图
				Uri ur = Uri
						.parse("content://net.dalverix.contentprovider.ChatMsgProvider/chat/number/");
				getContext().getContentResolver().notifyChange(ur, null);
			}
			break;
		// Raw insert into chat with the values as given.
		case CHAT_:
			Debug.i(TAG, "insert CHAT_=6");
			sqliteDatabase.insert(CHAT, null, values);
			break;
		case FRIEND_:
			Debug.i(TAG, "insert FRIEND_=40");
			sqliteDatabase.insert(FRIEND, null, values);
			break;
		case CALLLOG_:
			Debug.i(TAG, "insert CALLLOG_=30");
			sqliteDatabase.insert(CALLLOG, null, values);
			break;
		// Also a raw insert into chat; the number in the path is not added to the values.
		case CHAT_NUMBER:
			Debug.i(TAG, "insert CHAT_=6");
			sqliteDatabase.insert(CHAT, null, values);
			break;
		}
		// Runs for every path, matched or not, after the write.
		getContext().getContentResolver().notifyChange(uri, null);
		return null;
	}

	/**
	 * Returns 0 whatever number of rows was removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int field = sMatcher.match(uri);
		switch (field) {
		// Removes the whole conversation, messages first and then the chat row, in one
		// transaction; if either delete throws, the exception is logged and endTransaction without
		// setTransactionSuccessful rolls both back.
		case CHAT_NUMBER:
			String number = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CHAT_NUMBER=2 number=" + number);
			try {
				sqliteDatabase.beginTransaction();
				sqliteDatabase.delete(MESSAGE, "number=?", new String[] { number });
				sqliteDatabase.delete(CHAT, "number=?", new String[] { number });
				sqliteDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sqliteDatabase.endTransaction();
			}
			break;
		// Clears both tables in one transaction and, besides the notify on uri at the end,
		// notifies the chat/number/ base URI.
		case CHATS:
			Debug.i(TAG, "delete CHATS ");
			try {
				sqliteDatabase.beginTransaction();
				sqliteDatabase.delete(MESSAGE, null, null);
				sqliteDatabase.delete(CHAT, null, null);
				sqliteDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sqliteDatabase.endTransaction();
			}
			Uri ur = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider/chat/number/");
			getContext().getContentResolver().notifyChange(ur, null);
			break;
		case CALLLOG_NUMBER:
			number = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CHAT_NUMBER=31 number=" + number);
			sqliteDatabase.delete(CALLLOG, "number=?", new String[] { number });
			break;
		// The id segment is matched against the sort column, as in query.
		case CALLLOG_ID:
			String id = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CALLLOG_ID=32 sort=" + id);
			sqliteDatabase.delete(CALLLOG, "sort=?", new String[] { id });
			break;
		// Deletes with the caller's selection, where a null selection clears the whole table, and
		// sets the shared Constants.ISCLEARED flag.
		case CALLLOGS:
			Debug.i(TAG, "delete CALLLOG_=30");
			sqliteDatabase.delete(CALLLOG, selection, selectionArgs);
			Constants.ISCLEARED = true;
			break;
		// Deletes every message for the number, then counts what remains and drops the chat row
		// when nothing is left; both steps share one transaction.
		case MESSAGE_NUMBER:// 删除会话记录
			number = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CHAT_NUMBER=22 number=" + number);
			Cursor cursor = null;
			try {
				sqliteDatabase.beginTransaction();
				sqliteDatabase.delete(MESSAGE, "number=?", new String[] { number });
				cursor = sqliteDatabase.query(MESSAGE, new String[] { "_id" }, "number=?",
						new String[] { number }, null, null, null);

				if (cursor == null || cursor.getCount() <= 0) {
					sqliteDatabase.delete(CHAT, "number=?", new String[] { number });
				}
				sqliteDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				sqliteDatabase.endTransaction();
			}
			break;
		// Deletes one message by number and msg_uuid, then drops the chat row if the number has no
		// messages left. Only the delete runs under the lock on MESSAGE, and no transaction wraps
		// these steps.
		case MESSAGE_NUMBER_UUID:// 删除消息
			Cursor msgCursor = null;
			try {
				List<String> paths = uri.getPathSegments();
				number = paths.get(2);
				String uuid = paths.get(4);
				Debug.i(TAG, "delete MESSAGE_NUMBER_UUID=" + uuid + " number=" + number);
				synchronized (MESSAGE) {
					sqliteDatabase.delete(MESSAGE, "number=? and msg_uuid=?", new String[] {
							number, uuid });
				}

				msgCursor = sqliteDatabase.query(MESSAGE, null, "number=?",
						new String[] { number }, null, null, null);

				if (msgCursor == null || msgCursor.getCount() <= 0) {
					sqliteDatabase.delete(CHAT, "number=?", new String[] { number });
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (msgCursor != null) {
					msgCursor.close();
				}
			}
			break;
		// Same as the uuid case but keyed by msg_id.
		case MESSAGE_NUMBER_MSG:// 删除消息
			Cursor mCursor = null;
			try {
				List<String> paths = uri.getPathSegments();
				number = paths.get(2);
				String msgid = paths.get(4);
				Debug.i(TAG, "delete MESSAGE_NUMBER_MSG=" + msgid + " number=" + number);
				synchronized (MESSAGE) {
					sqliteDatabase.delete(MESSAGE, "number=? and msg_id=?", new String[] { number,
							msgid });
				}
				mCursor = sqliteDatabase.query(MESSAGE, null, "number=?", new String[] { number },
						null, null, null);

				if (mCursor == null || mCursor.getCount() <= 0) {
					sqliteDatabase.delete(CHAT, "number=?", new String[] { number });
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mCursor != null) {
					mCursor.close();
				}
			}
			break;
		// Removes the friend rows for the path number.
		case FRIEND_NUMBER:
			number = uri.getPathSegments().get(2);
			Debug.i(TAG, "delete CHAT_NUMBER=22 number=" + number);
			sqliteDatabase.delete(FRIEND, "number=?", new String[] { number });
			break;
		// Clears the friend table inside a transaction.
		case FRIENDS_:
			Debug.i(TAG, "delete FRIENDS ");
			try {
				sqliteDatabase.beginTransaction();
				sqliteDatabase.delete(FRIEND, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sqliteDatabase.setTransactionSuccessful();
				sqliteDatabase.endTransaction();
			}
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}// end delete

	/**
	 * Returns 0 whatever the row count; the path alone picks the rows, since no case reads
	 * selection or selectionArgs.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int field = sMatcher.match(uri);
		String number = "";
		Debug.i(TAG, "update uri=" + uri + " field=" + field);
		switch (field) {
		// Applies values to the chat row of the path number.
		case CHAT_NUMBER:
			number = uri.getPathSegments().get(2);
			Debug.i(TAG, "update CHAT_NUMBER=2 number=" + number);
			sqliteDatabase.update(CHAT, values, "number=?", new String[] { number });
			break;
		// Applies values to every message of the path number.
		case MESSAGE_NUMBER:
			number = uri.getPathSegments().get(2);
			Debug.i(TAG, "update MESSAGE_NUMBER=22 number=" + number);
			sqliteDatabase.update(MESSAGE, values, "number=?", new String[] { number });
			break;
		case MESSAGE_NUMBER_MSG:
			number = uri.getPathSegments().get(2);
			String msgid = uri.getPathSegments().get(4);
			Debug.i(TAG, "update MESSAGE_MSGID=22 msg_id=" + number);
			// A number segment of "00" widens the match to msg_id alone:
			// message/number/00/msgid/42 updates every row with msg_id 42, while
			// message/number/5/msgid/42 needs both number and msg_id to match.
			if ("00".equals(number)) {
				sqliteDatabase.update(MESSAGE, values, "msg_id=?", new String[] { msgid });
			} else {
				sqliteDatabase.update(MESSAGE, values, "number=? and msg_id=?", new String[] {
						number, msgid });
			}
			break;
		case MESSAGE_NUMBER_UUID:
			// Exceptions here are logged and the method still notifies and returns 0.
			try {
				List<String> paths = uri.getPathSegments();
				number = paths.get(2);
				String uuid = paths.get(4);
				Debug.i(TAG, "update MESSAGE_NUMBER_UUID=" + uuid + " number=" + number);
				sqliteDatabase.update(MESSAGE, values, "number=? and msg_uuid=?", new String[] {
						number, uuid });
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Upsert for a friend inside a transaction: counts rows with the number, updates them when
		// any exist, otherwise inserts values as a new row without adding the path number to them.
		case FRIEND_NUMBER:
			number = uri.getPathSegments().get(2);
			Cursor cursor = null;
			try {
				sqliteDatabase.beginTransaction();
				cursor = sqliteDatabase.query(FRIEND, new String[] { "number" }, "number=?",
						new String[] { number }, null, null, null);
				int count = cursor.getCount();
				if (count > 0) {
					Debug.i(TAG, "update FRIEND_NUMBER=42 number=" + number);
					sqliteDatabase.update(FRIEND, values, "number=?", new String[] { number });
				} else {
					Debug.i(TAG, "insert FRIEND_NUMBER=42 number=" + number);
					sqliteDatabase.insert(FRIEND, null, values);
				}
				sqliteDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				sqliteDatabase.endTransaction();
			}
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}

	/**
	 * Returns only a MIME prefix with no subtype: item/ for chat, chat/number, chat/isreaded and
	 * message/number paths, dir/ for every other path including unmatched ones.
	 */
	@Override
	public String getType(Uri uri) {
		int match = sMatcher.match(uri);
		String prefix = null;
		switch (match) {
		case CHAT_NUMBER:
		case CHAT_:
		case CHAT_ISREAD_COUNT:
		case MESSAGE_NUMBER:
			prefix = "vnd.android.cursor.item/";
			break;
		case FRIEND_:
		case FRIEND_NUMBER:
		case FRIENDS_:
		case MESSAGES:
		case CHATS:
		default:
			prefix = "vnd.android.cursor.dir/";
		}
		return prefix;
	}
}
