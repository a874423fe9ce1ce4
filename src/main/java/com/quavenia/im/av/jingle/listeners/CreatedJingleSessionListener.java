/*
 * Callback that receives a JingleSession once it has been created.
 */
package com.quavenia.im.av.jingle.listeners;

import com.quavenia.im.av.jingle.JingleSession;

public interface CreatedJingleSessionListener {

	void sessionCreated(JingleSession session);
}
