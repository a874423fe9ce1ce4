package com.quavenia.im;

import com.quavenia.jivesoftware.smack.packet.XMPPError;

/**
 * SDK error codes for errors the server returns on stanzas.
 */
public final class JXErrorCode {

	/** The server refused the stanza (recipient's privacy list, not allowed in the room). */
	public static final int REJECTED = 1317;
	public static final int NOT_ALLOWED = 1318;
	public static final int UNKNOWN = 9999;

	private JXErrorCode() {
	}

	public static int parseError(XMPPError error) {
		if (error == null) {
			return UNKNOWN;
		}
		switch (error.getCondition()) {
			case not_acceptable:
			case forbidden:
				return REJECTED;
			case not_allowed:
				return NOT_ALLOWED;
			default:
				return UNKNOWN;
		}
	}
}
