/*
 * Exercises the message, chat and friend store. The main path goes through MsgChatManager and
 * DalveRixDataBase with the content resolver. Other tests open MsgChatDataBase directly on named
 * database files to check the upgrades from versions 1 and 2 and the SQLiteDatabase overloads of
 * the queries. Inserts of calls and messages also create or update one chat row per number, and
 * the asserts read both sides. The exact counts assume each test starts with an empty store.
 */
package net.dalverix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import net.dalverix.bean.CallLog;
import net.dalverix.bean.ChatMessage;
import net.dalverix.bean.Contact;
import net.dalverix.bean.Msg;
import net.dalverix.R;
import net.dalverix.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message, chat and friend store, through ChatMsgProvider as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Test
	public void textAndCallLogMakeOneChatWithItsMessages() {
		MsgChatManager manager = MsgChatManager.getInstance();
		String number = "+15550001";
		// The call log goes in before the text, which fixes the order asserted below and makes the
		// text the chat's latest entry.
		manager.insertMsg(resolver, new CallLog("1", number, "CallOutgoing",
				Constants.MSG_TYPE.CALL_AUDIO.ordinal(), "12", "10:00", "2026-01-01 10:00:00",
				"CallSuccess", "audio"));
		manager.insertMsg(resolver, new Msg(number, "Ann", "hello", "2026-01-01 10:05:00",
				Constants.MSG_TYPE.MSG_TEXT.ordinal(), 0, "m/1", "3", 0, "", "", "", ""), number);

		List<ChatMessage> chats = manager.queryAllChats(resolver);
		// Both inserts share one number, so they merge into a single chat.
		assertEquals(1, chats.size());
		assertEquals(number, chats.get(0).number);
		assertEquals("hello", chats.get(0).lastMsg);
		assertEquals(0, chats.get(0).isreaded);
		// Read status is passed as the string "0"; the one unread chat matches.
		assertEquals(1, manager.queryChatCountByReadStatue(resolver, "0"));

		List<Msg> msgs = manager.queryAllMessageByNumber(resolver, number);
		// Messages come back oldest first: the call record at 0 carries the duration, the text at
		// 1 its content and id.
		assertEquals(2, msgs.size());
		assertEquals("12", msgs.get(0).duration);
		assertEquals("hello", msgs.get(1).content);
		assertEquals("m/1", msgs.get(1).getMsgId());
	}

	@Test
	public void chatPreviewShowsPictureMissedCallAndReadState() {
		MsgChatManager manager = MsgChatManager.getInstance();
		// A picture message for one number, then a missed incoming call for another at a later
		// time.
		manager.insertMsg(resolver, new Msg("+15550004", "Cy", "/DalveRix/headImage/u1.jpg", "2026-01-01 09:00:00",
				Constants.MSG_TYPE.MSG_PIC.ordinal(), 1, "", "1", 1, "u1", "1", "", ""), "+15550004");
		manager.insertMsg(resolver, new CallLog("2", "+15550005", "Callincoming",
				Constants.MSG_TYPE.CALL_AUDIO.ordinal(), "0", "09:10", "2026-01-01 09:10:00", "CallMissed", "audio"));

		List<ChatMessage> chats = manager.queryAllChats(resolver);
		// The chats are listed newest first, so the 09:10 missed call comes before the 09:00
		// picture.
		assertEquals(2, chats.size());
		ChatMessage missed = chats.get(0);
		assertEquals("+15550005", missed.number);
		// The missed call's preview is its duration "0", and its chat stays unread.
		assertEquals("0", missed.lastMsg);
		assertEquals(0, missed.isreaded);
		// A picture's preview is the localized image label, not the file path that was stored.
		assertEquals(context.getString(R.string.shortmsg_img), chats.get(1).lastMsg);
		assertEquals(1, chats.get(1).isreaded);
	}

	@Test
	public void friendIsFoundByNumberAndListed() {
		DalveRixDataBase db = DalveRixDataBase.getDalveRixDataBase();
		Contact friend = new Contact();
		friend.dalverixPhone = "+15550002";
		friend.name = "Bob";
		friend.signature = "hi";
		friend.sectionName = "B";
		db.updateOrInsertFriend(resolver, friend);
		friend.signature = "changed";
		// The second call updates the row found by number instead of adding one, as the size of 1
		// below confirms.
		db.updateOrInsertFriend(resolver, friend);

		Contact found = db.queryFriendByNumber(resolver, "+15550002");
		assertNotNull(found);
		assertEquals("Bob", found.name);
		assertEquals("changed", found.signature);
		List<Contact> friends = db.queryFriends(resolver);
		assertEquals(1, friends.size());
		assertEquals("+15550002", friends.get(0).dalverixPhone);
	}

	@Test
	public void upgradeFromVersionOneKeepsCallRecords() {
		// Builds a version 1 file by hand, with call records in their own table and a chat table
		// that has no isreaded or type column.
		SQLiteDatabase old = context.openOrCreateDatabase("old.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE callrecord (sort double primary key, number VARCHAR(20), direction VARCHAR(10),"
				+ " duration VARCHAR(20), time VARCHAR(20), date VARCHAR(20), status VARCHAR(20), calltype VARCHAR(8))");
		old.execSQL("CREATE TABLE friend (_id Integer primary key AUTOINCREMENT, number VARCHAR(20), name VARCHAR(20),"
				+ " email VARCHAR(30), signature VARCHAR(255), devicetoken VARCHAR(80), isfavorite Integer,"
				+ " headimguri VARCHAR(100), section_name VARCHAR(60), contact_id Integer, search_section VARCHAR(40))");
		old.execSQL("CREATE TABLE message (_id Integer primary key AUTOINCREMENT, number VARCHAR(20), name VARCHAR(20),"
				+ " msg VARCHAR(255), date VARCHAR(60), type Integer, direction Integer, msg_id VARCHAR(80),"
				+ " msg_status VARCHAR(10), msg_progress double, msg_uuid VARCHAR(80), img_status VARCHAR(60))");
		old.execSQL("CREATE TABLE chat (_id Integer primary key AUTOINCREMENT, number VARCHAR(30), name VARCHAR(20),"
				+ " last_msg VARCHAR(255), last_date VARCHAR(20), search_section VARCHAR(40))");
		// Date and time are stored separately here; the upgrade must join them.
		old.execSQL("INSERT INTO callrecord VALUES (1, '+15550003', 'Callincoming', '0', '09:30', '2025-12-01', 'CallMissed', 'video')");
		// Marking the file as version 1 makes opening it at version 2 run the upgrade from 1.
		old.setVersion(1);
		old.close();

		// The queries run on this handle, not through the provider, so they read the upgraded
		// file.
		SQLiteDatabase db = new MsgChatDataBase(context, "old.db", null, 2).getWritableDatabase();
		List<Msg> msgs = MsgChatManager.getInstance().queryAllMessageByNumber(db, "+15550003");
		assertEquals(1, msgs.size());
		// Worked: date "2025-12-01" and time "09:30" are joined with seconds added, giving
		// "2025-12-01 09:30:00", and calltype "video" maps to the CALL_VIDEO type.
		assertEquals("2025-12-01 09:30:00", msgs.get(0).date);
		assertEquals(Constants.MSG_TYPE.CALL_VIDEO.ordinal(), msgs.get(0).type);
		// The upgrade also creates a chat for the number, whose preview is the call's duration
		// "0".
		Cursor chat = db.rawQuery("SELECT last_msg, isreaded FROM chat WHERE number = ?", new String[] { "+15550003" });
		assertEquals(1, chat.getCount());
		chat.moveToFirst();
		assertEquals("0", chat.getString(0));
		chat.close();
		db.close();
	}

	@Test
	public void favouriteSurvivesAProfileUpdateAndIsClearedWithoutDroppingTheFriend() {
		DalveRixDataBase db = DalveRixDataBase.getDalveRixDataBase();
		Contact friend = new Contact();
		friend.dalverixPhone = "+15550006";
		friend.name = "Dee";
		db.updateOrInsertFriend(resolver, friend);
		// The favourite flag is set before the profile update so the test can see whether the
		// update keeps it.
		db.updateFavorite(resolver, "+15550006", true);
		friend.signature = "new";
		db.updateFriendByNumber(resolver, "+15550006", friend);
		assertTrue(db.isFavorites(resolver, "+15550006"));
		assertEquals("new", db.queryFriendByNumber(resolver, "+15550006").signature);

		// Clearing the favourite must leave the friend row in place, so the name is still found.
		db.deleteFavorites(resolver, "+15550006");
		assertFalse(db.isFavorites(resolver, "+15550006"));
		assertEquals("Dee", db.queryFriendByNumber(resolver, "+15550006").name);
	}

	@Test
	public void databaseOverloadsReadOneNumbersMessagesAndEveryChat() {
		// A new file opened at version 2 gets the current schema; rows are then written with raw
		// SQL so the overloads are checked without the provider.
		SQLiteDatabase db = new MsgChatDataBase(context, "direct.db", null, 2).getWritableDatabase();
		db.execSQL("INSERT INTO message (number, msg, type, direction, msg_id) VALUES ('+15550007', 'a', 0, 0, ''), ('+15550008', 'b', 0, 0, '')");
		db.execSQL("INSERT INTO chat (number, last_msg, type, isreaded) VALUES ('+15550007', 'a', 0, 0), ('+15550008', 'b', 0, 1)");
		List<Msg> msgs = MsgChatManager.getInstance().queryAllMessageByNumber(db, "+15550007");
		assertEquals(1, msgs.size());
		assertEquals("a", msgs.get(0).content);
		List<ChatMessage> chats = MsgChatManager.getInstance().queryAllChats(db);
		assertEquals(2, chats.size());
		assertEquals("+15550008", chats.get(1).number);
		// The second chat carries the read flag 1 that was written for it.
		assertEquals(1, chats.get(1).isreaded);
		db.close();
	}

	@Test
	public void upgradeFromVersionTwoCopiesNoCallRecordAgain() {
		// Version 2 still has the callrecord table, so a record can be written straight into it.
		SQLiteDatabase db = new MsgChatDataBase(context, "two.db", null, 2).getWritableDatabase();
		db.execSQL("INSERT INTO callrecord VALUES (1, '+15550009', 'Callincoming', '0', '09:30', '2025-12-01', 'CallMissed', 'audio')");
		db.close();
		// Reopening at version 3 runs only the 2 to 3 step, which must not copy call records into
		// messages again.
		db = new MsgChatDataBase(context, "two.db", null, 3).getWritableDatabase();
		assertEquals(0, MsgChatManager.getInstance().queryAllMessageByNumber(db, "+15550009").size());
		db.close();
	}
}
