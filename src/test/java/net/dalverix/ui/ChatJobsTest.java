/*
 * Runs the app's chat features end to end under Robolectric against a stub server, as a registered
 * user would from the launcher. Every test starts from a reset host with a registered account and
 * a launched main screen, and adds a phone-book contact named Alice on a fresh number. Traffic
 * from that number arrives through RemoteParty. The tests then check three places that must agree:
 * the rows that ChatRoomActivity's list adapter builds, the messages MsgChatManager has stored,
 * and the recent tab on the main screen. Background work is waited for by polling with
 * StubServerRule.await. tearDown stops the phone service after every test, whether it passed or
 * failed.
 */
package net.dalverix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.dalverix.AppHost;
import net.dalverix.PhoneBook;
import net.dalverix.R;
import net.dalverix.StubServerRule;
import net.dalverix.bean.Contact;
import net.dalverix.bean.Msg;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.db.MsgChatManager;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.service.PhoneService;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.ChatRoomActivity;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Constants;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.UIUtils;
import net.dalverix.voip.sipengine.RemoteParty;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Chat: the chat room, pictures, the recent tab, as a registered user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	/**
	 * The rule surrounds every test; its freshNumber, await and useAsHttpProxy helpers are used
	 * throughout the class.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * The activity the launch led to. It is used as the context for content-resolver queries, as
	 * the caller of goToChatRoom, and as the holder of the recent tab.
	 */
	private Activity main;
	/**
	 * A number that is new for each test and is listed in the phone book as Alice; every chat in
	 * these tests goes to or from it unless a test makes another number.
	 */
	private String friend;

	/**
	 * The order matters: reset before installing the phone book, and register before launching so
	 * the main screen opens for a registered user. Alice is added only after the launch.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		PhoneBook.install();
		AppHost.registerAccount();
		main = AppHost.follow(AppHost.launch());
		friend = StubServerRule.freshNumber();
		PhoneBook.add("Alice", friend);
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, including failed ones, so the phone service does not carry work
		// into the next test.
		AppHost.stopPhoneService();
	}

	private static String str(int id) {
		// Reads the app's own string resources, so the assertions follow the app's texts instead
		// of fixed literals.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Opens the chat room as the contact detail does; the controller ends it when it finishes. */
	private ActivityController<ChatRoomActivity> openRoom(String number, String name) throws Exception {
		// Only the number and the name are filled in; the room is opened by the same MethodUtil
		// call the app uses, and the intent it starts is picked up with AppHost.nextStarted.
		Contact contact = new Contact();
		contact.dalverixPhone = number;
		contact.name = name;
		MethodUtil.goToChatRoom(main, contact, 303);
		// Builds the activity from that intent and drives it through create, start and resume; the
		// caller holds the controller and must end the activity through leave.
		return Robolectric.buildActivity(ChatRoomActivity.class, AppHost.nextStarted()).setup();
	}

	/** Presses the room's back button; the host then destroys the finished activity. */
	private static void leave(ActivityController<ChatRoomActivity> room) {
		room.get().findViewById(R.id.btn_shortmsg).performClick();
		// Checks that the back button really finished the room before the lifecycle is wound down
		// by hand.
		assertTrue(room.get().isFinishing());
		// Here the test plays the host's part: it steps a finishing activity on through pause,
		// stop and destroy, so the room is fully gone before the recent tab is read.
		room.pause().stop().destroy();
	}

	/** Row i of a list, built by its adapter as the list would. */
	private static View row(ListView list, int i) {
		// Header views take adapter positions, so i is shifted by their count; with one header,
		// row 0 is adapter position 1. A null convertView makes the adapter inflate a new row on
		// every call, so each call shows current data.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String text(View row, int id) {
		// Fails the test with a ClassCastException or NullPointerException if the id is not a
		// TextView in that row.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private List<Msg> stored(String number) {
		// Reads what is stored for the number straight from the database, independent of what any
		// screen shows.
		return MsgChatManager.getInstance().queryAllMessageByNumber(main.getContentResolver(), number);
	}

	/** The gallery and its crop, as the host runs them: the picture goes to the output the app asks for. */
	private static void pickPicture(ChatRoomActivity room) throws Exception {
		pickPicture(room, jpeg());
	}

	private static void pickPicture(ChatRoomActivity room, byte[] picture) throws Exception {
		// The steps are: tap the camera icon, choose the picture button in the dialog, and take
		// the chooser that was started for a result. From the intent wrapped in EXTRA_INTENT, read
		// its "output" URI and write the picture there. Then report RESULT_OK with an empty
		// intent, so the room can find the picture only in that output file.
		room.findViewById(R.id.iv_takepic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_picture).performClick();
		Intent chooser = shadowOf(room).getNextStartedActivityForResult().intent;
		Uri output = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra("output");
		// The bytes must be on disk before the result is delivered below. Passing an empty array
		// leaves an empty file there, which the tests use for a pick that holds no picture.
		Files.write(new File(output.getPath()).toPath(), picture);
		shadowOf(room).receiveResult(chooser, Activity.RESULT_OK, new Intent());
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8x8 bitmap at JPEG quality 90. The download check compares a saved file with the
		// bytes of a second call, so two calls must give equal arrays.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A missed call from number, through the SIP stand-in; waits for its row. */
	private void missedCall(String number) throws Exception {
		// The first wait makes sure the app started an activity for the incoming call before it is
		// hung up. The second wait holds until a CALL_AUDIO row is stored for that number.
		RemoteParty.call(number, false);
		assertTrue(StubServerRule.await(() -> AppHost.nextStarted() != null));
		RemoteParty.hangUp();
		assertTrue(StubServerRule.await(() -> stored(number).stream().anyMatch(m -> m.type == Constants.MSG_TYPE.CALL_AUDIO.ordinal())));
	}

	/** Presses the delete bar the app put over its window, and confirms. */
	private static void confirmDelete(Activity activity) {
		// The delete bar is a view added straight to the window manager rather than to the
		// activity's layout, so it is found among the shadow window manager's views by its
		// iv_delete child. get() throws if no such view exists; the latest dialog is then taken to
		// be the confirmation.
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		wm.getViews().stream().filter(v -> v.findViewById(R.id.iv_delete) != null).findFirst().get()
				.findViewById(R.id.iv_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Lets the app's sounds play; returns the players it creates. */
	static List<ShadowMediaPlayer> sounds() {
		// A copy-on-write list lets the create listener add players while the test streams over
		// the list.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		// Every data source reports 60000 ms of duration and no preparation delay, so the shadow
		// player accepts whatever source the app sets.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	private View recentTab() {
		((ViewPager) main.findViewById(R.id.view_viewpager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("ChatMsgFragment").getView();
	}

	@Test
	public void sendTextShowsSendingThenSentAndTheRecentTab() throws Exception {
		ActivityController<ChatRoomActivity> controller = openRoom(friend, "Alice");
		ChatRoomActivity room = controller.get();
		ListView chat = (ListView) room.findViewById(R.id.lv_chat);
		// the engine's send status waits for this lock, so the row is seen before it
		synchronized (MsgChatManager.getInstance()) {
			((EditText) room.findViewById(R.id.et_inputmsg)).setText("hello");
			room.findViewById(R.id.btn_enter).performClick();
			ShadowLooper.idleMainLooper();
			// The room holds only this message, so it is row 0. The status still reads "sending"
			// because the lock above keeps the send result from arriving.
			assertEquals("hello", text(row(chat, 0), R.id.tv_content));
			assertEquals(str(R.string.msgsending), text(row(chat, 0), R.id.tv_status));
		}
		// Once the lock is released, the same row must change to the sent string.
		assertTrue(StubServerRule.await(() -> str(R.string.msgsucess).equals(text(row(chat, 0), R.id.tv_status))));
		leave(controller);
		// This is read after the room is left, so the recent tab's first chat carries the message
		// that was just sent.
		View chatRow = row((ListView) recentTab().findViewById(R.id.lv_chat), 0);
		assertEquals("Alice", text(chatRow, R.id.tv_name));
		assertEquals("hello", text(chatRow, R.id.tv_lastmsg));
	}

	@Test
	public void receiveTextInTheRoomOnTheRecentTabAndAsANotification() throws Exception {
		// Vibration is turned off under the app's key and the players are captured before any
		// message arrives, so all three incoming messages are counted at the end.
		SettingSharedPreference.getSharedPreferenceUtils().saveData(main, "SET_DALVERIX_SHOCK_KEY", false);
		List<ShadowMediaPlayer> sounds = sounds();
		ActivityController<ChatRoomActivity> controller = openRoom(friend, "Alice");
		ListView chat = (ListView) controller.get().findViewById(R.id.lv_chat);
		RemoteParty.sendText(friend, "hi there");
		// getCount includes the header, so a count above 1 means a message row exists past it.
		assertTrue(StubServerRule.await(() -> chat.getCount() > 1 && "hi there".equals(text(row(chat, 0), R.id.tv_content))));
		leave(controller);

		// the main screen on another tab: the recent tab's count, then the unread row
		RemoteParty.sendText(friend, "again");
		// After leaving the room, the second text must leave exactly one chat with read status
		// "0".
		assertTrue(StubServerRule.await(() -> MsgChatManager.getInstance().queryChatCountByReadStatue(main.getContentResolver(), "0") == 1));
		// Moves the clock forward 500 ms so delayed work for the tab label can run before it is
		// read.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		TextView recentLabel = (TextView) ((ViewGroup) main.findViewById(R.id.view_tabview)).getChildAt(1);
		// The label on the recent tab ends with the unread count, here one chat.
		assertTrue(recentLabel.getText().toString().endsWith("(1)"));
		View chatRow = row((ListView) recentTab().findViewById(R.id.lv_chat), 0);
		assertEquals("again", text(chatRow, R.id.tv_lastmsg));
		assertEquals(View.VISIBLE, chatRow.findViewById(R.id.iv_isreaded).getVisibility());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the app is in the foreground, the incoming message makes no notification.
		assertNull(shadowOf(nm).getNotification(UIUtils.NOTIFICATION_MSG));

		// the app in the background: a notification
		RunningAppProcessInfo bg = new RunningAppProcessInfo(main.getPackageName(), Process.myPid(), null);
		bg.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(bg));
		RemoteParty.sendText(friend, "later");
		assertTrue(StubServerRule.await(() -> shadowOf(nm).getNotification(UIUtils.NOTIFICATION_MSG) != null));
		assertEquals("later", shadowOf(shadowOf(nm).getNotification(UIUtils.NOTIFICATION_MSG)).getContentText());
		// sound on, vibration off, for each of the three
		assertEquals(3, sounds.stream().filter(s -> s.getSourceResId() == R.raw.message).count());
		assertNull(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}

	@Test
	public void sendPictureUploadsItAndSendsItsIdOrMarksTheRowFailed() throws Exception {
		// Mounted external storage gives the room a place to write the cropped picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatRoomActivity room = openRoom(friend, "Alice").get();
		ListView chat = (ListView) room.findViewById(R.id.lv_chat);
		// Uploads go through the stub only while the proxy properties are set. The finally block
		// clears them, so the second pick below cannot reach the upload host.
		StubServerRule.useAsHttpProxy();
		try {
			// the row's result waits for this lock, so its progress is seen first
			synchronized (MsgChatManager.getInstance()) {
				pickPicture(room);
				// The bar shows 100 while the status still reads "sending": the upload has ended,
				// but its result is held back by the lock.
				assertTrue(StubServerRule.await(() -> chat.getCount() > 1
						&& ((ProgressBar) row(chat, 0).findViewById(R.id.pb_pro)).getProgress() == 100));
				assertEquals(str(R.string.msgsending), text(row(chat, 0), R.id.tv_status));
			}
			// Once the lock is released, the stored message's imgStatus must reach "1".
			assertTrue(StubServerRule.await(() -> "1".equals(stored(friend).get(0).imgStatus)));
			Msg sent = stored(friend).get(0);
			assertFalse(sent.messageId.isEmpty()); // the id of the SIP message <img>uuid:date</img>
			AtomicReference<ResultCode> got = new AtomicReference<ResultCode>();
			// Asking the server for the image by msgUUID checks that the upload stored it under
			// that id.
			RPCService.instance().getDalveRixRPC().GetImage(sent.msgUUID, (code, msg, image) -> got.set(code));
			assertTrue(StubServerRule.await(() -> got.get() != null));
			assertEquals(ResultCode.Succeed, got.get());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		pickPicture(room); // the upload host cannot be reached
		// The new picture is row 1 and shows as failed; the first picture stays in row 0.
		assertTrue(StubServerRule.await(() -> chat.getCount() > 2 && str(R.string.msgfailed).equals(text(row(chat, 1), R.id.tv_status))));
	}

	@Test
	public void pickedPictureThatCannotBeUsedSendsNothing() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, a file that holds no picture decodes to none
		ChatRoomActivity room = openRoom(friend, "Alice").get();
		// no storage card ever: a pick from the media store has no file to be cropped into
		ReflectionHelpers.setStaticField(ChatRoomActivity.class, "file", null);
		// Registers MediaStoreRow under the media authority, so the room's query of the picked
		// content URI returns a path.
		Robolectric.setupContentProvider(MediaStoreRow.class, MediaStore.AUTHORITY);
		Uri media = Uri.parse("content://media/external/images/media/1");
		room.findViewById(R.id.iv_takepic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_picture).performClick();
		Intent chooser = shadowOf(room).getNextStartedActivityForResult().intent;
		// The result carries the media URI as its data, and no output file was written.
		shadowOf(room).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(media));

		// Storage is mounted only now, so the picks below do have an output file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pickPicture(room); // no proxy: the upload fails
		// With no proxy set, the upload fails. It is stored once with imgStatus "2", and the first
		// pick stored nothing.
		assertTrue(StubServerRule.await(() -> stored(friend).size() == 1 && "2".equals(stored(friend).get(0).imgStatus)));
		pickPicture(room, new byte[0]); // then one that cannot be read: the first is not sent again
		// Still one message: the empty file added nothing, and the failed picture was not stored
		// again.
		assertEquals(1, stored(friend).size());
	}

	/** The device's media store, as far as the gallery pick reads it: the picture's path. */
	public static class MediaStoreRow extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true tells Android the provider loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever the uri, selection or order, one row with one value is returned.
			// MatrixCursor.addRow throws IllegalArgumentException unless the projection has
			// exactly one column.
			MatrixCursor row = new MatrixCursor(projection);
			row.addRow(new Object[] { "/DCIM/a.jpg" });
			return row;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are accepted and ignored: no URI is returned and no rows are counted.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void textThatOnlyBeginsLikeAPictureIsStoredAsText() throws Exception {
		// The text starts with the picture tag but never closes it.
		RemoteParty.sendText(friend, "<img>no closing tag");
		assertTrue(StubServerRule.await(() -> stored(friend).size() == 1));
		// The content is stored exactly as sent.
		assertEquals("<img>no closing tag", stored(friend).get(0).content);
	}

	@Test
	public void receivePictureIsDownloadedSavedAndOpensInThePhotoViewer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AtomicReference<String> uuid = new AtomicReference<String>();
		// Base64 without line breaks; uploading on Alice's number gives an image id that a chat
		// message can point to.
		RPCService.instance().getDalveRixRPC().PutImage(Base64.encodeToString(jpeg(), Base64.NO_WRAP), friend, (code, msg, id) -> uuid.set(id));
		assertTrue(StubServerRule.await(() -> uuid.get() != null));
		ChatRoomActivity room = openRoom(friend, "Alice").get();
		ListView chat = (ListView) room.findViewById(R.id.lv_chat);
		// A picture message is the uuid and the current formatted date, separated by a colon,
		// inside img tags.
		RemoteParty.sendText(friend, "<img>" + uuid.get() + ":" + UIUtils.formatCurrentDate() + "</img>");
		// Downloaded pictures are saved under the SD path plus HEAD_DIR, named by uuid with
		// ".jpg".
		File saved = new File(UIUtils.getSDPath(), BitmapUtil.HEAD_DIR + uuid.get() + ".jpg");
		// The wait holds until the file exists, the message row is shown, and its progress bar is
		// gone.
		assertTrue(StubServerRule.await(() -> saved.exists() && chat.getCount() > 1
				&& row(chat, 0).findViewById(R.id.pb_pro).getVisibility() == View.GONE));
		assertArrayEquals(jpeg(), Files.readAllBytes(saved.toPath()));
		// Tapping the picture must open the photo viewer, which is shown as a dialog.
		row(chat, 0).findViewById(R.id.rl_pic).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void thePhoneServiceAloneSavesEachPictureUnderItsIdAndTakesAnUnclosedTagAsText() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Two images are uploaded, so the test can check that each download is saved under its own
		// id.
		String[] ids = new String[2];
		for (int i = 0; i < ids.length; i++) {
			AtomicReference<String> uuid = new AtomicReference<String>();
			RPCService.instance().getDalveRixRPC().PutImage(Base64.encodeToString(jpeg(), Base64.NO_WRAP), friend, (code, msg, id) -> uuid.set(id));
			assertTrue(StubServerRule.await(() -> uuid.get() != null));
			ids[i] = uuid.get();
		}
		// The back key finishes the main screen, so no activity is left to handle the incoming
		// messages.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// queued together: the second picture arrives before the first one's download ends
		RemoteParty.sendText(friend, "<img>" + ids[0] + ":" + UIUtils.formatCurrentDate() + "</img>");
		RemoteParty.sendText(friend, "<img>" + ids[1] + ":" + UIUtils.formatCurrentDate() + "</img>");
		RemoteParty.sendText(friend, "<img>not closed");
		// The three messages are stored, and exactly two are pictures with imgStatus "1".
		assertTrue(StubServerRule.await(() -> stored(friend).size() == 3
				&& stored(friend).stream().filter(m -> m.type == Constants.MSG_TYPE.MSG_PIC.ordinal() && "1".equals(m.imgStatus)).count() == 2));
		for (String id : ids) {
			assertTrue(new File(UIUtils.getSDPath(), BitmapUtil.HEAD_DIR + id + ".jpg").exists());
		}
		// The unclosed tag is stored with type MSG_TEXT and its content unchanged.
		assertTrue(stored(friend).stream().anyMatch(m -> "<img>not closed".equals(m.content)
				&& m.type == Constants.MSG_TYPE.MSG_TEXT.ordinal()));
	}

	@Test
	public void deleteCheckedRowsInTheRoomCallsAndFailedPicturesIncluded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The missed call comes first, so it is stored at index 0 and the picture at index 1.
		missedCall(friend);
		ChatRoomActivity room = openRoom(friend, "Alice").get();
		ListView chat = (ListView) room.findViewById(R.id.lv_chat);
		pickPicture(room); // no proxy: the upload fails
		assertTrue(StubServerRule.await(() -> stored(friend).size() == 2 && "2".equals(stored(friend).get(1).imgStatus)));
		((EditText) room.findViewById(R.id.et_inputmsg)).setText("keep me");
		room.findViewById(R.id.btn_enter).performClick();
		// A count of 4 is the header plus the call, the failed picture and the text.
		assertTrue(StubServerRule.await(() -> chat.getCount() == 4));

		chat.getAdapter().getView(0, null, chat).findViewById(R.id.btn_edit).performClick(); // the header
		row(chat, 0).findViewById(R.id.cb_del).performClick();
		row(chat, 1).findViewById(R.id.cb_del).performClick();
		row(chat, 2).findViewById(R.id.cb_del).performClick();
		row(chat, 2).findViewById(R.id.cb_del).performClick(); // unchecked on its rebuilt row: kept
		confirmDelete(room);
		// One message is left in storage, and the list holds the header plus that one row.
		assertTrue(StubServerRule.await(() -> stored(friend).size() == 1 && chat.getCount() == 2));
		assertEquals("keep me", stored(friend).get(0).content);
		assertEquals("keep me", text(row(chat, 0), R.id.tv_content));
	}

	@Test
	public void recentTabListsSearchesDeletesAndOpensChats() throws Exception {
		String stranger = StubServerRule.freshNumber();
		String old = StubServerRule.freshNumber();
		// Inserted straight into the database for a number that is in no phone book, so this chat
		// is older than the ones below.
		MsgChatManager.getInstance().insertMsg(main.getContentResolver(),
				new Msg(old, "", "long ago", "2020-01-02 10:00:00", 0, 0, "m1", "0", 0, "m1", "0", "", ""), old);
		RemoteParty.sendText(friend, "hi");
		assertTrue(StubServerRule.await(() -> stored(friend).size() == 1));
		String sent = UIUtils.formatCurrentDate();
		// Waits until the formatted time changes, so the missed call is at least a second newer
		// than Alice's text and comes first in the list.
		while (sent.equals(UIUtils.formatCurrentDate())) {
			Thread.sleep(50); // the next chat a second later
		}
		missedCall(stranger);

		View tab = recentTab();
		ListView list = (ListView) tab.findViewById(R.id.lv_chat);
		assertTrue(StubServerRule.await(() -> list.getCount() == 3));
		View first = row(list, 0);
		// The stranger is shown by number and carries the stranger badge.
		assertEquals(stranger, text(first, R.id.tv_name));
		assertEquals(View.VISIBLE, first.findViewById(R.id.iv_isstranger).getVisibility());
		assertEquals(str(R.string.call_missed), text(first, R.id.tv_lastmsg));
		// Only the first three characters are compared, taken from the second part of divideTime's
		// result for the current time.
		assertEquals(UIUtils.divideTime(UIUtils.formatCurrentDate())[1].substring(0, 3), text(first, R.id.tv_date).substring(0, 3));
		assertEquals("Alice", text(row(list, 1), R.id.tv_name));
		assertEquals("hi", text(row(list, 1), R.id.tv_lastmsg));
		// The old chat comes last and shows its stored day.
		assertEquals("2020-01-02", text(row(list, 2), R.id.tv_date));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BitmapUtil.getInstance().doSave(jpeg(), UIUtils.convertImgUrl(friend)); // Alice's picture, not loaded yet
		View reused = row(list, 1);
		// The convertView is bound to the first chat, as a scroll would do.
		list.getAdapter().getView(list.getHeaderViewsCount(), reused, list); // scrolled: the row now shows the stranger
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		// After the wait, the reused row still shows the default picture, so Alice's late-loaded
		// picture did not land on the stranger's row.
		assertEquals(R.drawable.ic_def_pic, shadowOf(((android.widget.ImageView) reused.findViewById(R.id.iv_head)).getDrawable()).getCreatedFromResId());

		// a tap opens the chat room, with the way back to the recent tab and Alice as a friend
		Contact alice = new Contact();
		alice.dalverixPhone = friend;
		alice.name = "Alice";
		// Alice is stored as a friend before the tap, so the contact handed to the room reflects
		// that.
		DalveRixDataBase.getDalveRixDataBase().updateOrInsertFriend(main.getContentResolver(), alice);
		list.performItemClick(row(list, 1), 1, 1);
		Intent open = AppHost.nextStarted();
		assertEquals(friend, ((Contact) open.getSerializableExtra("SELECT_ITEM")).dalverixPhone);
		// The contact in the intent has type 1.
		assertEquals(1, ((Contact) open.getSerializableExtra("SELECT_ITEM")).type);
		// Started from the recent tab, the room's back button reads "recent".
		assertEquals(str(R.string.recent), ((Button) AppHost.start(open).findViewById(R.id.btn_shortmsg)).getText().toString());
		list.performItemClick(row(list, 2), 2, 2); // the last unread chat read: the recent tab has no count
		AppHost.start(AppHost.nextStarted());
		TextView recentLabel = (TextView) ((ViewGroup) main.findViewById(R.id.view_tabview)).getChildAt(1);
		// The label returns to the plain tab name, with no count.
		assertTrue(StubServerRule.await(() -> str(R.string.widget_tab_recent).equals(recentLabel.getText().toString())));

		// search by name, then by number
		tab.findViewById(R.id.et_input).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		ListView found = (ListView) search.findViewById(R.id.lv_search);
		((EditText) search.findViewById(R.id.et_input)).setText("ali");
		// Moves the clock forward 500 ms so the search can run its delayed query.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(StubServerRule.await(() -> found.getCount() == 1));
		// The name results' cursor is kept, so the test can see what happens to it when new
		// results replace it.
		android.database.Cursor byName = ((android.widget.CursorAdapter) found.getAdapter()).getCursor();
		((EditText) search.findViewById(R.id.et_input)).setText(stranger.substring(4));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// Column 1 of the result cursor holds the number.
		assertTrue(StubServerRule.await(() -> found.getCount() == 1 && stranger.equals(((android.database.Cursor) found.getAdapter().getItem(0)).getString(1))));
		assertTrue(byName.isClosed()); // the results it replaced
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		assertEquals(stranger, ((Contact) AppHost.nextStarted().getSerializableExtra("SELECT_ITEM")).dalverixPhone);
		// Tapping a result opens the stranger's chat and closes the search dialog.
		assertFalse(search.isShowing());

		// edit mode: delete the checked chat
		tab.findViewById(R.id.btn_edit).performClick();
		// Row 0 is the stranger's chat; confirming the delete removes it from the list and removes
		// its stored messages.
		row(list, 0).findViewById(R.id.cb_delete).performClick();
		confirmDelete(main);
		assertTrue(StubServerRule.await(() -> list.getCount() == 2 && stored(stranger).isEmpty()));
		// Alice's chat moves up into row 0.
		assertEquals("Alice", text(row(list, 0), R.id.tv_name));
	}
}
