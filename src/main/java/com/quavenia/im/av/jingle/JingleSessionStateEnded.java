package com.quavenia.im.av.jingle;

/**
 * Terminated by either side; nothing more is sent or handled.
 */
public class JingleSessionStateEnded extends JingleSessionState {

	private static final JingleSessionStateEnded INSTANCE = new JingleSessionStateEnded();

	private JingleSessionStateEnded() {
	}

	public static JingleSessionState getInstance() {
		return INSTANCE;
	}
}
