/*
 * Holds process-wide state as plain static fields that nothing guards. Every class reads and
 * writes the same values, which last only as long as the process. friends and changeFriends stay
 * null until a server call fills them.
 */
package net.dalverix.util;

import java.util.List;

import net.dalverix.bean.Friend;

/**
 * Values shared across the app. COUNTRY_CODE and DEVICE_ID_DEF change at run time (the chosen
 * country, the device's ANDROID_ID); the rest are keys, flags and the last friend lists.
 */
public class Constants {

	/** Current country code with "+"; the default area code of pref SHARE_AREA_CODE. */
	public static String COUNTRY_CODE = "+1";

	/** Fallback device id, set to ANDROID_ID by SplashAcitivity. */
	public static String DEVICE_ID_DEF = "";

	/** Set when the user accepted the terms of service. */
	public static boolean isAgreed = false;

	/** Set when all chats were deleted. */
	public static boolean ISCLEARED = false;

	/** Separator between the parts of a search_section. */
	public static final String SEARCH_SPLID = "|";

	/** Preference key of the saved phone-book code. */
	public static final String SYSTEM_CONTACT_CODE = "SYSTEM_CONTACT_CODE";

	/** Friends returned by the last PutContacts. */
	public static List<Friend> friends;

	/** Friends returned by the last GetFriendChangeList. */
	public static List<Friend> changeFriends;

	/** Message row type, stored by its ordinal: MSG_TEXT is 0 and MSG_PIC is 1. */
	public enum MSG_TYPE {
		/**
		 * New kinds must go at the end, because stored rows keep their ordinals and reordering
		 * would change what old rows mean; CALL_AUDIO is 3 and CALL_VIDEO is 4.
		 */
		MSG_TEXT, MSG_PIC, MSG_AUDIO, CALL_AUDIO, CALL_VIDEO
	}
}
