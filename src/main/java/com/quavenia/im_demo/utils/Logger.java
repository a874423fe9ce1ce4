/*
 * Sends tagged messages to logcat, each prefixed with the calling class, method and line. When
 * toFile is set and external storage is mounted, each message is also appended to a per-day file
 * under Constants.APP_LOG_DIR. Every public level method funnels into log(message, level,
 * throwable), which picks a stack frame and hands it to the four-argument overload. writeLogToFile
 * does the file output and can also be called directly.
 */
package com.quavenia.im_demo.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import com.quavenia.im_demo.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
	public static String LOG_FILE_NAME = "jx_imdemo_log_";
	/**
	 * When false, log drops every message before any logcat or file output.
	 */
	public static boolean debugMode = true;
	public static Boolean toFile = true;
	private static final int logLevel = 0; 
	// Log.v = 2, Log.d = 3, Log.i = 4, Log.w = 5, Log.e = 6
	private static String TAG = "JX_IMDEMO";
	/**
	 * Shared formatter for the timestamp on each file line. It is used only inside the
	 * synchronized writeLogToFile, so two calls never format with it at the same time.
	 */
	private static SimpleDateFormat mLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

	public static void d(String message) {
		log(message, Log.DEBUG);
	}

	public static void e(String message) {
		log(message, Log.ERROR);
	}

	public static void e(String message, Throwable t) {
		log(message, Log.ERROR, t);
	}
	
	public static void i(String message) {
		log(message, Log.INFO);
	}

	private static void log(String message, int logLevel) {
		log(message, logLevel, null);
	}

	private static void log(String message, int logLevel, Throwable t) {
		if (debugMode && logLevel >= 0) {
			StackTraceElement[] stackTraceElements = Thread.currentThread()
					.getStackTrace();
			StackTraceElement element;
			if (stackTraceElements != null
					&& stackTraceElements.length > (5)) {
				// Index 5 is the frame reported as the call site. With fewer frames, the outermost
				// frame is used instead.
				element = stackTraceElements[5];
			} else {
				element = stackTraceElements[stackTraceElements.length - 1];
			}
			log(message, logLevel, t, element);
		}
	}
	
	private static final String CLASS_METHOD_LINE_FORMAT = "[%s.%s:%d] %s";
	@SuppressLint("DefaultLocale")
	private static void log(String message, int logLevel, Throwable t,
			StackTraceElement element) {
		String rawMessage = message;
		String className = element.getClassName();
		String methodName = element.getMethodName();
		int lineNumber = element.getLineNumber();
		// Keeps only the simple class name, so "a.b.Foo" becomes "Foo".
		className = className.substring(className.lastIndexOf(".") + 1,
				className.length());
		message = String.format(CLASS_METHOD_LINE_FORMAT,
				className, methodName, lineNumber, message);
		
		String logLevelStr = "";
		if (logLevel == Log.VERBOSE) {
			Log.v(TAG, message);
			logLevelStr = "[TRACE]";
		} else if (logLevel == Log.DEBUG) {
			Log.d(TAG, message);
			logLevelStr = "[DEBUG]";
		} else if (logLevel == Log.INFO) {
			Log.i(TAG, message);
			logLevelStr = "[INFO ]";
		} else if (logLevel == Log.WARN) {
			Log.w(TAG, message);
			logLevelStr = "[WARN ]";
		} else if (logLevel == Log.ERROR) {
			if (t != null) {
				Log.e(TAG, message, t);
			} else {
				Log.e(TAG, message);
			}
			// Level tag written to the file. A level other than the five handled here skips logcat
			// and leaves the tag empty.
			logLevelStr = "[ERROR]  ";
		}

		if (toFile && Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
			// With a throwable, the file gets the raw message and its stack trace instead of the
			// prefixed message.
			writeLogToFile(logLevelStr, (t != null ? rawMessage + "\n" + Log.getStackTraceString(t) : message));	
		}
	}

	public static void v(String message) {
		log(message, Log.VERBOSE);
	}

	public static void w(String message) {
		log(message, Log.WARN);
	}
	
	/**
	 * Synchronized so concurrent callers append whole entries. Blank content is skipped. The file
	 * name is LOG_FILE_NAME plus the current "yyyy-MM-dd", so each day starts a new file. I/O
	 * errors are swallowed.
	 */
	public static synchronized void writeLogToFile(String logLebel, String logContent) {
		if (null == logContent || "".equals(logContent.trim())) {
			return;
		}
		File folder = new File(Constants.APP_LOG_DIR);
		if (!folder.exists()) {
			folder.mkdirs();
			
		}
		FileWriter writer = null;
		BufferedWriter buffer = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String today = sdf.format(new Date(System.currentTimeMillis()));
		Date now = new java.util.Date(); 
		String logFileName = LOG_FILE_NAME + today ;
		String logMsg = "\n" + mLogSdf.format(now) + " " +logLebel + " " + logContent;
		File file = new File(Constants.APP_LOG_DIR, logFileName + ".log");
		try {
			// Opened in append mode so earlier entries from the same day are kept.
			writer = new FileWriter(file, true);
			buffer = new BufferedWriter(writer);
			buffer.write(logMsg);
			buffer.flush();
		} catch (IOException e) {
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (buffer != null) {
					buffer.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
