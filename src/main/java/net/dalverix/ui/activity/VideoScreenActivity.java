/*
 * Runs the video call screen. It starts with a wait fragment built from the launching intent's
 * extras, and switches to the talking view when the engine calls startVideoCallScreen from its own
 * thread. The static instance lets the engine reach the live activity. A call-state broadcast
 * receiver is registered in onCreate, unregistered in onDestroy, and closes the screen on the
 * states listed on it.
 */
package net.dalverix.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import net.dalverix.R;
import net.dalverix.ui.VideoWaitFragment;
import net.dalverix.util.Debug;

/**
 * The video call screen: VideoWaitFragment while the call is set up, replaced by VideoTalkFragment
 * once the video streams run. Closes when the call ends or fails, or goes on as audio only.
 */
public class VideoScreenActivity extends FragmentActivity {

	private final String TAG = VideoScreenActivity.class.getSimpleName();
	/** Read from the engine's thread. */
	private static volatile VideoScreenActivity instance;
	private VideoWaitFragment videoWaitFragment;
	private CallStateBroadCast callStateBroadCast;

	public static VideoScreenActivity get_instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoscreen);
		// keep the screen on, show when locked and turn the screen on, as the audio call screen does
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		instance = this;

		Bundle bundle = getIntent().getExtras();
		videoWaitFragment = new VideoWaitFragment();
		// The fragment always gets arguments: an intent with no extras gives it an empty Bundle
		// instead of null.
		videoWaitFragment.setArguments(bundle == null ? new Bundle() : bundle);
		getSupportFragmentManager().beginTransaction().add(R.id.layout_fl, videoWaitFragment).commit();

		callStateBroadCast = new CallStateBroadCast();
		registerReceiver(callStateBroadCast, new IntentFilter("net.dalverix.CallState"));
	}

	/**
	 * Called on the engine's thread when the video streams run: shows the talking screen once.
	 */
	public void startVideoCallScreen() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The check runs on the UI thread, so it sees the fragment's current state.
				// Repeated engine calls after the switch do nothing, and a finishing activity is
				// left alone.
				if (videoWaitFragment != null && !videoWaitFragment.inVideoTalking() && !isFinishing()) {
					videoWaitFragment.startVideoCallScreen();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(callStateBroadCast);
		// The field is cleared only if it still points to this activity. A newer screen created
		// before this one is destroyed therefore stays reachable by the engine.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * 29 call ended, 31 call failed, 43 the call goes on with audio only.
	 */
	private class CallStateBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, which is none of the closing states, so the screen stays
			// open.
			int state = intent.getIntExtra("PHONESTATE", 0);
			Debug.i(TAG, "CallState " + state);
			if (state == 29 || state == 31 || state == 43) {
				finish();
			}
		}
	}
}
