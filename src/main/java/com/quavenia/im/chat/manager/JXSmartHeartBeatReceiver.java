/*
 * On each broadcast it receives, sends a heartbeat through the KeepAliveManager it was constructed
 * with.
 */
package com.quavenia.im.chat.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavenia.im.util.log.JXLog;

class JXSmartHeartBeatReceiver extends BroadcastReceiver {
	private static final String TAG = "JXSmartHeartBeatReceiver";
	/**
	 * May be null, in which case broadcasts are only logged.
	 */
	KeepAliveManager smartHeartbeat = null;
	
	public JXSmartHeartBeatReceiver(KeepAliveManager smartHeartbeat) {
		this.smartHeartbeat = smartHeartbeat;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		JXLog.d(JXLog.Module.network, TAG, "onReceive", "onReceive " + TAG);
		try {
			if (smartHeartbeat != null) {
				smartHeartbeat.sendHeartbeat();
			}
		} catch (Exception e) {
			// Runtime exceptions are rethrown wrapped with the intent for context; any other
			// exception is silently dropped.
			if (e instanceof RuntimeException) {
				JXLog.e(JXLog.Module.network, TAG, "onReceive", "error receiving broadcast");
				throw new RuntimeException("Error receiving broadcast " + intent
						+ " in " + TAG, e);
			}
		}

	}

}
