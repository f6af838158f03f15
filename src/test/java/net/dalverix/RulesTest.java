package net.dalverix;

import static org.junit.Assert.assertEquals;

import net.dalverix.bean.CallLog;
import net.dalverix.util.ContactsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: number forms and how a call record reads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void numbersTakeTheCountryCodeUnlessInternational() {
		assertEquals("+442071", ContactsUtil.convertPrefix("0044 2071", "+1"));
		assertEquals("+81301", ContactsUtil.convertPrefix("0301", "+81"));
		assertEquals("+15551", ContactsUtil.convertPrefix("5551", "+1"));
		assertEquals("+8613", ContactsUtil.convertPrefix("+8613", "+1"));
		assertEquals("", ContactsUtil.convertPrefix("", "+1"));
	}

	private static int state(String direction, String status, String duration) {
		return new CallLog("1", "+1555", direction, 3, duration, "10:00", "2026-01-01", status, "audio").getState();
	}

	@Test
	public void callRecordStateFollowsDirectionStatusAndDuration() {
		assertEquals(CallLog.CALL_CANCEL, state("CallOutgoing", "CallSuccess", "0"));
		assertEquals(CallLog.CALL_RECE, state("CallOutgoing", "CallSuccess", "12"));
		assertEquals(CallLog.CALL_FAILED, state("CallOutgoing", "CallAborted", "0"));
		assertEquals(CallLog.CALL_DECLINED, state("Callincoming", "CallDeclined", "0"));
		assertEquals(CallLog.CALL_UNRECE, state("Callincoming", "CallMissed", "0"));
		assertEquals(CallLog.CALL_RECE, state("Callincoming", "CallSuccess", "5"));
	}
}
