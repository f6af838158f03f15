// Stand-in for the umeng analytics client: no analytics service here, so the call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	/** Would report uncaught errors to the analytics service. */
	public static void onError(Context context) {
	}
}
