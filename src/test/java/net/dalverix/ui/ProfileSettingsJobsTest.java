/*
 * Checks, through Robolectric and against a stub server, that the user's own profile on the more
 * tab is fetched, edited and saved, and that the settings and about screens store and obey their
 * choices. Most tests register an account and call moreTab, which follows the launch into the main
 * activity and caches it and the more fragment's view in fields that text and the assertions read.
 * Server state is set up or read back through RPCService calls whose callbacks fill
 * AtomicReferences, which StubServerRule.await polls. Switch state is checked by reading
 * SettingSharedPreference keys directly, not by looking at the switches.
 */
package net.dalverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.os.Environment;
import android.os.Process;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import net.dalverix.AppHost;
import net.dalverix.R;
import net.dalverix.StubServerRule;
import net.dalverix.db.MsgChatManager;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.thrift.PersonalInfo;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.Signature;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.AboutActivity;
import net.dalverix.ui.activity.PrivacyPolicyActivity;
import net.dalverix.ui.activity.SetDalveRixActivity;
import net.dalverix.ui.activity.SplashAcitivity;
import net.dalverix.voip.sipengine.RemoteParty;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The own profile on the more tab (shown, edited), the settings screen and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsJobsTest {

	/**
	 * JUnit applies the rule around every test, so each test has the stub server that both the app
	 * and the direct RPC calls talk to.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		// Called first so that each test starts from AppHost's reset state; one settings test
		// calls reset again to stand for a new process.
		AppHost.reset();
		// Makes the shadow report external storage as mounted for every test, rather than leaving
		// it in the shadow's default state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Set by moreTab and null until it runs; the text and stored helpers and the tab clicks depend
	 * on it.
	 */
	private Activity main;
	/** The more tab's view. */
	private View more;

	/** Follows the launch of a registered user and opens the more tab. */
	private void moreTab() throws Exception {
		// The launch is followed to the activity it ends in; for a registered user that activity
		// is cast to FragmentActivity below, so it has to be the main screen.
		main = AppHost.follow(AppHost.launch());
		((ViewGroup) main.findViewById(R.id.view_tabview)).getChildAt(3).performClick();
		StubServerRule.await(() -> true);
		// findFragmentByTag returns null if the more fragment was never added, so a failed tab
		// switch shows up here as a NullPointerException.
		more = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("moreFragment").getView();
	}

	/**
	 * Builds real PNG bytes from an 8x8 ARGB bitmap; the quality value 100 has no effect because
	 * PNG is lossless.
	 */
	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same bytes serve both as a stored head image and as the file a crop would write.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Reads from the cached more view, so it can only be called after moreTab.
	 */
	private String text(int id) {
		return ((TextView) more.findViewById(id)).getText().toString();
	}

	@Test
	public void profileFetchedOnFirstStartIsShown() throws Exception {
		// Only the number is kept; the profile for it is written before the app is launched, so
		// the first start has to fetch it.
		String number = AppHost.registerAccount();
		// the profile as stored at the server from an earlier device
		PersonalInfo info = new PersonalInfo();
		info.setPhoneNumber(number);
		info.setNickName("Ann");
		// The email field is set to the phone number string; the test never checks it.
		info.setEmail(number);
		info.setHeadImage(png());
		AtomicReference<ResultCode> put = new AtomicReference<ResultCode>();
		AtomicReference<ResultCode> sig = new AtomicReference<ResultCode>();
		// A separate service instance is used only to write to the stub, and it is destroyed
		// before moreTab launches the app.
		RPCService service = Robolectric.setupService(RPCService.class);
		// The callback records whatever result code comes back; the wait below only needs both
		// answers to arrive and does not check them for Succeed.
		service.getDalveRixRPC().PutPersonalInfo(info, "dev" + number, (r, m) -> put.set(r));
		service.getDalveRixRPC().PublishSignature(number, "dev" + number, new Signature("Hello", "2020"), (r, m) -> sig.set(r));
		StubServerRule.await(() -> put.get() != null && sig.get() != null);
		service.onDestroy();

		moreTab();
		// The profile arrives asynchronously, so the name is polled until it reads "Ann" instead
		// of being checked once.
		assertTrue(StubServerRule.await(() -> "Ann".equals(text(R.id.tv_user_name))));
		assertEquals("Hello", text(R.id.tv_user_signature));
		// Only the number minus its first three characters has to appear; for "+15550100" that is
		// "550100", so the view may format the prefix in its own way.
		assertTrue(text(R.id.tv_user_bet_number).contains(number.substring(3)));
		// The text itself is the failure message, so a wrong progress value is shown when the
		// assertion fails.
		assertTrue(text(R.id.tv_progress), text(R.id.tv_progress).endsWith("100%"));
	}

	@Test
	public void profileEditedIsSavedAtServerAndShown() throws Exception {
		// The account registered second is the one the app runs as and whose profile is edited;
		// the other one only reads that profile back from the server.
		String other = AppHost.registerAccount();
		String number = AppHost.registerAccount();
		moreTab();
		View save = more.findViewById(R.id.btn_save);
		EditText name = (EditText) more.findViewById(R.id.et_name);
		EditText signature = (EditText) more.findViewById(R.id.et_signature);
		// an empty name is refused
		more.findViewById(R.id.btn_edit).performClick();
		// With the name empty the save is refused: a toast appears and the save button stays
		// visible because edit mode is still on.
		name.setText("");
		save.performClick();
		assertEquals(main.getString(R.string.more_name_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, save.getVisibility());
		// Back leaves edit mode without saving
		name.setText("Zed");
		// Back while editing leaves edit mode and drops "Zed"; the shown name stays empty as it
		// was for the fresh account.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, save.getVisibility());
		assertEquals("", text(R.id.tv_user_name));

		// edit: name, signature and a head picture from the gallery, which crops into the file asked for
		more.findViewById(R.id.btn_edit).performClick();
		name.setText("Bob");
		signature.setText("Hi there");
		more.findViewById(R.id.iv_head).performClick();
		// The picture button in the head dialog starts a chooser, and the gallery intent it wraps
		// carries the "output" Uri the crop is meant to write to.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_picture).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri output = gallery.getParcelableExtra("output");
		// The test writes the PNG to that path itself, as a crop would, and returns RESULT_OK with
		// an empty intent, so the activity has to read the picture from the file it asked for.
		Files.write(new File(output.getPath()).toPath(), png());
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		save.performClick();
		// The save button hides only once the server's answer is handled, so waiting for GONE is
		// waiting for the round trip.
		assertTrue(StubServerRule.await(() -> save.getVisibility() == View.GONE));
		assertEquals(main.getString(R.string.modify_s), ShadowToast.getTextOfLatestToast());
		assertEquals("Bob", text(R.id.tv_user_name));
		assertEquals("Hi there", text(R.id.tv_user_signature));
		// another user gets the new profile from the server
		AtomicReference<PersonalInfo> seen = new AtomicReference<PersonalInfo>();
		// Reads the edited profile as the other account. The callback's parameters come in a
		// different order from PersonalInfo's constructor and are reordered here to id, phone,
		// nick, email, image, sig, allow.
		RPCService.instance().getDalveRixRPC().GetPerosnalInfo(number, other, "dev" + other,
				(r, allow, email, image, id, nick, phone, sig) -> seen.set(new PersonalInfo(id, phone, nick, email, image, sig, allow)));
		assertTrue(StubServerRule.await(() -> seen.get() != null));
		assertEquals("Bob", seen.get().getNickName());
		assertEquals("Hi there", seen.get().getSignature().getMessage());
		// A non-empty head image shows that the cropped file reached the server.
		assertTrue(seen.get().getHeadImage().length > 0);

		// a failed save (the account is gone at the server) says so
		AtomicReference<ResultCode> gone = new AtomicReference<ResultCode>();
		// The stored password defaults to an empty string if the key is missing.
		String password = SettingSharedPreference.getSharedPreferenceUtils().getData(main, "PASSWORD", "");
		RPCService.instance().getDalveRixRPC().DeRectiveUser(number, "dev" + number, password, (r, m) -> gone.set(r));
		// Waiting for Succeed, and not just for any answer, makes sure the account is really gone
		// before the next save.
		assertTrue(StubServerRule.await(() -> gone.get() == ResultCode.Succeed));
		more.findViewById(R.id.btn_edit).performClick();
		name.setText("Cat");
		save.performClick();
		// A failed save still leaves edit mode; only the toast tells the two outcomes apart, and
		// the shown name stays "Bob".
		assertTrue(StubServerRule.await(() -> save.getVisibility() == View.GONE));
		assertEquals(main.getString(R.string.modify_f), ShadowToast.getTextOfLatestToast());
		assertEquals("Bob", text(R.id.tv_user_name));
	}

	/** Clicks the toggle of a row of a settings list. */
	private static void toggle(Activity set, int list, int row) {
		// rows and dividers alternate
		((ViewGroup) set.findViewById(list)).getChildAt(row * 2).findViewById(R.id.btn_setbeechat_item).performClick();
	}

	/**
	 * The default is true, so a missing key reads as on; assertFalse therefore proves that a false
	 * value was actually stored.
	 */
	private boolean stored(String key) {
		return SettingSharedPreference.getSharedPreferenceUtils().getData(main, key, true);
	}

	@Test
	public void settingsAreStoredAndObeyed() throws Exception {
		AppHost.registerAccount();
		moreTab();
		more.findViewById(R.id.tv_settings).performClick();
		Activity set = AppHost.start(AppHost.nextStarted());
		assertTrue(set instanceof SetDalveRixActivity);
		// Rows map to child indexes through toggle's row*2: row 1 is child 2, because dividers
		// take the odd indexes.
		toggle(set, R.id.list_nofication, 0);
		toggle(set, R.id.list_nofication, 1);
		toggle(set, R.id.list_remind, 0);
		toggle(set, R.id.list_remind, 1);
		// After one click on remind row 1 the shock key is false.
		assertFalse(stored("SET_DALVERIX_SHOCK_KEY"));
		// A second click on the same row sets the shock key back to true, so each click flips the
		// stored value.
		toggle(set, R.id.list_remind, 1);
		assertFalse(stored("SET_DALVERIX_FRIEND_JOIN_KEY"));
		assertFalse(stored("SET_DALVERIX_TEXT_MESSAGE_VIEW_KEY"));
		assertFalse(stored("SET_DALVERIX_RINGING_KEY"));
		assertTrue(stored("SET_DALVERIX_SHOCK_KEY"));

		// the phone-book toggle asks first
		toggle(set, R.id.list_photo_book, 0);
		// The phone-book row does not switch right away: it shows a dialog, and the key stays true
		// until the positive button is pressed.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(set.getString(R.string.dialog_msg_address_call_phone), shadowOf(ask).getMessage().toString());
		assertTrue(stored("SET_DALVERIX_CALL_PHONEBOOK_KEY"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The change is posted, so the main looper is idled before the key is read.
		ShadowLooper.idleMainLooper();
		assertFalse(stored("SET_DALVERIX_CALL_PHONEBOOK_KEY"));

		// a text received in the background: no preview, no sound, a vibration
		List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		// Every media source reports a 1000 ms duration so players can be prepared without real
		// audio, and each created player is collected; an empty list proves that no sound was
		// started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		RunningAppProcessInfo bg = new RunningAppProcessInfo(main.getPackageName(), Process.myPid(), null);
		bg.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		// The process list holds only this app at background importance, so the incoming text is
		// handled as if the app were not in front.
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(bg));
		RemoteParty.sendText("+15550100", "hello");
		ContentResolver resolver = main.getContentResolver();
		// Waits until the message has been stored, that is, until the count for read status "0"
		// reaches 1.
		assertTrue(StubServerRule.await(() -> MsgChatManager.getInstance().queryChatCountByReadStatue(resolver, "0") == 1));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification, no player and a vibration pattern match the switches left above:
		// text-message view and ringing off, shock on.
		assertEquals(0, shadowOf(nm).size());
		assertTrue(sounds.isEmpty());
		assertNotNull(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

		// clearing the chat records asks, then empties the recent tab
		((ViewGroup) main.findViewById(R.id.view_tabview)).getChildAt(1).performClick();
		ListView recent = (ListView) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("ChatMsgFragment")
				.getView().findViewById(R.id.lv_chat);
		// The recent tab shows the single received chat before the clear.
		assertTrue(StubServerRule.await(() -> recent.getAdapter().getCount() == 1));
		((ViewGroup) set.findViewById(R.id.list_clear)).getChildAt(0).performClick();
		AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(set.getString(R.string.dialog_clear_records_sms), shadowOf(clear).getMessage().toString());
		// Confirming the dialog clears the records, and the recent list, which is still open in
		// the main activity, drops to zero rows.
		clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(StubServerRule.await(() -> recent.getAdapter().getCount() == 0));
		set.findViewById(R.id.btn_more).performClick();
		assertTrue(set.isFinishing());
	}

	@Test
	public void settingsScreenFirstInANewProcessShowsTheStoredSwitches() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Writes the switch straight into preferences before any screen exists, so the screen can
		// only learn it by reading them.
		SettingSharedPreference.getSharedPreferenceUtils().saveData(app, "SET_DALVERIX_SHOCK_KEY", false);
		AppHost.reset(); // a new process, in which the system brings back the settings screen first
		Activity set = AppHost.start(new Intent(app, SetDalveRixActivity.class));
		// Child 2 of list_remind is remind row 1, the shock row, found without the toggle helper.
		View shock = ((ViewGroup) set.findViewById(R.id.list_remind)).getChildAt(2).findViewById(R.id.btn_setbeechat_item);
		// The background's source resource shows the switch is drawn off.
		assertEquals(R.drawable.ic_off, shadowOf(shock.getBackground()).getCreatedFromResId());
	}

	@Test
	public void settingsAboutAndPrivacyRecreatedFromSavedStateStillWork() throws Exception {
		AppHost.registerAccount();
		moreTab();
		more.findViewById(R.id.tv_settings).performClick();
		// buildActivity is used instead of AppHost.start so that recreate can run the
		// save-and-restore path; the screen must still have its list afterwards.
		Activity set = Robolectric.buildActivity(SetDalveRixActivity.class, AppHost.nextStarted()).setup().recreate().get();
		assertNotNull(set.findViewById(R.id.list_nofication));
		more.findViewById(R.id.tv_about).performClick();
		Activity about = Robolectric.buildActivity(AboutActivity.class, AppHost.nextStarted()).setup().recreate().get();
		about.findViewById(R.id.tv_privacy).performClick();
		Intent privacy = shadowOf(about).getNextStartedActivity();
		assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
		// The privacy page is recreated the same way and must still have its text view.
		assertNotNull(Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().recreate().get().findViewById(R.id.tv_privatepolicy));
	}

	@Test
	public void aboutShowsVersionOpensPrivacyAndCloses() throws Exception {
		AppHost.registerAccount();
		moreTab();
		more.findViewById(R.id.tv_about).performClick();
		Activity about = AppHost.start(AppHost.nextStarted());
		assertTrue(about instanceof AboutActivity);
		String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		// The expected text is the about_version format filled with the package's versionName, so
		// it follows whatever version the build has.
		assertEquals(about.getString(R.string.about_version, version), ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		about.findViewById(R.id.tv_privacy).performClick();
		assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());
	}
}
