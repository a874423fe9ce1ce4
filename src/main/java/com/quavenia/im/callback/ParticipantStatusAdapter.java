/*
 * Every ParticipantStatusListener event gets an empty body here, so a subclass compiles by
 * overriding only the events it needs and silently ignores all the others.
 */
package com.quavenia.im.callback;

import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smackx.muc.ParticipantStatusListener;

/**
 * Room occupant events with empty bodies; subclasses override the events they handle.
 */
public abstract class ParticipantStatusAdapter implements ParticipantStatusListener {

	public void joined(String participant, Presence presence) {
	}

	public void left(String participant) {
	}

	public void kicked(String participant, String actor, String reason) {
	}

	public void banned(String participant, String actor, String reason) {
	}

	public void nicknameChanged(String participant, String newNickname) {
	}
}
