/*
 * Immutable record of one conference member's name and audio and video mute flags; only the name
 * has a getter, and toString prints all three fields.
 */
package com.quavenia.im.av;

/**
 * A member of a conference as the conference service reports it.
 */
public class JXParticipant {

	private final String username;
	private final boolean audioMuted;
	private final boolean videoMuted;

	public JXParticipant(String username, boolean audioMuted, boolean videoMuted) {
		this.username = username;
		this.audioMuted = audioMuted;
		this.videoMuted = videoMuted;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public String toString() {
		return "JXParticipant{username=" + username + ", audioMuted=" + audioMuted + ", videoMuted=" + videoMuted + "}";
	}
}
