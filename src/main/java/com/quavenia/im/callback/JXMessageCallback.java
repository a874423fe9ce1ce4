package com.quavenia.im.callback;

import com.quavenia.im.chat.common.message.JXMessage;

/**
 * Send and transfer results of messages; subclasses override what they need.
 */
public abstract class JXMessageCallback {

	public void onSuccess(JXMessage message) {
	}

	public void onError(JXMessage message, int code, String error) {
	}

	public void onTransfered(JXMessage message, long totalSize, long currentSize) {
	}
}
