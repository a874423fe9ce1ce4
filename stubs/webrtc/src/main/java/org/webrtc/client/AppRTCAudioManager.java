// Stands in for the native WebRTC media engine (org.webrtc.client, the call client built on libjingle),
// which cannot load on this JVM: puts the device audio into call mode for the time of a call.
package org.webrtc.client;

import android.content.Context;
import android.media.AudioManager;

public class AppRTCAudioManager {

	private final AudioManager audioManager;
	private int savedAudioMode;
	private boolean initialized;

	private AppRTCAudioManager(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * @param deviceStateChangeListener told when the audio device changes; the stand-in switches no
	 *                                  devices, so it is never called
	 */
	public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
		return new AppRTCAudioManager(context);
	}

	public void init() {
		if (initialized) {
			return;
		}
		savedAudioMode = audioManager.getMode();
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		initialized = true;
	}

	public void close() {
		if (!initialized) {
			return;
		}
		audioManager.setMode(savedAudioMode);
		initialized = false;
	}
}
