package com.quavenia.im.callback;

/**
 * Result of a login, delivered on the login worker thread.
 */
public interface JXLoginCallback {

	void onSuccess();

	void onError(int errorCode, String message);
}
