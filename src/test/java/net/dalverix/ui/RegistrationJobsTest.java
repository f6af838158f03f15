/*
 * Walks a new user from the launcher through the guide, the phone-book question, the registration
 * screen, the country picker, the terms and verification by SMS code or by call, against a stub
 * server that setUp also installs as the HTTP proxy. setUp copies everything printed to System.out
 * into the sms buffer, where codeSentTo finds the code the stub printed for a number. The click
 * and answer helpers idle the main looper after each click so that posted work runs before the
 * next step. toRegistration and agreeToTerms chain the screens, and activity results are passed
 * back by hand with receiveResult, because a started activity here does not return its result by
 * itself.
 */
package net.dalverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalverix.AppHost;
import net.dalverix.R;
import net.dalverix.StubServerRule;
import net.dalverix.bean.AreaId;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.AboutActivity;
import net.dalverix.ui.activity.ClauseActivity;
import net.dalverix.ui.activity.CountryIdActivity;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.ui.activity.GuideActivity;
import net.dalverix.ui.activity.PrivacyPolicyActivity;
import net.dalverix.ui.activity.RegesterActivity;
import net.dalverix.ui.activity.SplashAcitivity;
import net.dalverix.ui.activity.VerificationActivity;
import net.dalverix.ui.appWidget.LoadStatusView;
import net.dalverix.ui.appWidget.PinnedHeaderListView;
import net.dalverix.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start, registration and the pages before it, as a new user goes through them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

	/**
	 * The rule wraps every test; the same stub serves terms, privacy pages, account calls and SMS
	 * codes.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * The application is used for reading preferences and for checking which activity was started
	 * last.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test object is built, before setUp replaces System.out, so the copy can
	 * still print and tearDown can put it back.
	 */
	private final PrintStream stdout = System.out;
	/**
	 * Collects every byte printed during a test; codeSentTo searches it from the start on each
	 * poll.
	 */
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		// tearDown calls this again after aboutOpensThePrivacyPolicy has changed http.proxyPort.
		StubServerRule.useAsHttpProxy();
		// the stub prints each code it issues, as an SMS gateway would send it
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				stdout.write(b);
				sms.write(b);
			}
		}, true));
	}

	@After
	public void tearDown() throws Exception {
		// stdout is restored first so later output is no longer copied into the buffer.
		System.setOut(stdout);
		StubServerRule.useAsHttpProxy();
		AppHost.reset();
	}

	private String pref(String key) {
		// Returns an empty string when the key is missing, so an unstored value fails the equality
		// checks against a number or code.
		return SettingSharedPreference.getSharedPreferenceUtils().getData(app, key, "");
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling right after the click runs the dialogs and activity starts the click posted.
		ShadowLooper.idleMainLooper();
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * For the number "+441234" the pattern is "SMS to \Q+441234\E: your DalveRix code is (\d+)";
	 * quoting is needed because "+" is a regex operator.
	 */
	private String codeSentTo(String number) throws Exception {
		Pattern p = Pattern.compile("SMS to " + Pattern.quote(number) + ": your DalveRix code is (\\d+)");
		AtomicReference<String> code = new AtomicReference<String>();
		// find scans from the start of the whole buffer on every poll, so the earliest code
		// printed for the number is the one returned.
		StubServerRule.await(() -> {
			Matcher m = p.matcher(sms.toString("UTF-8"));
			if (m.find()) {
				code.set(m.group(1));
			}
			return code.get() != null;
		});
		// The result of await is ignored, so this assertion is what reports a missing code, naming
		// the number.
		assertNotNull("no code sent to " + number, code.get());
		return code.get();
	}

	private static String section(ListView list, int position) {
		// Header rows of the list have no item, so a null item confirms the position is a section
		// before its label is read from a freshly built row view.
		assertNull(list.getAdapter().getItem(position));
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_section)).getText().toString();
	}

	/** Launcher → guide → "allow" → the registration screen. */
	private ActivityController<RegesterActivity> toRegistration() throws Exception {
		Activity guide = AppHost.follow(AppHost.launch());
		click(guide, R.id.btn_guid_continue);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Built with a controller instead of AppHost.start because registersByACallInJapan needs
		// the controller to drive the lifecycle.
		return Robolectric.buildActivity(RegesterActivity.class, AppHost.nextStarted()).setup();
	}

	/** Continue → the terms from the stub → agree: the confirm dialog comes up. */
	private AlertDialog agreeToTerms(Activity reg) throws Exception {
		// With a number entered, Continue opens the terms screen instead of the missing-number
		// dialog shown in registersWithTheSmsCode.
		click(reg, R.id.btn_regester_continue);
		Intent terms = AppHost.nextStarted();
		assertEquals(ClauseActivity.class.getName(), terms.getComponent().getClassName());
		Activity clause = AppHost.start(terms);
		TextView text = (TextView) clause.findViewById(R.id.tv_clause);
		// The terms text is loaded from the stub, so it is polled until it starts with the
		// expected title.
		assertTrue(StubServerRule.await(() -> text.getText().toString().startsWith("DalveRix Terms of Service")));
		click(clause, R.id.btn_clause_continue);
		assertTrue(clause.isFinishing());
		// The clause screen's result code and intent are handed to the registration screen by
		// hand; the confirm dialog appears only after that.
		shadowOf(reg).receiveResult(terms, shadowOf(clause).getResultCode(), shadowOf(clause).getResultIntent());
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void firstStartAsksForThePhoneBookAndOpensRegistration() throws Exception {
		Activity guide = AppHost.follow(AppHost.launch());
		assertTrue(String.valueOf(guide), guide instanceof GuideActivity);
		// Three rounds: "yes" stores true, "no" then "no" stores false, "no" then "yes" stores
		// true; a first "no" leads to a second question.
		int yes = DialogInterface.BUTTON_POSITIVE, no = DialogInterface.BUTTON_NEGATIVE;
		int[][] answers = { { yes }, { no, no }, { no, yes } };
		boolean[] stored = { true, false, true };
		for (int i = 0; i < answers.length; i++) {
			click(guide, R.id.btn_guid_continue);
			for (int button : answers[i]) {
				answer(button);
			}
			// The default is the opposite of the expected value, so only a value that was really
			// stored passes.
			assertEquals(stored[i], SettingSharedPreference.getSharedPreferenceUtils().getData(app, "SET_DALVERIX_CALL_PHONEBOOK_KEY", !stored[i]));
			Intent next = shadowOf(app).getNextStartedActivity();
			// Every answer, including a refusal, still leads to the registration screen.
			assertEquals(RegesterActivity.class.getName(), next.getComponent().getClassName());
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void registersWithTheSmsCode() throws Exception {
		Activity reg = toRegistration().get();
		// Continue with no number entered shows the input_phone dialog and does not go on.
		click(reg, R.id.btn_regester_continue);
		assertEquals(reg.getString(R.string.dialog_message_input_phone),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A "+44" number is made from freshNumber with its first two characters replaced; the
		// field gets it without "+44".
		String number = "+44" + StubServerRule.freshNumber().substring(2);
		((EditText) reg.findViewById(R.id.et_phone_num)).setText(number.substring(3));

		// the country list: sections by first letter and a side bar of them; a tap picks
		click(reg, R.id.conutry_id); // the country name
		Intent pick = AppHost.nextStarted();
		assertEquals(CountryIdActivity.class.getName(), pick.getComponent().getClassName());
		Activity countries = AppHost.start(pick);
		PinnedHeaderListView list = (PinnedHeaderListView) countries.findViewById(R.id.myListView);
		ListAdapter areas = list.getAdapter();
		assertEquals("A", section(list, 0));
		View bar = countries.findViewById(R.id.sideBar);
		// The screen-size qualifiers give the side bar a real size; createBitmap would throw for a
		// zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		ShadowCanvas.TextHistoryEvent u = null;
		// Drawing onto a shadow canvas records every letter with its position; the last "U" drawn
		// is kept.
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			if ("U".equals(shadowOf(canvas).getDrawnTextEvent(i).text)) {
				u = shadowOf(canvas).getDrawnTextEvent(i);
			}
		}
		// Text is drawn with y on its baseline, so touching one pixel above it lands inside the
		// "U" cell.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, u.x, u.y - 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, u.x, u.y - 1, 0));
		// Idling 100 ms gives the list time to scroll to the chosen section.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		int first = list.getFirstVisiblePosition();
		assertEquals("U", section(list, first));
		int uk = first;
		// The loop has no body: it only steps forward from the "U" header until the item is United
		// Kingdom.
		while (!"United Kingdom".equals(((AreaId) areas.getItem(++uk)).getArea())) {
		}
		// The child index is the position minus the first visible one, which assumes the row is on
		// screen after the jump.
		list.performItemClick(list.getChildAt(uk - first), uk, uk);
		assertTrue(countries.isFinishing());
		shadowOf(reg).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
		assertEquals("United Kingdom(+44)", ((TextView) reg.findViewById(R.id.conutry_id)).getText().toString());
		// The pick also updates the global COUNTRY_CODE, which the Japan test reads as its
		// default.
		assertEquals("+44", Constants.COUNTRY_CODE);

		// terms, confirm → CreateUser → the code screen
		agreeToTerms(reg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent verify = AppHost.nextStarted();
		assertEquals(VerificationActivity.class.getName(), verify.getComponent().getClassName());
		assertTrue(reg.isFinishing());
		// Waits until the stub has printed a code for this number; it is read before the code
		// screen opens.
		String code = codeSentTo(number);
		Activity verification = AppHost.start(verify);
		EditText etCode = (EditText) verification.findViewById(R.id.et_code);

		// A wrong code brings the sms_check_result toast, no new activity and an unfinished
		// screen.
		etCode.setText("12345");
		click(verification, R.id.btn_regester_continue);
		assertTrue(StubServerRule.await(() -> verification.getString(R.string.sms_check_result).equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(verification.isFinishing());

		etCode.setText(code);
		click(verification, R.id.btn_regester_continue);
		Intent main = AppHost.nextStarted();
		assertEquals(DalveRixActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(number, pref("USER_PHONE"));
		// The verified code is kept as the password.
		assertEquals(code, pref("PASSWORD"));
		assertTrue(verification.isFinishing());
		// The guide's static instance is finished as well, so Back cannot return to it.
		assertTrue(GuideActivity.instance.isFinishing());
		// the main screen starts PhoneService, which registers the SIP account: the dial page shows it online
		Activity dalverix = AppHost.follow(AppHost.start(main));
		TextView online = (TextView) dalverix.findViewById(R.id.tv_onlinestatus);
		assertTrue(StubServerRule.await(() -> dalverix.getString(R.string.tv_online).equals(online.getText().toString())));
	}

	@Test
	@Config(qualifiers = "ja")
	public void registersByACallInJapan() throws Exception {
		ActivityController<RegesterActivity> controller = toRegistration();
		Activity reg = controller.get();
		// Under the "ja" locale the registration screen starts with "+81" without a pick.
		assertEquals("+81", Constants.COUNTRY_CODE);
		String number = "+81" + StubServerRule.freshNumber().substring(2);
		((EditText) reg.findViewById(R.id.et_phone_num)).setText(number.substring(3));
		agreeToTerms(reg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the user calls the number CreateUser answered, then comes back
		Intent call = AppHost.nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes to the number the stub's CreateUser answered.
		assertEquals("tel:0300000000", call.getDataString());
		// Stopping and resuming the screen stands for the user coming back from the call, which
		// finishes registration with no code typed in.
		controller.pause().stop().restart().start().resume();
		Intent main = AppHost.nextStarted();
		assertEquals(DalveRixActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(number, pref("USER_PHONE"));
		// The stored password is the code the stub printed for this number.
		assertEquals(codeSentTo(number), pref("PASSWORD"));
		assertTrue(reg.isFinishing());
		assertTrue(GuideActivity.instance.isFinishing());
	}

	@Test
	public void registrationScreensRecreatedFromSavedStateShowTheirPageOnce() throws Exception {
		for (Class<? extends Activity> cls : Arrays.asList(RegesterActivity.class, ClauseActivity.class, VerificationActivity.class)) {
			// Each screen is recreated from saved state with a USER_PHONE extra, which the
			// verification screen reads.
			Activity page = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("USER_PHONE", "5550100")).setup().recreate().get();
			// Exactly one child in layout_main shows that recreation did not add the page a second
			// time.
			assertEquals(cls.getSimpleName(), 1, ((ViewGroup) page.findViewById(R.id.layout_main)).getChildCount());
			if (page instanceof VerificationActivity) {
				// Back on the verification screen asks for confirmation first instead of leaving
				// at once.
				page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				assertEquals(page.getString(R.string.dialog_smsmessage_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		}
	}

	@Test
	public void startWithAnAccountTheServerDroppedStaysOutOfTheMainScreen() throws Exception {
		String number = AppHost.registerAccount();
		Activity last = AppHost.follow(AppHost.launch());
		assertTrue(String.valueOf(last), last instanceof DalveRixActivity);
		// the server drops the account; then the app starts again
		AtomicReference<ResultCode> dropped = new AtomicReference<ResultCode>();
		// The account is removed with the stored registration id and password, the same ones the
		// app itself uses.
		RPCService.instance().getDalveRixRPC().DeRectiveUser(number, pref(AppHost.REG_ID), pref("PASSWORD"),
				(res, msg) -> dropped.set(res));
		assertTrue(StubServerRule.await(() -> ResultCode.Succeed.equals(dropped.get())));
		// After the reset the launch has to check the account with the server again, and it ends
		// on the splash screen instead of the main screen.
		AppHost.reset();
		last = AppHost.follow(AppHost.launch());
		assertTrue(String.valueOf(last), last instanceof SplashAcitivity);
	}

	@Test
	public void aboutOpensThePrivacyPolicy() throws Exception {
		Activity about = AppHost.start(new Intent(app, AboutActivity.class));
		click(about, R.id.tv_privacy);
		Intent privacy = AppHost.nextStarted();
		assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
		TextView page = (TextView) AppHost.start(privacy).findViewById(R.id.tv_privatepolicy);
		// The policy text comes from the stub through the proxy and is polled until it appears.
		assertTrue(StubServerRule.await(() -> page.getText().toString().contains("DalveRix Privacy Policy")));

		// no server answers: the status view tells the load failed
		System.setProperty("http.proxyPort", "1");
		Activity failed = AppHost.start(privacy);
		LoadStatusView status = (LoadStatusView) failed.findViewById(R.id.loading);
		// Child 1 of the status view is polled for the load-failed text, and the policy text stays
		// empty.
		assertTrue(StubServerRule.await(() -> status.getVisibility() == View.VISIBLE
				&& ((TextView) status.getChildAt(1)).getText().toString().equals(failed.getString(R.string.widget_load_failed))));
		assertEquals("", ((TextView) failed.findViewById(R.id.tv_privatepolicy)).getText().toString());
	}
}
