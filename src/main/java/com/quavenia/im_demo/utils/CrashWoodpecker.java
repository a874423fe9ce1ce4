package com.quavenia.im_demo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.quavenia.im.util.log.JXLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;

/**
 * Installed as both the current thread's handler and the process default. It logs the throwable
 * and then kills the process.
 */
@SuppressLint("SimpleDateFormat")
public class CrashWoodpecker implements java.lang.Thread.UncaughtExceptionHandler {
	private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private Context mContext;
	private String mVersion;
	private volatile boolean mCrashing = false;
	private volatile UncaughtExceptionInterceptor mInterceptor;
	private volatile java.lang.Thread.UncaughtExceptionHandler mOriginHandler;
	private static boolean mForceHandleByOrigin = false;

	/**
	 * The handler seen before installation is kept so it can still be called when
	 * forceHandleByOrigin is set.
	 */
	private CrashWoodpecker() {
		java.lang.Thread.UncaughtExceptionHandler handler = Thread
				.currentThread().getUncaughtExceptionHandler();
		if (this != handler) {
			mOriginHandler = handler;
			Thread.currentThread().setUncaughtExceptionHandler(this);
			Thread.setDefaultUncaughtExceptionHandler(this);

		}
	}

	private void byeByeLittleWood() {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public static CrashWoodpecker fly() {
		return fly(false);
	}

	/**
	 * mForceHandleByOrigin is static, so the most recent call decides it for every instance.
	 */
	public static CrashWoodpecker fly(boolean forceHandleByOrigin) {
		mForceHandleByOrigin = forceHandleByOrigin;
		return new CrashWoodpecker();
	}

	private String getStackTrace(Throwable throwable) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		printWriter.close();
		return writer.toString();
	}

	private boolean handleException(Throwable e) {
		try {
            JXLog.e("crash ", e);
            Logger.e("crash ", e);
			byeByeLittleWood();
		} catch (Exception e1) {
		}
		return true;
	}

	public void setInterceptor(UncaughtExceptionInterceptor interceptor) {
		this.mInterceptor = interceptor;
	}
	
	/**
	 * Only records the context and version string. A failed package lookup is rethrown unchecked.
	 */
	public void to(Context context) {
		mContext = context;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			mVersion = pinfo.versionName + "(" + pinfo.versionCode + ")";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The flag is never reset, so only the first uncaught exception is processed. Later ones,
		// from any thread, are dropped.
		if (mCrashing) {
			return;
		}
		mCrashing = true;
		UncaughtExceptionInterceptor interceptor = mInterceptor;
		if (interceptor != null) {
			if (interceptor.onInterceptExceptionBefore(thread, throwable)) {
				return;
			}
		}
		// handleException always returns true and normally ends the process inside. The steps
		// after it run only if the kill does not happen, and the origin handler only when forced.
		boolean selfHandled = handleException(throwable);
		if (interceptor != null) { 
			if (interceptor
					.onInterceptExceptionAfter(thread, throwable)) {
				return;
			}
		}
		if (mForceHandleByOrigin || !selfHandled) {
			if (mOriginHandler != null) {
				mOriginHandler.uncaughtException(thread, throwable);
			}
		}
	}

	public interface UncaughtExceptionInterceptor {
		/**
		 * CrashWoodpecker is going to handle exception but can be interrupted
		 * if you return true in this method. If you interrupt process by not
		 * returning true, the exception handling will be continue as normal.
		 * 
		 * @param t
		 * @param e
		 * @return will CrashWoodpecker stop exception handling
		 */
		boolean onInterceptExceptionBefore(Thread t, Throwable e);

		/**
		 * CrashWoodpecker has handled exception and can be interrupted if you
		 * return true in this method. If you interrupt process by not returning
		 * true, the exception handling will be continue as normal.
		 * 
		 * @param t
		 * @param e
		 * @return whether CrashWoodpecker stop exception handling
		 */
		boolean onInterceptExceptionAfter(Thread t, Throwable e);

	}
}
