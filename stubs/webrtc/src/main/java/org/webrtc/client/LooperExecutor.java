// Stands in for the native WebRTC media engine (org.webrtc.client, the call client built on libjingle),
// which cannot load on this JVM: runs the tasks given to it one after another on one thread.
package org.webrtc.client;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LooperExecutor implements Executor {

	private ExecutorService thread;

	public synchronized void requestStart() {
		if (thread == null) {
			thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					// A daemon thread, so a call left open does not keep the process alive.
					Thread looper = new Thread(runnable, "LooperExecutor");
					looper.setDaemon(true);
					return looper;
				}
			});
		}
	}

	public synchronized void requestStop() {
		if (thread != null) {
			thread.shutdown();
			thread = null;
		}
	}

	// A task given after requestStop is dropped.
	@Override
	public synchronized void execute(Runnable command) {
		if (thread != null) {
			thread.execute(command);
		}
	}
}
