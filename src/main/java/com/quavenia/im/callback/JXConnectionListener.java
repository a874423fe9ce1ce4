package com.quavenia.im.callback;

/**
 * XMPP connection state: connected and authenticated, reconnecting, or closed with an error code
 * (0 on a plain close).
 */
public interface JXConnectionListener {

	void onConnected();

	void onReconnecting();

	void onDisconnectioned(int errorCode);
}
