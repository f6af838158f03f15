/*
 * A single instance holds the AudioManager, taken from the application context so that no Activity
 * is kept alive by it. SetAudioMode changes the system-wide audio mode and speaker state, which
 * stay set until something changes them again.
 */
package net.dalverix.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Switches the audio route for calls and tones: loudspeaker in normal mode, or the earpiece in
 * call mode.
 */
public class PlaySoundPool {
	private static final String TAG = PlaySoundPool.class.getSimpleName();
	private static PlaySoundPool instance;
	private final AudioManager audioManager;

	private PlaySoundPool(Context context) {
		audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized PlaySoundPool getInstance(Context context) {
		if (instance == null) {
			instance = new PlaySoundPool(context);
		}
		return instance;
	}

	/** true: normal mode on the loudspeaker; false: call mode on the earpiece. */
	public void SetAudioMode(boolean speaker) {
		Debug.i(TAG, "SetAudioMode speaker=" + speaker);
		if (audioManager == null) {
			return;
		}
		// Sets the mode first, then the speaker flag, both on the shared system audio state.
		audioManager.setMode(speaker ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(speaker);
	}
}
