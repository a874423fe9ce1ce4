/*
 * Runs callbacks and other work off the caller's thread through one process-wide cached thread
 * pool. The notify methods wrap a callback call in a Runnable and hand it to the pool, so
 * callbacks may run on any pool thread and in any order. A null callback schedules nothing.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.JXMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步处理事件，本类为单例
 * */
public class JXAsyncService {

	/**
	 * 获取类实例。
	 * @return JXAsyncService 返回一个JXAsyncService实例。
	 */
	public static JXAsyncService getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * 异步线程池
	 */
	private ExecutorService executor;

	// 静态内部类实现单例
	private static final class InstanceHolder {
		/**
		 * Created when the holder class is first used, which the JVM does once and thread-safely,
		 * so getInstance needs no locking.
		 */
		private static final JXAsyncService instance = new JXAsyncService();
	}

	/**
	 * 私有构造函数
	 */
	private JXAsyncService() {
		// A cached pool makes threads on demand and reuses idle ones, so submitted tasks start
		// without waiting for a free worker.
		executor = Executors.newCachedThreadPool();
	}

	final ExecutorService getExecutor() {
		return executor;
	}

	final void notifySuccess(final JXCallback callback) {
		if (callback != null) {
			executor.execute(new Runnable() {
				public final void run() {
					callback.onSuccess();
				}
			});
		}
	}

	final void notifyError(final JXCallback callback, final int code,
			final String desc) {
		if (callback != null) {
			executor.execute(new Runnable() {
				public final void run() {
					callback.onError(code, desc);
				}
			});
		}
	}

	final void notifyMessageSuccess(final JXMessageCallback callback,
			final JXMessage message) {
		if (callback != null) {
			executor.execute(new Runnable() {
				public final void run() {
					callback.onSuccess(message);
				}
			});
		}
	}

	final void notifyMessageError(final JXMessageCallback callback,
			final JXMessage message, final int code, final String desc) {
		if (callback != null) {
			executor.execute(new Runnable() {
				public final void run() {
					callback.onError(message, code, desc);
				}
			});
		}
	}

	final void notifyTransfered(final JXMessageCallback callback,
			final JXMessage message, final long completed, final long total) {
		if (callback != null) {
			executor.execute(new Runnable() {
				public final void run() {
					callback.onTransfered(message, completed, total);
				}
			});
		}
	}

	/**
	 * Unlike the notify methods, this passes the runnable straight to the pool with no null check.
	 */
	void asyncExecute(Runnable runnable) {
		executor.execute(runnable);
	}
}
