package com.quavenia.im.callback;

/**
 * Customer-service session of the current user: status changes, end of the session, queue position.
 */
public interface JXUserSelfQueueListener {

	void onUserSelfStatus(String skillsId, int status, String extra);

	void onEnded(String skillsId, int code);

	void onUserSelfQueueUpdate(String skillsId, int position);
}
