package com.solteria.carkit.utils;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Audio focus on the music stream: short alerts (ADAS) ask for it briefly and let others duck,
 * playback asks for it for as long as it plays.
 */
public class AudioMgr {
	private static final String TAG = "AudioMgr";
	private AudioManager mAudioManager;

	public AudioMgr(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** For a short alert; true when focus is granted. */
	public boolean requestFocus(AudioManager.OnAudioFocusChangeListener listener) {
		// Transient and may-duck: other audio lowers rather than stops. Abandon with the same
		// listener when done.
		int result = mAudioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** For clip playback, until abandoned. */
	public void requestFocusForBackPlay(AudioManager.OnAudioFocusChangeListener listener) {
		int result = mAudioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		// The result is only logged, not returned.
		Log.d(TAG, "bearlog requestFocusForBackPlay result:" + result);
	}

	public void abandonFocus(AudioManager.OnAudioFocusChangeListener listener) {
		// Pass the listener given to the request; focus is held per listener.
		mAudioManager.abandonAudioFocus(listener);
	}
}
