/*
 * Runs a one-minute heartbeat for the XMPP connection held by a process-wide singleton. start
 * registers a receiver for a package-scoped broadcast and schedules a repeating wakeup alarm that
 * sends it; the receiver gets this manager. sendHeartbeat pings the server on the async executor
 * with whatever connection setConnection last stored. reset cancels the alarm, unregisters the
 * receiver and drops the connection, after which start can schedule again. The connection and the
 * receiver state are guarded by the instance lock.
 */
package com.quavenia.im.chat.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.jivesoftware.smackx.ping.PingManager;

/**
 * Keeps the XMPP connection alive: an alarm fires JXSmartHeartBeatReceiver at a fixed interval,
 * which pings the server over the current connection.
 */
final class KeepAliveManager {

	private static final String TAG = "keepalive";
	private static final String ACTION_HEARTBEAT = "com.quavenia.im.action.HEARTBEAT";
	/**
	 * 60,000 ms, used both as the delay before the first alarm and as the repeat period.
	 */
	private static final long HEARTBEAT_INTERVAL = 60 * 1000L;

	private static KeepAliveManager instance;

	private XMPPTCPConnection connection;
	private JXSmartHeartBeatReceiver receiver;
	private PendingIntent alarmIntent;

	private KeepAliveManager() {
	}

	/**
	 * Creates the singleton lazily; the class lock keeps two first callers from making two
	 * instances.
	 */
	static synchronized KeepAliveManager getInstance() {
		if (instance == null) {
			instance = new KeepAliveManager();
		}
		return instance;
	}

	synchronized void setConnection(XMPPTCPConnection connection) {
		this.connection = connection;
	}

	synchronized boolean hasConnection() {
		return connection != null;
	}

	/**
	 * Registers the heartbeat receiver and schedules the repeating alarm; a second start keeps
	 * the running schedule.
	 */
	synchronized void start() {
		// receiver doubles as the started flag, and reset clears it so a later start runs again.
		if (receiver != null) {
			return;
		}
		Context context = JXApplication.getInstance().getContext();
		receiver = new JXSmartHeartBeatReceiver(this);
		context.registerReceiver(receiver, new IntentFilter(ACTION_HEARTBEAT));
		// setPackage keeps the broadcast inside this app, where only the receiver registered just
		// above listens for it.
		Intent intent = new Intent(ACTION_HEARTBEAT).setPackage(context.getPackageName());
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device;
		// the first alarm fires one interval from now.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, alarmIntent);
		JXLog.d(JXLog.Module.network, TAG, "start", "heartbeat started");
	}

	/**
	 * Stops the heartbeat and forgets the connection.
	 */
	synchronized void reset() {
		if (receiver != null) {
			Context context = JXApplication.getInstance().getContext();
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
			context.unregisterReceiver(receiver);
			receiver = null;
			alarmIntent = null;
		}
		connection = null;
	}

	/**
	 * Pings the server off the calling (main) thread when the connection is logged in.
	 */
	void sendHeartbeat() {
		final XMPPTCPConnection current;
		synchronized (this) {
			// The connection is copied under the lock and used outside it, so a concurrent reset
			// cannot null it between the check and the ping.
			current = connection;
		}
		if (current == null || !current.isAuthenticated()) {
			return;
		}
		// The blocking ping runs on the executor, not on the calling thread.
		JXAsyncService.getInstance().getExecutor().execute(new Runnable() {
			public void run() {
				try {
					boolean answered = PingManager.getInstanceFor(current).pingMyServer(false);
					JXLog.d(JXLog.Module.network, TAG, "heartbeat", "ping answered=" + answered);
				} catch (Exception e) {
					// Exceptions are logged and swallowed, so a failed ping does not escape the
					// executor task.
					JXLog.e(JXLog.Module.network, TAG, "heartbeat", e.getMessage(), e);
				}
			}
		});
	}
}
