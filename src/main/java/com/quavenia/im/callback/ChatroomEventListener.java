/*
 * Callbacks for chat room membership: joins, kicks, departures and the room's disbanding.
 */
package com.quavenia.im.callback;

public interface ChatroomEventListener {

	void onJoined(String chatroomId, String nickname);

	void onKickOut(String chatroomId, String username);

	void onLeft(String chatroomId, String nickname);

	void onDisband(String chatroomId);
}
