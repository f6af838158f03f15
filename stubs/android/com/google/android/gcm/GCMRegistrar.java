// Stand-in for the GCM client library's registrar. There is no push server here: register() only
// records the request, and the registration id is the one the last REGISTRATION intent gave.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_SENDER_IDS = "senderIds";

	private GCMRegistrar() {
	}

	/** Any device is taken as able to receive pushes. */
	public static void checkDevice(Context context) {
	}

	/** The manifest is the app's own; nothing is checked. */
	public static void checkManifest(Context context) {
	}

	/** The registration id, or "" until a registration intent has given one. */
	public static String getRegistrationId(Context context) {
		// Unlike the library, the stored id is not cleared when the app version changes.
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Records the request; the id arrives later as a REGISTRATION intent. */
	public static void register(Context context, String... senderIds) {
		preferences(context).edit().putString(PROPERTY_SENDER_IDS, TextUtils.join(",", senderIds)).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
