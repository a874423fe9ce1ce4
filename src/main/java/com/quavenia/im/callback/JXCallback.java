package com.quavenia.im.callback;

/**
 * Result of an asynchronous SDK operation, delivered on a JXAsyncService thread.
 */
public interface JXCallback {

	void onSuccess();

	void onError(int code, String message);
}
