/*
 * Runs the friend features built on the phone book under Robolectric against a stub server: the
 * contacts tab, search, contact detail, add and invite, and the people picker. setUp only resets
 * the host, installs the phone book and mounts external storage; each test registers its own
 * account and launches the main screen. Most tests use launchWithFriendBob, which registers a
 * second user at the stub with registerOther and adds that user to the phone book. It then waits
 * until the contacts tab lists the user. The class's own await advances the main looper's clock
 * and calls AppHost.startServices on every round. The tests read the tab through listed(), the
 * friends table through DalveRixDataBase, and started screens through next() or AppHost.start.
 */
package net.dalverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.dalverix.AppHost;
import net.dalverix.PhoneBook;
import net.dalverix.R;
import net.dalverix.StubServerRule;
import net.dalverix.bean.Contact;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.sdk.DalveRixSDK;
import net.dalverix.rpc.thrift.PersonalInfo;
import net.dalverix.rpc.thrift.RPCContact;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.UserDeviceType;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.CallActivity;
import net.dalverix.ui.activity.ChatRoomActivity;
import net.dalverix.ui.activity.ContactDetailActivity;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.ui.activity.VideoScreenActivity;
import net.dalverix.ui.appWidget.MSearchView;
import net.dalverix.ui.appWidget.NumberTextView;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.UIUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Friends from the phone book: the contacts tab, search, contact detail, add/invite, the people picker. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

	/**
	 * The rule surrounds every test; its freshNumber and await helpers are used throughout the
	 * class.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * Not set in setUp; each test that uses it launches or starts the main screen itself.
	 */
	private Activity main;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		PhoneBook.install();
		// No launch happens here, so tests can change settings or register users before the app
		// starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's SD card
	}

	/** Registers another user at the stub with a nickname and head picture; returns its password. */
	private static String registerOther(String number, String nick) throws Exception {
		// If the app's RPCService is already running it is used. Otherwise a temporary one is set
		// up and destroyed at the end, so no second service outlives this call.
		boolean running = RPCService.isready(); // the app's own, once it runs
		RPCService service = running ? RPCService.instance() : Robolectric.setupService(RPCService.class);
		DalveRixSDK rpc = service.getDalveRixRPC();
		AtomicReference<String> code = new AtomicReference<String>();
		// The device id is "dev" plus the number; the same id is passed again to check the code
		// and to put the profile.
		rpc.CreateUser(number, "dev" + number, UserDeviceType.Android, (state, userId, authCode, center) -> code.set(authCode));
		assertTrue(StubServerRule.await(() -> code.get() != null));
		AtomicReference<ResultCode> res = new AtomicReference<ResultCode>();
		rpc.CheckAuthCode(number, code.get(), UserDeviceType.Android, "dev" + number, (r, msg) -> res.set(r));
		assertTrue(StubServerRule.await(() -> res.get() != null));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 PNG becomes the head picture. No signature is set, which the tests later expect to
		// show as the default signature.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		PersonalInfo info = new PersonalInfo();
		info.setPhoneNumber(number);
		info.setNickName(nick);
		info.setHeadImage(png.toByteArray());
		AtomicReference<ResultCode> put = new AtomicReference<ResultCode>();
		rpc.PutPersonalInfo(info, "dev" + number, (r, msg) -> put.set(r));
		assertTrue(StubServerRule.await(() -> put.get() != null));
		if (!running) {
			service.onDestroy();
		}
		// The auth code is returned as the user's password; the tests pass it to DeRectiveUser
		// when the user leaves.
		return code.get();
	}

	/** Runs the main looper with its clock moving (the app posts delayed work) until the condition holds. */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds, each advancing the looper 100 ms and sleeping 50 ms, which gives about
		// 20 seconds of looper time before it returns false.
		for (int i = 0; i < 200; i++) {
			AppHost.startServices();
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static List<Contact> friends() {
		// Returns null when no friend is stored, which one test asserts.
		return DalveRixDataBase.getDalveRixDataBase().queryFriends(RuntimeEnvironment.getApplication().getContentResolver());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The main screen's tab page of that fragment tag. */
	private View page(String tag) {
		// Throws a NullPointerException if no fragment has that tag.
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Takes that tab's fragment off the main screen, as leaving the screen does. */
	private void removeTab(String tag) {
		FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
		fm.beginTransaction().remove(fm.findFragmentByTag(tag)).commit();
		// Runs the removal now rather than on a later looper pass, so the checks right after see
		// the fragment gone.
		fm.executePendingTransactions();
	}

	private ListView friendList() {
		return (ListView) page("contactFragment").findViewById(R.id.lv_pinned);
	}

	/** What the contacts tab lists: names, and section rows as "[X]". */
	private List<String> listed() {
		List<String> rows = new ArrayList<String>();
		ListView list = friendList();
		// An empty result when there is no adapter or the list is hidden, as in the no-friend
		// state.
		if (list.getAdapter() != null && list.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				// A row with a tv_section view is a section header, so one friend named Bob lists
				// as "[[B], Bob]".
				rows.add(row.findViewById(R.id.tv_section) != null ? "[" + text(row, R.id.tv_section) + "]" : text(row, R.id.tv_name));
			}
		}
		return rows;
	}

	/** A registered user with Bob (registered, no signature) in the phone book, on the main screen until Bob is listed. */
	private String launchWithFriendBob() throws Exception {
		AppHost.registerAccount();
		String bob = StubServerRule.freshNumber();
		registerOther(bob, "Bob");
		PhoneBook.add("Bob", bob);
		main = AppHost.follow(AppHost.launch());
		// Waits until the first phone-book upload has run and Bob appears on the contacts tab.
		assertTrue(await(() -> listed().contains("Bob")));
		return bob;
	}

	private Activity next() throws Exception {
		Intent intent = AppHost.nextStarted();
		// Returns null when the app started nothing since the last check.
		return intent == null ? null : AppHost.start(intent);
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the looper so the effect of the positive button runs before the caller checks it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void contactsTabFindsPhoneBookFriendsAndDropsOneWhoLeft() throws Exception {
		String bob = launchWithFriendBob(); // first upload: the whole phone book
		Contact stored = friends().get(0);
		assertEquals(bob, stored.dalverixPhone);
		// Bob set no signature, so the default signature is stored.
		assertEquals(main.getString(R.string.def_singtrue), stored.signature);
		// Bob's head picture is saved under the stored headimguri.
		assertTrue(new File(UIUtils.getSDPath(), BitmapUtil.HEAD_DIR + stored.headimguri).exists());
		assertEquals(View.VISIBLE, main.findViewById(R.id.sideBar).getVisibility());
		// Adapter position 1 is Bob, because position 0 is the [B] section row.
		assertEquals(main.getString(R.string.def_singtrue), text(friendList().getAdapter().getView(1, null, friendList()), R.id.tv_signature));

		String carol = StubServerRule.freshNumber(); // a phone-book change: the diff
		String carolPassword = registerOther(carol, "Carol");
		PhoneBook.add("Carol", carol);
		// Four rows: two section headers and two names.
		assertTrue(await(() -> listed().size() == 4));
		assertEquals("[[B], Bob, [C], Carol]", listed().toString());

		AtomicReference<ResultCode> left = new AtomicReference<ResultCode>();
		// Carol leaves the service using the password that registerOther returned.
		RPCService.instance().getDalveRixRPC().DeRectiveUser(carol, "dev" + carol, carolPassword, (r, msg) -> left.set(r));
		assertTrue(StubServerRule.await(() -> left.get() == ResultCode.Succeed));
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_viewpager);
		pager.setCurrentItem(1);
		pager.setCurrentItem(0); // back on the tab: the change list
		// Once the change list is read, only Bob's section and row remain.
		assertTrue(await(() -> listed().size() == 2));
		assertEquals("[[B], Bob]", listed().toString());

		// Removing Bob's number from the phone book must empty the tab through the app's content
		// observer.
		main.getContentResolver().delete(Phone.CONTENT_URI, Phone.NUMBER + "=?", new String[] { bob }); // removed from the phone book
		assertTrue(await(() -> listed().isEmpty()));
		Thread.sleep(2000); // time a later profile request would take
		// Advances the clock two seconds so any delayed profile result can run; the tab must stay
		// empty.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("[]", listed().toString());

		removeTab("contactFragment"); // its observers go with its view
		// No observer is left on the phone-book URI once the tab's fragment is removed.
		assertTrue(shadowOf(main.getContentResolver()).getContentObservers(Phone.CONTENT_URI).isEmpty());
	}

	@Test
	public void mainScreenBackBeforeTheRpcServiceSyncsOnceItRuns() throws Exception {
		AppHost.registerAccount();
		String bob = StubServerRule.freshNumber();
		registerOther(bob, "Bob");
		// a new process brings the main screen back first: its startup sync finds no RPC service
		main = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), DalveRixActivity.class));
		// Gives the main screen's startup sync time to run while no RPC service exists.
		Thread.sleep(1000);
		RPCService.startService(main);
		// After the service starts, a phone-book change alone must bring Bob onto the list.
		PhoneBook.add("Bob", bob);
		assertTrue(await(() -> listed().contains("Bob")));
	}

	@Test
	public void phoneBookSettingOffUploadsNothing() throws Exception {
		String me = AppHost.registerAccount();
		String bob = StubServerRule.freshNumber();
		registerOther(bob, "Bob");
		PhoneBook.add("Bob", bob);
		// Turned off before the launch, so the first sync already sees the setting.
		SettingSharedPreference.getSharedPreferenceUtils().saveData(RuntimeEnvironment.getApplication(), "SET_DALVERIX_CALL_PHONEBOOK_KEY", false);
		main = AppHost.follow(AppHost.launch());
		Thread.sleep(2000); // time the upload would take
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AtomicReference<List<RPCContact>> book = new AtomicReference<List<RPCContact>>();
		// The server's contact list for this account is asked for directly; it must be empty,
		// meaning nothing was uploaded.
		RPCService.instance().getDalveRixRPC().GetContactList(me, "dev" + me, (r, msg, list) -> book.set(list));
		assertTrue(StubServerRule.await(() -> book.get() != null));
		assertTrue(book.get().isEmpty());
		assertNull(friends());
		// With no friends stored, the no-friend layout is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_nofriend).getVisibility());
	}

	@Test
	public void searchFindsFriendByNameOrNumberAndOpensDetail() throws Exception {
		String bob = launchWithFriendBob();
		// Tapping the tab's header opens the search as an MSearchView dialog.
		page("contactFragment").findViewById(R.id.header).performClick();
		MSearchView search = (MSearchView) ShadowDialog.getLatestDialog();
		assertTrue(search.isShowing());
		ListView results = (ListView) search.findViewById(R.id.lv_search);
		EditText input = (EditText) search.findViewById(R.id.et_input);
		// Searches once by name prefix and once by the characters at positions 4 to 8 of Bob's
		// number; each search must find only Bob.
		for (String part : new String[] { "bo", bob.substring(4, 9) }) {
			input.setText(part);
			assertTrue(part, await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1));
			assertEquals("Bob", text(results.getAdapter().getView(0, null, results), R.id.tv_name));
		}
		shadowOf(results).performItemClick(0);
		Activity detail = next();
		assertTrue(String.valueOf(detail), detail instanceof ContactDetailActivity);
		assertEquals("Bob", text(detail.getWindow().getDecorView(), R.id.tv_name));

		// the phone-book and the favourites searches
		DalveRixDataBase.getDalveRixDataBase().updateFavorite(main.getContentResolver(), bob, true);
		for (int type : new int[] { 2, 3 }) {
			// A new dialog for each search type, closed again before the next one.
			MSearchView other = new MSearchView(main, R.style.popSearchDialog);
			other.setSearType(type);
			other.show();
			ListView found = (ListView) other.findViewById(R.id.lv_search);
			((EditText) other.findViewById(R.id.et_input)).setText("bo");
			assertTrue("type " + type, await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1));
			assertEquals("Bob", text(found.getAdapter().getView(0, null, found), R.id.tv_name));
			other.dismiss();
		}
	}

	@Test
	public void contactDetailShowsFriendAndStartsCallVideoChatAndFavouriteAndInvitesNonUser() throws Exception {
		String bob = launchWithFriendBob();
		String dan = StubServerRule.freshNumber();
		// Position 1 is Bob's row, because position 0 is the section header.
		shadowOf(friendList()).performItemClick(1);
		Activity detail = next();
		assertTrue(String.valueOf(detail), detail instanceof ContactDetailActivity);
		assertEquals("Bob", text(detail.getWindow().getDecorView(), R.id.tv_name));
		assertEquals(main.getString(R.string.def_singtrue), text(detail.getWindow().getDecorView(), R.id.tv_signature));
		// The first phone row shows Bob's number with the mobile type label.
		View phone = ((ViewGroup) detail.findViewById(R.id.lv_phone_list)).getChildAt(0);
		assertEquals(bob, text(phone, R.id.tv_phonenumber));
		assertEquals(Phone.getTypeLabel(detail.getResources(), Phone.TYPE_MOBILE, "").toString(), text(phone, R.id.tv_phonetype));

		// Each of the three buttons must start its own screen: call and video carry Bob's number
		// in "PHONNUMBER".
		detail.findViewById(R.id.layout_freecall).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(bob, call.getStringExtra("PHONNUMBER"));
		detail.findViewById(R.id.layout_freevedio).performClick();
		Intent video = shadowOf(detail).getNextStartedActivity();
		assertEquals(VideoScreenActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(bob, video.getStringExtra("PHONNUMBER"));
		detail.findViewById(R.id.layout_freemsg).performClick();
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());

		detail.findViewById(R.id.rl_favorite).performClick();
		assertTrue(await(() -> detail.findViewById(R.id.iv_check).getVisibility() == View.VISIBLE));
		// The star is shown and the database marks Bob as a favourite.
		assertTrue(DalveRixDataBase.getDalveRixDataBase().isFavorites(detail.getContentResolver(), bob));
		// Bob's row goes (he left) and a reload is asked for: the screen keeps Bob, and the star still works
		DalveRixDataBase.getDalveRixDataBase().deleteFriendByNumber(detail.getContentResolver(), bob);
		// The reload request is sent straight to the static fragment's handler.
		ContactDetailActivity.contactDetailFragment.handler.sendEmptyMessage(ContactDetailActivity.contactDetailFragment.UPDATE_CONTACT_DETAIL);
		detail.findViewById(R.id.rl_favorite).performClick();
		// A second tap clears the star even though Bob's row is gone.
		assertTrue(await(() -> detail.findViewById(R.id.iv_check).getVisibility() == View.GONE));
		assertEquals("Bob", text(detail.getWindow().getDecorView(), R.id.tv_name));

		Contact nonUser = new Contact(); // as the call log opens a number that is no user
		nonUser.dalverixPhone = dan;
		MethodUtil.goToContactDetail(main, nonUser);
		Activity other = next();
		// A number that belongs to no user gets the invite button.
		assertEquals(View.VISIBLE, other.findViewById(R.id.btn_constact_invit).getVisibility());
		other.findViewById(R.id.rl_favorite).performClick();
		// Marking such a number as a favourite is refused with the cannotin message.
		assertEquals(main.getString(R.string.cannotin), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		other.findViewById(R.id.btn_constact_invit).performClick();
		// The invite asks for confirmation first; the SMS intent is started only after that.
		confirm();
		Intent sms = shadowOf(other).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + dan, sms.getDataString());
		assertEquals(main.getString(R.string.sms_invitation), sms.getStringExtra("sms_body"));
	}

	@Test
	public void contactDetailRecreatedFromSavedStateShowsItsPageOnce() throws Exception {
		AppHost.registerAccount();
		main = AppHost.follow(AppHost.launch());
		Contact dan = new Contact();
		dan.dalverixPhone = StubServerRule.freshNumber();
		MethodUtil.goToContactDetail(main, dan);
		// The activity is set up and then recreated from its saved state.
		Activity detail = Robolectric.buildActivity(ContactDetailActivity.class, AppHost.nextStarted()).setup().recreate().get();
		// The recreated screen holds its detail page once, not twice.
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.layout_detail_main)).getChildCount());
		assertTrue(ContactDetailActivity.contactDetailFragment.isAdded()); // the one the contacts tab tells to query again
	}

	@Test
	public void addDialogInvitesChosenNonFriendsAndAddsContact() throws Exception {
		String dan = StubServerRule.freshNumber();
		// Dan is in the phone book but is not registered, so he can only be invited.
		PhoneBook.add("Dan", dan);
		launchWithFriendBob();
		page("contactFragment").findViewById(R.id.btn_add).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		add.findViewById(R.id.btn_invite).performClick();
		// The invite picker is started for a result with the SELECT_INVITATION type.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("SELECT_INVITATION", pick.intent.getStringExtra("SELECT_TYPE"));
		Activity select = AppHost.start(pick.intent);
		ListView all = (ListView) select.findViewById(R.id.lv_all);
		assertEquals(1, all.getAdapter().getCount()); // Bob is a friend: only Dan
		View row = all.getAdapter().getView(0, null, all);
		assertEquals("Dan", text(row, R.id.tv_name));
		row.findViewById(R.id.cb_invite).performClick();
		all.getAdapter().getView(0, null, all); // Dan's row built again, as on a scroll: still one invitee
		select.findViewById(R.id.btn_invite_confirm).performClick();
		assertTrue(select.isFinishing());
		// The picker's result is handed to the main screen by hand, as the host would do.
		shadowOf(main).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		ShadowLooper.idleMainLooper();
		// Confirms the invitation dialog that the result opens; after that an SMS to Dan is
		// started.
		confirm();
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("smsto:" + dan, sms.getDataString());
		assertEquals(main.getString(R.string.sms_invitation), sms.getStringExtra("sms_body"));

		page("contactFragment").findViewById(R.id.btn_add).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_add).performClick();
		// The add button in the same dialog opens the system's insert-contact screen.
		assertEquals(ContactsContract.Intents.Insert.ACTION, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void dialPadTakesNumberPickedFromFriends() throws Exception {
		// Dan is listed in the picker next to Bob, so there is a second row the reused view can be
		// rebound to.
		PhoneBook.add("Dan", StubServerRule.freshNumber());
		String bob = launchWithFriendBob();
		page("dialFragment").findViewById(R.id.ic_head).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The people picker is started for a result with the SELECT_DIAL type.
		assertEquals("SELECT_DIAL", pick.intent.getStringExtra("SELECT_TYPE"));
		Activity select = AppHost.start(pick.intent);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		BitmapUtil.getInstance().doSave(jpeg.toByteArray(), friends().get(0).headimguri); // Bob's new picture, not loaded yet
		ListView all = (ListView) select.findViewById(R.id.lv_all);
		View reused = all.getAdapter().getView(0, null, all); // Bob
		all.getAdapter().getView(1, reused, all); // scrolled: the row now shows Dan
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		// The reused row keeps the default picture, so Bob's late-loaded picture did not land on
		// Dan's row.
		assertEquals(R.drawable.ic_def_pic, shadowOf(((android.widget.ImageView) reused.findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId());
		// Position 0 of the friend list is Bob; picking him finishes the picker.
		shadowOf((ListView) select.findViewById(R.id.lv_friend)).performItemClick(0);
		assertTrue(select.isFinishing());
		shadowOf(main).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		ShadowLooper.idleMainLooper();
		// The dial pad now shows Bob's number.
		assertEquals(bob, ((NumberTextView) page("dialFragment").findViewById(R.id.tv_showphoneNum)).getNumber());
		removeTab("dialFragment"); // left before the name lookup of that number is due
		// Moves the clock past the delayed lookup; the test only requires that this runs without
		// throwing.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}
}
