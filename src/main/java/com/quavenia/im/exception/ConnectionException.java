/*
 * Checked exception that carries a detail message and no cause.
 */
package com.quavenia.im.exception;

public final class ConnectionException extends Exception {
	public ConnectionException(String detailMessage) {
		super(detailMessage);
	}
}
