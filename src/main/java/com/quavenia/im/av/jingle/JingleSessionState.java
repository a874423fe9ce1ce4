package com.quavenia.im.av.jingle;

/**
 * State of a JingleSession. Each state is a single instance, so states are compared by identity.
 */
public abstract class JingleSessionState {

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
