/*
 * Callbacks for group-level events: invitations, approval, receipt or refusal of join
 * applications, disbanding, and the argument-free onGroupAsynced.
 */
package com.quavenia.im.callback;

public interface GroupEventListener {

	void onInvitationReceived(String groupId, String subject, String inviter, String reason);

	void onApplicationApproved(String groupId, String inviter, String subject);

	void onApplicationReceived(String groupId, String applicant, String subject);

	void onApplicationRefused(String groupId, String applicant, String reason, String subject);

	void onDisband(String groupId, String subject);

	void onGroupAsynced();
}
