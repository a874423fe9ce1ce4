/*
 * Checked exception with an optional message, separate from JXException's error codes.
 */
package com.quavenia.im.exception;

public final class JXParseException extends Exception {
	public JXParseException() {
	}

	public JXParseException(String detailMessage) {
		super(detailMessage);
	}
}
