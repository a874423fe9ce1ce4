/*
 * Single shared instance for the accepted state; JingleSession compares its state with
 * getInstance() by identity.
 */
package com.quavenia.im.av.jingle;

/**
 * Accepted: the call is up.
 */
public class JingleSessionStateActive extends JingleSessionState {

	private static final JingleSessionStateActive INSTANCE = new JingleSessionStateActive();

	private JingleSessionStateActive() {
	}

	public static JingleSessionState getInstance() {
		return INSTANCE;
	}
}
