package com.quavenia.im.callback;

import com.quavenia.jivesoftware.smackx.muc.UserStatusListener;

/**
 * Status events of the current user in a room, with empty bodies; the first argument of
 * kicked/banned is the room.
 */
public abstract class UserStatusAdapter implements UserStatusListener {

	public void kicked(String room, String actor, String reason) {
	}

	public void banned(String room, String actor, String reason) {
	}
}
