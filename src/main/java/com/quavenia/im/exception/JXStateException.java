/*
 * Checked exception with only a message; it carries no error code.
 */
package com.quavenia.im.exception;

public final class JXStateException extends Exception {
	public JXStateException() {
	}

	public JXStateException(String detailMessage) {
		super(detailMessage);
	}
}
