/*
 * Callbacks for the contact list: batch additions and deletions, load completion, invitations with
 * their acceptance or refusal, and each contact's status and online flag.
 */
package com.quavenia.im.callback;

import java.util.List;

public interface JXContactListener {

	void processContactAdded(List<String> usernames);

	void processContactDeleted(List<String> usernames);

	void processContactsLoaded();

	void processContactInivited(String username);

	void processContactAgree(String username);

	void processContactRefused(String username);

	void processContactStatus(String username, String status, boolean isOnline);
}
