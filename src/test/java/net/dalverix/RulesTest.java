/*
 * Checks small app rules that need no server. It covers how ContactsUtil.convertPrefix adds a
 * country code, the state a CallLog derives from direction, status and duration, and section
 * positions in SectionListAdapter. It also covers MySideBar after its sections shrink, the titles
 * of the DialogUtil overloads, a push with an empty type, and the invite check box of
 * SelectAdapter. Each test builds its own objects on the Robolectric application or on a freshly
 * set-up Activity, so no test depends on another.
 */
package net.dalverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalverix.adapter.SectionListAdapter;
import net.dalverix.adapter.SelectAdapter;
import net.dalverix.bean.CallLog;
import net.dalverix.bean.Contact;
import net.dalverix.ui.appWidget.MySideBar;
import net.dalverix.ui.appWidget.PinnedHeaderListView;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.DialogUtil;
import net.dalverix.util.PushParserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the jobs rest on: number forms and how a call record reads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void numbersTakeTheCountryCodeUnlessInternational() {
		// A leading 00 is read as an international prefix and the space is dropped, so "0044 2071"
		// becomes "+442071" and the given "+1" is ignored.
		assertEquals("+442071", ContactsUtil.convertPrefix("0044 2071", "+1"));
		// A single leading 0 is replaced by the country code: "0301" with "+81" gives "+81301".
		assertEquals("+81301", ContactsUtil.convertPrefix("0301", "+81"));
		// With no leading zero the code is simply put in front, so "5551" becomes "+15551"; the
		// call tests rely on the same rule when dialled numbers are logged with "+1".
		assertEquals("+15551", ContactsUtil.convertPrefix("5551", "+1"));
		assertEquals("+8613", ContactsUtil.convertPrefix("+8613", "+1"));
		// Empty input gives an empty result rather than a bare country code.
		assertEquals("", ContactsUtil.convertPrefix("", "+1"));
	}

	/**
	 * Only direction, status and duration vary between cases; id, number, type 3, time, date and
	 * "audio" stay fixed, so each assert isolates the state rule.
	 */
	private static int state(String direction, String status, String duration) {
		return new CallLog("1", "+1555", direction, 3, duration, "10:00", "2026-01-01", status, "audio").getState();
	}

	@Test
	public void callRecordStateFollowsDirectionStatusAndDuration() {
		// An outgoing success of duration "0" counts as cancelled, while "12" seconds makes it
		// received: the duration, not the status, separates the two.
		assertEquals(CallLog.CALL_CANCEL, state("CallOutgoing", "CallSuccess", "0"));
		assertEquals(CallLog.CALL_RECE, state("CallOutgoing", "CallSuccess", "12"));
		assertEquals(CallLog.CALL_FAILED, state("CallOutgoing", "CallAborted", "0"));
		assertEquals(CallLog.CALL_DECLINED, state("Callincoming", "CallDeclined", "0"));
		assertEquals(CallLog.CALL_UNRECE, state("Callincoming", "CallMissed", "0"));
		assertEquals(CallLog.CALL_RECE, state("Callincoming", "CallSuccess", "5"));
	}

	/**
	 * Name and section are both set to the letter, which is all the section adapter and the invite
	 * adapter read here.
	 */
	private static Contact inSection(String section) {
		Contact contact = new Contact();
		contact.name = section;
		contact.sectionName = section;
		return contact;
	}

	@Test
	public void everySectionLetterIsKeptAndTheSideBarFollowsNewSections() {
		// A section letter comes back unchanged.
		assertEquals("J", ContactsUtil.isHasSection("J"));
		Context ctx = RuntimeEnvironment.getApplication();
		List<Contact> contacts = new ArrayList<Contact>();
		// "#" first, then two contacts for every letter A to Z, so every section has rows and no
		// letter is dropped.
		contacts.add(inSection("#"));
		for (char c = 'A'; c <= 'Z'; c++) {
			contacts.add(inSection(String.valueOf(c)));
			contacts.add(inSection(String.valueOf(c)));
		}
		MySideBar bar = new MySideBar(ctx);
		SectionListAdapter adapter = new SectionListAdapter(LayoutInflater.from(ctx), contacts, bar, new ListView(ctx));
		// Worked: "#" takes rows 0 and 1, and each of A to Y takes a header plus two contacts, so
		// 25 × 3 = 75 rows follow and Z's header lands at 77.
		assertEquals(2 + 25 * 3, adapter.getPositionForSectionName("Z")); // "#" and its contact, then 3 rows a letter

		// The bar is given a list before it is drawn or touched.
		bar.setListView(new PinnedHeaderListView(ctx));
		// The canvas is 2000 pixels tall so the touch loop below can cover every y the drawn bar
		// spans.
		Canvas canvas = new Canvas(Bitmap.createBitmap(50, 2000, Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		// Drawing again after the shrink lets the bar lay out for two sections before the touches.
		bar.setSections(new String[] { "A", "B" }); // the list reloaded with fewer sections
		bar.draw(canvas);
		for (int y = 0; y < 2000; y++) { // no touch may pick a letter the bar no longer has
			// Each event is a fresh ACTION_DOWN at x 1 with down and event time 0; the test passes
			// if none of the 2000 touches throws.
			bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		}
	}

	@Test
	public void dialogsShowTheirTitlesAndUnknownPushesPlayNothing() {
		// A fully set-up activity gives the dialogs a window to attach to.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogUtil.showConfirmAndCancelDialog(activity, "one", "text", null);
		// Each check reads the latest dialog, so each assert must follow its own show call.
		assertEquals("one", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		DialogUtil.showConfirmAndCancelDialog(activity, "two", "text", "yes", "no", null, null);
		assertEquals("two", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		DialogUtil.showConfirmAndCancelDialog(activity, "three", "text", "yes", "no", null, null, false);
		assertEquals("three", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		// A push whose aps object is empty and whose type is an empty string is parsed, and
		// dividing it yields null.
		assertNull(PushParserUtils.diviedMessage(activity, PushParserUtils.generateMessage("{\"aps\":{},\"type\":\"\"}")));
	}

	@Test
	public void inviteBoxesLeaveWithTheInviteState() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The list holds one contact, so position 0 is the only row.
		SelectAdapter adapter = new SelectAdapter(new ArrayList<Contact>(Arrays.asList(inSection("D"))), activity, null);
		adapter.setInviteState(true);
		// The first bind, in invite state, creates the row that is rebound below.
		View row = adapter.getView(0, null, null);
		adapter.setInviteState(false);
		adapter.getView(0, row, null); // the row bound again out of invite state
		CheckBox box = (CheckBox) row.findViewById(R.id.cb_invite);
		assertEquals(View.GONE, box.getVisibility());
		// Clicking the hidden box must not record an invite, so the invite set stays empty.
		box.performClick();
		assertTrue(adapter.isInviteEmpty());
	}
}
