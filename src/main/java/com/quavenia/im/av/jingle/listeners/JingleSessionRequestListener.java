package com.quavenia.im.av.jingle.listeners;

import com.quavenia.im.av.jingle.JingleSession;
import com.quavenia.im.av.jingle.packet.JingleIQ;

/**
 * Told about each incoming session-initiate, after its session has been created.
 */
public interface JingleSessionRequestListener {

	void sessionRequested(JingleSession session, JingleIQ initiate);
}
