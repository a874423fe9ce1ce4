package com.quavenia.im.av;

/**
 * Events of a group conference. Every method does nothing here, so a listener overrides only the
 * events it needs.
 */
public abstract class JXConferenceEventListener {

	public void onJoined(String username) {
	}

	public void onLeft(String username) {
	}

	public void onBusy(String username) {
	}

	public void onRefused(String username) {
	}

	public void onTimeout() {
	}

	public void onMissed(String groupId) {
	}

	public void onEnded(String groupId, String conferenceId) {
	}
}
