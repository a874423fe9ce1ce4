package com.quavenia.im.av.jingle;

/**
 * Enum defining different Jingle negotiation states.
 * 
 */
public enum JingleNegotiatorState {
	/**
	 * Initial state; no negotiation occurred.
	 */
	PENDING,

	/**
	 * Negotiation failed.
	 */
	FAILED,

	/**
	 * Negotiation succeeded.
	 */
	SUCCEEDED
}
