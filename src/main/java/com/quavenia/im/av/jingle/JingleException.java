/*
 * Signals a Jingle failure as an XMPPException that may carry a JingleError; getError returns null
 * unless the JingleError constructor was used.
 */
package com.quavenia.im.av.jingle;

import com.quavenia.im.av.jingle.packet.JingleError;
import com.quavenia.jivesoftware.smack.XMPPException;

public class JingleException extends XMPPException {

	private static final long serialVersionUID = -1521230401958103382L;
	private final JingleError error;

	public JingleException() {
		super();
		error = null;
	}

	public JingleException(JingleError error) {
		super();
		this.error = error;
	}

	public JingleException(String message) {
		super(message);
		this.error = null;
	}

	public JingleError getError() {
		return error;
	}

}
