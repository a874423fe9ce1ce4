/*
 * Single shared instance for a session not yet accepted, the state every new JingleSession starts
 * in, compared by identity.
 */
package com.quavenia.im.av.jingle;

/**
 * Created or initiated, not yet accepted.
 */
public class JingleSessionStatePending extends JingleSessionState {

	private static final JingleSessionStatePending INSTANCE = new JingleSessionStatePending();

	private JingleSessionStatePending() {
	}

	public static JingleSessionState getInstance() {
		return INSTANCE;
	}
}
