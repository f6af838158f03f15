/*
 * Reads and writes call-log and friend records, mostly through a content provider at one fixed
 * authority, with path suffixes such as calllog, calllogs, friend, friends, friend/number/<n> and
 * friend/favorites/1. Two further readers query tables of a SQLiteDatabase directly. Each method
 * builds its URI and maps CallLog or Contact fields to column names when writing, or from fixed
 * cursor positions when reading. The provider call runs under a lock on either the singleton or
 * the FRIEND string, and the cursor is read after that lock is released. Most methods catch every
 * exception and print it, so callers get null, empty or partial results instead of errors.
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
import net.dalverix.bean.Contact;
import net.dalverix.util.Constants;
import net.dalverix.util.Debug;

public class DalveRixDataBase {
	/**
	 * Log tag for every Debug.i call in this class: the simple class name.
	 */
	private final String TAG = DalveRixDataBase.class.getSimpleName();

	/**
	 * Used only as a monitor object by the friend methods that lock on it. The call-log methods
	 * and several friend reads lock on the instance instead, so the two locks do not exclude each
	 * other.
	 */
	private final String FRIEND = "FRIEND";

	/**
	 * The one shared instance, created lazily by getDalveRixDataBase.
	 */
	private static DalveRixDataBase instance;

	/**
	 * Private, so the only way to get an instance is getDalveRixDataBase.
	 */
	private DalveRixDataBase() {
	}

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static DalveRixDataBase getDalveRixDataBase() {
		if (null == instance) {
			instance = new DalveRixDataBase();
		}
		return instance;
	}

	/**
	 * Inserts one call record through the calllog path. cLog.id is stored in the sort column,
	 * which queryCallLogs orders by. Any exception, including one from a null cLog, is printed and
	 * swallowed, so the caller cannot tell whether a row was written.
	 */
	public void insertCallRecord(ContentResolver contentResolver, CallLog cLog) {
		Uri uri = Uri.withAppendedPath(
				Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider"),
				"calllog");
		final ContentValues initialValues;
		try {
			initialValues = new ContentValues();
			initialValues.put("sort", cLog.id);
			initialValues.put("number", cLog.number);
			initialValues.put("direction",
					cLog.direction);
			initialValues.put("duration", cLog.duration);
			initialValues.put("time", cLog.time);
			initialValues.put("date", cLog.date);
			initialValues.put("status", cLog.status);
			initialValues.put("calltype", cLog.callType);
			Debug.i(TAG, "Insert number=" + cLog.number + " direction="
					+ cLog.direction + " duration=" + cLog.duration + " time="
					+ cLog.time + " date=" + cLog.date + " status="
					+ cLog.status + "callType" + cLog.callType);
			// The URI returned by insert is ignored, so the new row's id is not reported back.
			contentResolver.insert(uri, initialValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every row from the calllogs path, ordered by sort ascending, into CallLog objects
	 * whose message type is always the CALL_AUDIO ordinal. The result is never null. It is empty
	 * when the query fails or returns a null cursor, and it holds the rows already read if a later
	 * row fails.
	 */
	public List<CallLog> queryCallLogs(ContentResolver contentResolver) {
		final List<CallLog> cLogs = new ArrayList<CallLog>();
		Cursor cur = null;
		try {
			final Uri uri = Uri
					.withAppendedPath(
							Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider"),
							"calllogs");
			// Only the query itself holds the instance lock; the rows are read after the lock is
			// released.
			synchronized (this) {
				cur = contentResolver.query(uri, null, null, null,
						"sort ASC");
			}
			// Columns are read by position, so this relies on the provider returning sort, number,
			// direction, duration, time, date, status and calltype in that order when the
			// projection is null.
			while (cur.moveToNext()) {
				// Column 0 is read as a double and turned into text, so a stored 3 becomes "3.0"
				// and 1.5 stays "1.5".
				final String id = Double.toString(cur.getDouble(0));
				final String number = cur.getString(1);
				final String direction = cur.getString(2);
				final String duration = cur.getString(3);
				final String dateTime = cur.getString(4);
				final String date = cur.getString(5);
				final String status = cur.getString(6);
				final String callType = cur.getString(7);
				final CallLog callLog = new CallLog(id, number, direction,
						Constants.MSG_TYPE.CALL_AUDIO.ordinal(), duration, dateTime,
						date, status, callType);
				Debug.i(TAG, "query id=" + id + "number=" + number
						+ " direction=" + direction + " duration=" + duration
						+ " time=" + dateTime + " date=" + date + " status="
						+ status + " callType=" + callType);
				cLogs.add(callLog);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cur) {
				cur.close();
			}
		}
		return cLogs;
	}

	/**
	 * Same mapping as the provider version, but it reads the callrecord table of db directly with
	 * no ordering, so rows come back in whatever order SQLite returns.
	 */
	public List<CallLog> queryCallLogs(SQLiteDatabase db) {
		final List<CallLog> cLogs = new ArrayList<CallLog>();
		Cursor cur = null;
		try {
			synchronized (this) {
				cur = db.query("callrecord", null, null,
						null, null, null, null);
			}
			while (cur.moveToNext()) {
				final String id = Double.toString(cur.getDouble(0));
				final String number = cur.getString(1);
				final String direction = cur.getString(2);
				final String duration = cur.getString(3);
				final String dateTime = cur.getString(4);
				final String date = cur.getString(5);
				final String status = cur.getString(6);
				final String callType = cur.getString(7);
				final CallLog callLog = new CallLog(id, number, direction,
						Constants.MSG_TYPE.CALL_AUDIO.ordinal(), duration, dateTime,
						date, status, callType);
				Debug.i(TAG, "query id=" + id + "number=" + number
						+ " direction=" + direction + " duration=" + duration
						+ " time=" + dateTime + " date=" + date + " status="
						+ status + " callType=" + callType);
				cLogs.add(callLog);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cur) {
				cur.close();
			}
		}
		return cLogs;
	}

	/**
	 * Deletes call-log rows matched by the calllog/number/<number> path. The whole method holds
	 * the instance lock, and exceptions from the resolver are not caught here.
	 */
	public synchronized void deleteCallLogsByNumber(
			ContentResolver contentResolver, final String number) {
		final Uri contentUri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		Uri uri = Uri.withAppendedPath(contentUri,
				"calllog/number/" + number);
		contentResolver.delete(uri, null, null);
	}

	/**
	 * Deletes the call-log row matched by the calllog/id/<id> path under the instance lock;
	 * exceptions propagate to the caller.
	 */
	public synchronized void deleteCallLogsById(
			ContentResolver contentResolver, final String id) {
		final Uri contentUri = Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		Uri uri = Uri.withAppendedPath(contentUri,
				"calllog/id/" + id);
		contentResolver.delete(uri, null, null);
	}

	/**
	 * Deletes through the calllogs path, the same path queryCallLogs reads from, passing no
	 * selection.
	 */
	public synchronized void deleteAllLogs(ContentResolver contentResolver) {
		final Uri uri = Uri
				.withAppendedPath(
						Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider"),
						"calllogs");
		contentResolver.delete(uri, null, null);
	}

	/**
	 * Reads all friends from the friends path into Contact objects with type 1. The result is
	 * null, not an empty list, when there are no rows or the query fails before the list is
	 * created.
	 */
	public List<Contact> queryFriends(ContentResolver contentResolver) {
		List<Contact> mFriendsList = null;
		Cursor cur = null;
		try {
			final Uri uri = Uri
					.withAppendedPath(
							Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider"),
							"friends");
			synchronized (this) {
				cur = contentResolver.query(uri, null, null, null, null);
			}

			// The list is created only when count > 0. With zero rows the loop body never runs, so
			// the null list is never used.
			int count = cur.getCount();
			if (count > 0) {
				mFriendsList = new ArrayList<Contact>();
			}

			while (cur.moveToNext()) {
				final Contact c = new Contact();
				// Column 0 is skipped. Positions 1 to 10 are read as number, name, email,
				// signature, devicetoken, isfavorite, headimguri, section name, contact id and
				// search section. mobliePhone is given the same number.
				c.dalverixPhone = cur
						.getString(1);
				c.mobliePhone = c.dalverixPhone;
				c.name = cur.getString(2);
				c.email = cur.getString(3);
				c.signature = cur
						.getString(4);
				
				c.devicetoken = cur
						.getString(5);
				c.isFavorite = cur
						.getInt(6);
				c.headimguri = cur.getString(7);
				c.sectionName = cur.getString(8);
				c.contactid = cur.getLong(9);
				c.searchSection = cur.getString(10);
				c.type = 1;
				Debug.i(TAG,
						"queryFriends number=" + c.dalverixPhone + " name="
								+ c.name + " email=" + c.email + " signature="
								+ c.signature + " devicetoken=" + c.devicetoken
								+ " headimguri=" + c.headimguri
								+ " sectionname=" + c.sectionName);
				mFriendsList.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cur) {
				cur.close();
			}
		}
		return mFriendsList;
	}
	
	/**
	 * Looks up the friend/contactid/<id> path. If several rows come back, each one replaces c, so
	 * the last row wins. The result is null when no row matches or the query fails.
	 */
	public Contact queryFriendByContactID(ContentResolver contentResolver,
			long contactId) {
		Contact c = null;
		Cursor cur = null;
		try {
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");

			Uri uri = Uri.withAppendedPath(contentUri,
					"friend/contactid/" + contactId);
			synchronized (this) {
				cur = contentResolver.query(uri, null, null, null, null);
			}

			while (cur.moveToNext()) {

				c = new Contact();
				c.dalverixPhone = cur
						.getString(1);
				c.mobliePhone = c.dalverixPhone;
				c.name = cur.getString(2);
				c.email = cur.getString(3);
				c.signature = cur
						.getString(4);
				c.devicetoken = cur
						.getString(5);
				c.isFavorite = cur
						.getInt(6);
				c.headimguri = cur.getString(7);
				c.sectionName = cur.getString(8);
				c.contactid = cur.getLong(9);
				c.searchSection = cur.getString(10);
				c.type = 1;

				Debug.i(TAG,
						"queryFriendByContactID number=" + c.dalverixPhone
								+ " name=" + c.name + " email=" + c.email
								+ " signature=" + c.signature + " devicetoken="
								+ c.devicetoken + " headimguri=" + c.headimguri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return c;
	}

	/**
	 * Same mapping as the provider version, but it reads the friend table of db directly.
	 * mobliePhone is not set here, and null is returned when the table is empty.
	 */
	public List<Contact> queryFriends(SQLiteDatabase db) {
		List<Contact> mFriendsList = null;
		Cursor cur = null;
		try {
			synchronized (this) {
				cur = db.query("friend", null, null,
						null, null, null, null);
			}
			int count = cur.getCount();
			if (count > 0) {
				mFriendsList = new ArrayList<Contact>();
			}

			while (cur.moveToNext()) {
				final Contact c = new Contact();
				c.dalverixPhone = cur.getString(1);
				c.name = cur.getString(2);
				c.email = cur.getString(3);
				c.signature = cur
						.getString(4);
				
				c.devicetoken = cur.getString(5);
				c.isFavorite = cur
						.getInt(6);
				c.headimguri = cur.getString(7);
				c.sectionName = cur.getString(8);
				c.contactid = cur.getLong(9);
				c.searchSection = cur.getString(10);
				c.type = 1;
				// The log also reads column 0 as a string, which is why the mapping above starts
				// at position 1.
				Debug.i(TAG,
						"_id=" + cur.getString(0) + "number="
								+ c.dalverixPhone + " name=" + c.name
								+ " email=" + c.email + " signature="
								+ c.signature + " devicetoken=" + c.devicetoken
								+ " headimguri=" + c.headimguri);
				mFriendsList.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cur) {
				cur.close();
			}
		}

		return mFriendsList;
	}

	/**
	 * Looks up the friend/number/<number> path using the same column positions as queryFriends;
	 * the last matching row wins. The result is null when nothing matches. mobliePhone is not set
	 * and nothing is logged.
	 */
	public Contact queryFriendByNumber(ContentResolver contentResolver,
			String number) {
		Contact fri = null;
		Cursor cur = null;
		try {
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");

			Uri uri = Uri.withAppendedPath(contentUri,
					"friend/number/" + number);
			synchronized (this) {
				cur = contentResolver.query(uri, null, null, null, null);
			}

			while (cur.moveToNext()) {
				fri = new Contact();

				fri.dalverixPhone = cur
						.getString(1);
				fri.name = cur.getString(2);
				fri.email = cur.getString(3);
				fri.signature = cur
						.getString(4);
				
				fri.devicetoken = cur
						.getString(5);
				fri.isFavorite = cur
						.getInt(6);
				fri.headimguri = cur.getString(7);
				fri.sectionName = cur.getString(8);
				fri.contactid = cur.getInt(9);
				fri.searchSection = cur.getString(10);
				
				fri.type = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return fri;
	}

	/**
	 * Only the name column is projected, so position 0 is the name. The result is "" when no row
	 * matches or the query fails, and the last row's name when several rows match.
	 */
	public String queryFriendNameByNumber(ContentResolver contentResolver,
			String number) {
		String name = "";
		Cursor cur = null;
		try {
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
			Uri uri = Uri.withAppendedPath(contentUri,
					"friend/number/" + number);
			synchronized (this) {
				cur = contentResolver.query(uri, new String[] {"name"}, null, null,
						null);
			}

			while (cur.moveToNext()) {
				name = cur.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return name;
	}

	/**
	 * Returns an open cursor over the friends path, or null if the provider returns none; the
	 * caller owns the cursor and must close it. Nothing is caught here, so exceptions reach the
	 * caller.
	 */
	public Cursor getFriendsCursor(ContentResolver contentResolver) {
		Cursor cursor = null;
		final Uri uri = Uri
				.withAppendedPath(
						Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider"),
						"friends");
		synchronized (FRIEND) {
			cursor = contentResolver.query(uri, null, null, null, null);
		}
		return cursor;
	}

	/**
	 * Writes one friend through the friend path using the column names that the readers map by
	 * position. isfavorite is not put, and only the insert itself holds the FRIEND lock.
	 */
	public void insertFriend(ContentResolver contentResolver, Contact fri) {
		final ContentValues initialValues;
		try {
			final Uri uri = Uri.withAppendedPath(
					Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider"),
					"friend");
			initialValues = new ContentValues();
			initialValues.put("number",
					fri.dalverixPhone);
			initialValues.put("name", fri.name);
			initialValues.put("email", fri.email);
			initialValues.put("signature",
					fri.signature);
			initialValues.put("devicetoken",
					fri.devicetoken);
			initialValues.put("headimguri",
					fri.headimguri);
			initialValues.put("section_name",
					fri.sectionName);
			initialValues.put("contact_id",
					fri.contactid);
			initialValues.put("search_section",
					fri.searchSection);
			Debug.i(TAG, "insertFriend number=" + fri.dalverixPhone + " name="
					+ fri.name + " email=" + fri.email + " signature="
					+ fri.signature + " devicetoken=" + fri.devicetoken
					+ " headimguri=" + fri.headimguri+"contact_id="+fri.contactid);
			synchronized (FRIEND) {
				contentResolver.insert(uri, initialValues);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts each friend separately, taking the FRIEND lock once per insert, so other friend
	 * calls can run between rows. If one element fails, for example a null Contact, the loop
	 * stops. Earlier rows stay inserted and later ones are skipped.
	 */
	public void insertFriend(ContentResolver contentResolver,
			List<Contact> friendsList) {
		ContentValues initialValues;
		Cursor c = null;
		try {
			final Uri uri = Uri.withAppendedPath(
					Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider"),
					"friend");
			int size = friendsList.size();
			for (int i = 0; i < size; ++i) {
				final Contact fri = friendsList.get(i);
				initialValues = new ContentValues();
				initialValues.put("number",
						fri.dalverixPhone);
				initialValues.put("name",
						fri.name);
				initialValues.put("email",
						fri.email);
				initialValues.put("signature",
						fri.signature);
				initialValues.put("devicetoken",
						fri.devicetoken);
				initialValues.put("headimguri",
						fri.headimguri);
				initialValues.put("section_name",
						fri.sectionName);
				initialValues.put("contact_id",
						fri.contactid);
				initialValues.put("search_section",
						fri.searchSection);
				Debug.i(TAG, "insertFriend number=" + fri.dalverixPhone
						+ " name=" + fri.name + " email=" + fri.email
						+ " signature=" + fri.signature + " devicetoken="
						+ fri.devicetoken + " headimguri=" + fri.headimguri);
				synchronized (FRIEND) {
					contentResolver.insert(uri, initialValues);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
	}

	/**
	 * Sends one update to the friend/number/<dalverixPhone> path carrying every profile field,
	 * number and name included.
	 */
	public void updateOrInsertFriend(ContentResolver contentResolver, Contact fri) {
		final ContentValues initialValues;
		try {
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
			Uri uri = Uri.withAppendedPath(contentUri,
					"friend/number/" + fri.dalverixPhone);
			initialValues = new ContentValues();
			initialValues.put("number",
					fri.dalverixPhone);
			initialValues.put("name", fri.name);
			initialValues.put("email", fri.email);
			initialValues.put("signature",
					fri.signature);
			initialValues.put("devicetoken",
					fri.devicetoken);
			initialValues.put("headimguri",
					fri.headimguri);
			initialValues.put("section_name",
					fri.sectionName);
			initialValues.put("contact_id",
					fri.contactid);
			initialValues.put("search_section",
					fri.searchSection);
			synchronized (FRIEND) {
				// Updates the rows whose number matches fri.dalverixPhone. isfavorite is not in the
				// values, so the favourite flag is left as it was.
				contentResolver.update(uri, initialValues, null, null);
			}
			// Logged after the update whether or not any row matched.
			Debug.i(TAG, " updateOrInsertFriend ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Projects only the number column and returns true when at least one row matches. A failed or
	 * null query prints the exception and returns false.
	 */
	public boolean isExistFriend(ContentResolver contentResolver, String number) {
		Cursor c = null;
		try {
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
			final Uri uri = Uri.withAppendedPath(contentUri,
					"friend/number/" + number);
			synchronized (FRIEND) {
				c = contentResolver.query(uri,
						new String[] { "number" },
						null, null, null);
			}
			final int count = c.getCount();
			if (count > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Returns the number of every friend. The result is null when there are none.
	 */
	public List<String> getFriendNumbers(ContentResolver contentResolver) {
		// The list is created only when the count is above zero; otherwise the method returns
		// null.
		Cursor c = null;
		List<String> friList = null;
		try {
			final Uri uri = Uri
					.withAppendedPath(
							Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider"),
							"friends");
			synchronized (FRIEND) {
				c = contentResolver
						.query(uri,
								new String[] { "number" },
								null, null, null);
			}
			final int count = c.getCount();
			if (count > 0) {
				friList = new ArrayList<String>();
			}
			// With zero rows the loop does not run, so the null friList is never dereferenced.
			while (c.moveToNext()) {
				friList.add(c
						.getString(0));
			}
			Debug.i(TAG, " getFriendCount count=" + count);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
		return friList;
	}

	/**
	 * The row is picked by the phone argument, not by c.dalverixPhone. Only email, signature,
	 * devicetoken, headimguri and section_name are written from c.
	 */
	public void updateFriendByNumber(ContentResolver contentResolver,
			String phone, Contact c) {
		try {
			Debug.i(TAG, " updateFriendByNumber ");
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
			final Uri uri = Uri.withAppendedPath(contentUri,
					"friend/number/" + phone);
			final ContentValues initialValues = new ContentValues();
			initialValues.put("email", c.email);
			initialValues
					.put("signature", c.signature);
			initialValues.put("devicetoken",
					c.devicetoken);
			initialValues.put("headimguri",
					c.headimguri);
			initialValues.put("section_name",
					c.sectionName);
			// isfavorite is not in the values, so the favourite flag is left as it was. Name and
			// number are not changed.
			// This update runs without the FRIEND lock, unlike the other friend writes.
			contentResolver.update(uri, initialValues, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the rows at the friend/number/<phone> path under the FRIEND lock; exceptions are
	 * printed and swallowed.
	 */
	public void deleteFriendByNumber(ContentResolver contentResolver,
			String phone) {
		try {
			Debug.i(TAG, " deleteFavorites ");
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
			final Uri uri = Uri.withAppendedPath(contentUri,
					"friend/number/" + phone);
			synchronized (FRIEND) {
				contentResolver.delete(uri, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes through the friends path with no selection, under the FRIEND lock.
	 */
	public void deleteFriends(ContentResolver contentResolver) {
		try {
			Debug.i(TAG, " deleteFriends ");
			final Uri uri = Uri.withAppendedPath(
					Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider"),
					"friends");
			synchronized (FRIEND) {
				contentResolver.delete(uri, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the favourite flag of the friend with this number; the friend row stays.
	 */
	public void deleteFavorites(ContentResolver contentResolver, String phone) {
		try {
			Debug.i(TAG, " deleteFavorites ");
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
			final Uri uri = Uri.withAppendedPath(contentUri,
					"friend/number/" + phone);
			final ContentValues initialValues = new ContentValues();
			// Writing 0 gives the same result as updateFavorite(contentResolver, phone, false).
			initialValues.put("isfavorite", 0);
			synchronized (FRIEND) {
				contentResolver.update(uri, initialValues, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Projects only isfavorite for the number, and the last row's value is kept. Only an exact 1
	 * counts as a favourite, so 0 or 2 gives false. No matching row, or a failure, also gives
	 * false.
	 */
	public boolean isFavorites(ContentResolver contentResolver, String phone) {
		Cursor c = null;
		try {
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
			final Uri uri = Uri.withAppendedPath(contentUri,
					"friend/number/" + phone);
			int isFavorite = 0;
			synchronized (FRIEND) {
				c = contentResolver.query(uri,
						new String[] { "isfavorite" },
						null, null, null);
			}
			while (c.moveToNext()) {
				isFavorite = c.getInt(0);
			}

			if (isFavorite == 1) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Reads the friend/favorites/1 path with the same positions as queryFriends, reusing fri for
	 * each row. searchSection and mobliePhone are left unset. The result is null when there are no
	 * favourites or the query fails early.
	 */
	public List<Contact> queryFavorites(ContentResolver contentResolver) {
		Contact fri = null;
		List<Contact> mFavoritesList = null;
		Cursor cur = null;
		try {
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");

			Uri uri = Uri.withAppendedPath(contentUri,
					"friend/favorites/1");

			synchronized (FRIEND) {
				cur = contentResolver.query(uri, null, null, null, null);
			}

			int count = cur.getCount();
			if (count > 0) {
				mFavoritesList = new ArrayList<Contact>();
			}
			while (cur.moveToNext()) {
				fri = new Contact();

				fri.dalverixPhone = cur
						.getString(1);
				fri.name = cur.getString(2);
				fri.email = cur.getString(3);
				fri.signature = cur
						.getString(4);
				fri.devicetoken = cur
						.getString(5);
				fri.isFavorite = cur
						.getInt(6);
				fri.headimguri = cur.getString(7);
				fri.sectionName = cur.getString(8);
				fri.contactid = cur.getInt(9);
				fri.type = 1;
				Debug.i(TAG,
						"number=" + fri.dalverixPhone + " name=" + fri.name
								+ " email=" + fri.email + " signature="
								+ fri.signature + " devicetoken="
								+ fri.devicetoken + " headimguri="
								+ fri.headimguri);

				mFavoritesList.add(fri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return mFavoritesList;
	}

	/**
	 * Returns an open cursor over the favourites path, or null if the provider returns none. The
	 * caller must close it, and exceptions are not caught here.
	 */
	public Cursor getFavoriteCursor(ContentResolver contentResolver) {
		Cursor cursor = null;
		Debug.i(TAG, " getFavoriteCursor ");
		final Uri contentUri = Uri
				.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
		final Uri uri = Uri.withAppendedPath(contentUri,
				"friend/favorites/1");
		synchronized (FRIEND) {
			cursor = contentResolver.query(uri, null, null, null, null);
		}
		return cursor;
	}

	/**
	 * Sets isfavorite to 1 when the flag is true and 0 otherwise, on the rows at the
	 * friend/number/<phone> path, under the FRIEND lock.
	 */
	public void updateFavorite(ContentResolver contentResolver, String phone,
			boolean isfavorite) {
		try {
			Debug.i(TAG, " updateFavorite ");
			final Uri contentUri = Uri
					.parse("content://net.dalverix.contentprovider.ChatMsgProvider");
			final Uri uri = Uri.withAppendedPath(contentUri,
					"friend/number/" + phone);
			final ContentValues initialValues = new ContentValues();
			if (isfavorite) {
				initialValues.put("isfavorite",
						1);
			} else {
				initialValues.put("isfavorite",
						0);
			}
			synchronized (FRIEND) {
				contentResolver.update(uri, initialValues, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
