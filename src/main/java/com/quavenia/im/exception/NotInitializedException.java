/*
 * Checked exception with a detail message only, no cause or other state.
 */
package com.quavenia.im.exception;

public final class NotInitializedException extends Exception {
	public NotInitializedException(String detailMessage) {
		super(detailMessage);
	}
}
