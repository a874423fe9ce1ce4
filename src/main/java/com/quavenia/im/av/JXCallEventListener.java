package com.quavenia.im.av;

/**
 * Events of the current one-to-one call (also the call leg of a conference).
 */
public interface JXCallEventListener {

	void onConnected();

	/**
	 * @param errorCode 1600 not found, 1610 declined, 1611 hung up, 1612 cancelled, 1613 timed out,
	 *                  1614 disconnected, 1615 blocked
	 */
	void onDisconnected(JXCallDirection direction, int errorCode, String info);

	void onRinging();

	void onBusy();

	void onNetworkChanged();

	void onReconnectionSuccess();
}
