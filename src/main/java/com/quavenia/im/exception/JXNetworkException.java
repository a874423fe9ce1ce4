/*
 * Checked exception holding only a message; it does not extend JXException.
 */
package com.quavenia.im.exception;

public final class JXNetworkException extends Exception {
	public JXNetworkException() {
	}

	public JXNetworkException(String detailMessage) {
		super(detailMessage);
	}
}
