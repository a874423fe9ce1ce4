/*
 * Checked exception that carries an integer error code next to its message. The code starts as
 * JXErrorCode.UNKNOWN and changes only through the (int, String) constructor or setErrorCode.
 * toString puts the code in front of the standard description.
 */
package com.quavenia.im.exception;

import com.quavenia.im.JXErrorCode;

/**
 * 系统异常
 */
public class JXException extends Exception {
	private static final long serialVersionUID = 1L;

	protected int errorCode = JXErrorCode.UNKNOWN;

	public JXException() {
	}

	public JXException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public JXException(String message) {
		super(message);
	}

	public JXException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return "JXException [errorCode=" + errorCode + "]" + super.toString();
	}
}
