/*
 * Callbacks for changes to one member of a group; kicks and bans also carry the group subject and
 * the operator who acted.
 */
package com.quavenia.im.callback;

public interface GroupMemberEventListener {

	void onJoined(String groupId, String username);

	void onQuitted(String groupId, String username);

	void onKickOut(String groupId, String username, String subject, String operator);

	void onBanned(String groupId, String username, String subject, String operator);

	void onNicknameChanged(String groupId, String username, String oldNickname, String newNickname);
}
