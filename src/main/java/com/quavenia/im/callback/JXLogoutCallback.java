/*
 * Receives a single argument-free notification, onSuccess, after a logout.
 */
package com.quavenia.im.callback;

public interface JXLogoutCallback {

	void onSuccess();
}
