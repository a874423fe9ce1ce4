/*
 * Turns each connectivity broadcast into a NetworkStatus and passes it on. The message manager is
 * told first whether the network is up. Then NetworkService stores the status and notifies its
 * listeners. A missing or unconnected active network counts as DISCONNECTED.
 */
package com.quavenia.im.chat.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.common.network.NetworkStatus.ConnectionState;
import com.quavenia.im.chat.manager.MessageManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;

/**
 * Receives CONNECTIVITY_ACTION: hands the new network status to NetworkService, whose listeners
 * decide on a reconnect, and opens or closes the message manager's network gate.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// before isConnected.
		NetworkStatus status = (info != null && info.isConnected())
				? new NetworkStatus(context, info) : new NetworkStatus(ConnectionState.DISCONNECTED);
		JXLog.d(Module.network, "netreceiver", "onreceive", "network status " + status);
		// Any state other than CONNECTED, not only DISCONNECTED, closes the message manager's
		// gate.
		if (ConnectionState.CONNECTED == status.getState()) {
			MessageManager.getInstance().onNetworkConnected();
		} else {
			MessageManager.getInstance().onNetworkDisconnected();
		}
		NetworkService service = JXCoreService.getNetworkService();
		// The status is stored before notifyListeners, so any listener that reads the latest
		// status sees this one.
		service.setLatestStatus(status);
		service.notifyListeners();
	}
}
