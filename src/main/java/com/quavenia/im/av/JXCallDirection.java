/*
 * Whether a call was received by this client or placed by it.
 */
package com.quavenia.im.av;

public enum JXCallDirection {
	INCOMING,
	OUTGOING
}
