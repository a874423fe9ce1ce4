package com.quavenia.im.av.jingle.listeners;

import com.quavenia.im.av.jingle.JingleSession;
import com.quavenia.im.av.jingle.packet.JingleTransportCandidate;

/**
 * Events of one JingleSession. Every method does nothing here, so a listener overrides only the
 * events it needs.
 */
public abstract class JingleSessionListener {

	/**
	 * The session ended, locally or by the remote side.
	 *
	 * @param reason the reason text, see JingleSession.Reason.valueOfReason
	 */
	public void sessionClosed(JingleSession session, String reason) {
	}

	public void sessionRedirected(JingleSession session, String redirection) {
	}

	/**
	 * The session became active: the remote side accepted, or this side accepted an incoming call.
	 */
	public void sessionAccepted(JingleSession session) {
	}

	public void sessionRinging(JingleSession session) {
	}

	public void sessionTransportInfo(JingleSession session, JingleTransportCandidate candidate) {
	}
}
