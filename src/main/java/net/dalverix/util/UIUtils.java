/*
 * Stateless helpers grouped by kind: formatting of the stored date strings and numbers,
 * device-state queries, simple actions, sound and vibration, and notifications. The four public
 * notification methods each build an Intent and pick an id, then share the private notify, so a
 * new notification replaces the last one of its kind. Sound helpers either return a player the
 * caller must stop and release, or release it themselves when done. getSDPath returning null is
 * how other classes detect missing storage.
 */
package net.dalverix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dalverix.R;
import net.dalverix.bean.PushMessage;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.ui.activity.CallActivity;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.ui.activity.VideoScreenActivity;

/**
 * Static helpers for formatting, notifications, sounds and device state. Dates are stored as
 * "yyyy-MM-dd HH:mm:ss", so they sort as text.
 */
public final class UIUtils {
	private static final String TAG = UIUtils.class.getSimpleName();

	/** Notification ids: DalveRixActivity cancels 11 on the recent tab, 12 at call end and 13 on the contacts tab. */
	public static final int NOTIFICATION_MSG = 11;
	public static final int NOTIFICATION_CALL = 12;
	public static final int NOTIFICATION_FRIEND = 13;

	/**
	 * Fixed-width form, 19 characters, so text order and time order agree.
	 */
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE = "yyyy-MM-dd";

	private UIUtils() {
	}

	// ---------------------------------------------------------------- formatting

	public static String formatCurrentDate() {
		// Local time zone; Locale.US keeps ASCII digits, so stored strings compare as text.
		return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date());
	}

	public static String getHourAndMin(Context context) {
		// 24-hour clock in the local time zone.
		return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
	}

	/**
	 * Splits "yyyy-MM-dd HH:mm:ss" into {"yyyy-MM-dd", "HH:mm"}. Text without a space gives
	 * {text, ""}.
	 */
	public static String[] divideTime(String dateTime) {
		if (dateTime == null) {
			return new String[] { "", "" };
		}
		String value = dateTime.trim();
		int space = value.indexOf(' ');
		if (space < 0) {
			return new String[] { value, "" };
		}
		// Everything after the first space is the time part.
		String time = value.substring(space + 1).trim();
		// Seconds are dropped: "14:05:33" gives "14:05".
		if (time.indexOf(':') != time.lastIndexOf(':')) {
			time = time.substring(0, time.lastIndexOf(':'));
		}
		return new String[] { value.substring(0, space), time };
	}

	/**
	 * Returns "0" for today (the caller then shows the time), the framework's "Yesterday", the
	 * weekday name within the last week, and the date itself otherwise.
	 */
	public static String dateToWeek(Context context, String date) {
		if (date == null) {
			return "";
		}
		Date day;
		try {
			// parse reads from the start and ignores trailing text, so a full date-time value
			// works too; text that does not parse comes back unchanged.
			day = new SimpleDateFormat(DATE, Locale.US).parse(date.trim());
		} catch (ParseException e) {
			return date;
		}
		// Midnight today in the default time zone, the same zone the parsed day uses.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long diff = today.getTimeInMillis() - day.getTime();
		// A parsed day is its own midnight, so today gives diff 0; tomorrow gives exactly minus
		// one day and falls through to the checks below.
		if (diff <= 0 && diff > -DateUtils.DAY_IN_MILLIS) {
			return "0";
		}
		// Rounding absorbs days of 23 or 25 hours around clock changes. Example: a day three days
		// back gives about 3.0, hence 3, and the weekday name in the default locale.
		int days = (int) Math.round((double) diff / DateUtils.DAY_IN_MILLIS);
		if (days == 1) {
			// Relative span measured in whole days, which yields the framework's word for one day
			// back.
			return DateUtils.getRelativeTimeSpanString(day.getTime(), today.getTimeInMillis(),
					DateUtils.DAY_IN_MILLIS).toString();
		} else if (days > 1 && days < 7) {
			return new SimpleDateFormat("EEEE", Locale.getDefault()).format(day);
		}
		// Older and future days show only the first ten characters, the date part.
		return date.trim().length() > 10 ? date.trim().substring(0, 10) : date.trim();
	}

	/** Seconds as "mm:ss"; text that is not a number gives "00:00". */
	public static String changeSecond2Min(String seconds) {
		int total = 0;
		try {
			// Example: "125" gives 2 min 5 s, "02:05". Null or "abc" throws here and leaves 0.
			// Minutes are not capped, so "6000" gives "100:00".
			total = Integer.parseInt(seconds.trim());
		} catch (Exception e) {
			Debug.i(TAG, "changeSecond2Min not a number: " + seconds);
		}
		return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
	}

	/** Head image file name of a number, under DalveRix/headImage/ (see BitmapUtil.doSave). */
	public static String convertImgUrl(String number) {
		if (number == null) {
			return "";
		}
		// Keeps only digits: "+1 555-0100" gives "15550100.png". Null gives "", not a file name.
		return number.replaceAll("[^0-9]", "") + ".png";
	}

	/** Search text for a LIKE parameter: the wildcards % and _ are dropped. */
	public static String convertSql(String str) {
		if (str == null) {
			return "";
		}
		// Example: "50%_off " gives "50off".
		return str.replace("%", "").replace("_", "").trim();
	}

	/** Text for a call failure code. */
	public static String showCallReqStatus(int status, Context context) {
		return context.getString(R.string.call_failed) + " (" + status + ")";
	}

	/** "SUCCESS" when the upload answered a usable image uuid (a plain file name). */
	public static String showImageStatus(String response) {
		if (response == null || response.length() == 0) {
			return "EMPTY";
		}
		// A separator or a NUL would let the answer name a path rather than a single file.
		if (response.contains("/") || response.contains("\\") || response.contains("\0")) {
			return "FAILED";
		}
		return "SUCCESS";
	}

	public static byte[] bitmap2Byte(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static int dip2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 15 dp at density 1.5 is 22.5, which gives 23.
		return (int) (dp * scale + 0.5f);
	}

	// ---------------------------------------------------------------- device state

	/** External storage root, or null when it is not mounted. */
	public static File getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Storage mounted read-only has a different state and also gives null.
			return Environment.getExternalStorageDirectory();
		}
		return null;
	}

	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as no internet.
		return info != null && info.isConnected();
	}

	/** True when this app's process is in the foreground. */
	public static boolean isActivityRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				// Finds this process by pid; when the list omits it, the answer is false.
				if (info.pid == Process.myPid()) {
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/** True when the device has a front camera. */
	public static boolean checkCameraAndChoiceBetter() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// With no cameras the loop never runs and the answer is false.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}

	/** Logs a failed server answer; ResultCode tells no more than success or failure. */
	public static void checkAccountState(ResultCode code, Context context) {
		// Null is ignored just like Succeed.
		if (code != null && !ResultCode.Succeed.equals(code)) {
			Debug.i(TAG, "checkAccountState " + code);
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty name instead of an exception.
			return "";
		}
	}

	// ---------------------------------------------------------------- actions

	/** Places a phone call (GSM) to number. */
	public static void call(Context context, String number) {
		// ACTION_CALL dials without showing the dialer screen and needs the CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an Activity requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void hideSoftInput(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		// When no view has focus, nothing is hidden.
		if (imm != null && focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	// ---------------------------------------------------------------- sounds

	/** Ringback for an outgoing call, already playing; the caller stops and releases it. */
	public static MediaPlayer phoneWaitSound(Context context) {
		// create also prepares the player; it returns null when the resource cannot be played, and
		// that null reaches the caller.
		MediaPlayer player = MediaPlayer.create(context, R.raw.ringtone_long);
		if (player != null) {
			player.setLooping(true);
			player.start();
		}
		return player;
	}

	/** Looping ringtone for an incoming call, not started. */
	public static MediaPlayer phoneSound(Context context) {
		MediaPlayer player = MediaPlayer.create(context, R.raw.ringtone_long);
		if (player != null) {
			// The caller starts it; looping keeps it ringing until it is stopped.
			player.setLooping(true);
		}
		return player;
	}

	/** Tone played once when the other side holds the call. */
	public static void playHoldSound(Context context) {
		playOnce(context, R.raw.message);
	}

	public static void shortMsgSound(Context context) {
		playOnce(context, R.raw.message);
	}

	private static void playOnce(Context context, int resId) {
		MediaPlayer player = MediaPlayer.create(context, resId);
		if (player == null) {
			return;
		}
		// Frees the player after its single play, so callers have nothing to release.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	/** Starts the incoming-call vibration; the caller cancels the returned Vibrator. */
	public static Vibrator Vibrate(Context context, boolean repeat) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vib != null) {
			// Pattern: start at once, vibrate 1 s, pause 1 s. Repeat index 0 loops from the start
			// until cancel; -1 plays the pattern once.
			vib.vibrate(new long[] { 0, 1000, 1000 }, repeat ? 0 : -1);
		}
		return vib;
	}

	public static void msgVibrate(Context context, boolean repeat) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vib != null) {
			// Two 200 ms pulses 100 ms apart, looped when repeat is true and never cancelled here.
			vib.vibrate(new long[] { 0, 200, 100, 200 }, repeat ? 0 : -1);
		}
	}

	// ---------------------------------------------------------------- notifications

	/**
	 * Incoming call while the app is in the background. PhoneService already rings and vibrates
	 * by the same settings, so the notification itself is silent. A tap opens the call screen.
	 */
	public static void showNotificationWhenCall(Context context, String number, boolean ring, boolean vibrate,
			boolean isVideo) {
		Intent intent;
		if (isVideo) {
			intent = new Intent(context, VideoScreenActivity.class);
			// The PHONESTATE value differs between the two call screens; PHONNUMBER carries the
			// number to either one.
			intent.putExtra("PHONESTATE", 35);
		} else {
			intent = new Intent(context, CallActivity.class);
			// Brings an existing CallActivity forward instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("PHONESTATE", 11);
		}
		intent.putExtra("PHONNUMBER", number);
		// Required when the context is not an Activity, such as a service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String text = context.getString(isVideo ? R.string.video_talk : R.string.call_coming);
		// The number becomes the title and the call kind the text.
		notify(context, NOTIFICATION_CALL, intent, number, text);
	}

	/** New message or missed call; a tap opens the recent tab. */
	public static void showNotificationWhenMsg(Context context, String number, String text) {
		Intent intent = new Intent(context, DalveRixActivity.class);
		// CLEAR_TOP returns to a running DalveRixActivity instead of adding another;
		// NOTIFACTION_TYPE tells it why it was opened.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_OFFLINE_MSG");
		notify(context, NOTIFICATION_MSG, intent, number, text);
	}

	/** A friend joined; a tap opens the main screen. */
	public static void showNotificationWhenFriendJoin(Context context, String number, String text) {
		Intent intent = new Intent(context, DalveRixActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_FRIEND_ADD");
		notify(context, NOTIFICATION_FRIEND, intent, number, text);
	}

	/**
	 * Notification for a push message, opening target. No sound: PushParserUtils plays one. Calls
	 * use the call id, friend joins the friend id and the rest the message id.
	 */
	public static void showPushNotification(Context context, Intent target, PushMessage pushMsg, String title) {
		int id = NOTIFICATION_MSG;
		// Example: type "inc_vcall" uses 12, "fr_join" uses 13, and any other type, including
		// null, uses 11.
		if ("inc_call".equals(pushMsg.type) || "inc_vcall".equals(pushMsg.type)) {
			id = NOTIFICATION_CALL;
		} else if ("fr_join".equals(pushMsg.type)) {
			id = NOTIFICATION_FRIEND;
		}
		// A push without aps gets an empty body.
		String body = pushMsg.aps == null ? "" : pushMsg.aps.body;
		notify(context, id, target, title, body);
	}

	@SuppressWarnings("deprecation")
	private static void notify(Context context, int id, Intent intent, String title, String text) {
		// Without a NotificationManager the notification is dropped silently. The id is also the
		// PendingIntent request code, so each kind keeps its own pending intent.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		// a notification posted again under the same id carries the new intent's extras
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Auto-cancel removes the notification when it is tapped; setWhen stamps it with the
		// posting time.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setTicker(text)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pi)
				.build();
		// Posting under an id already shown replaces that notification.
		nm.notify(id, notification);
	}
}
