/*
 * Prints tagged log lines to logcat and writes them to dated files under the app's external logs
 * folder, through a bounded queue that LogWriterThread drains; it also prunes old files. The level
 * methods build a "[module:cls:method] msg" line with append and send it to log. log filters by
 * logLevel, prints to logcat and hands a LogEntry to LogWriterThread.enqueue. Before each write,
 * the writer thread calls backupLogFile, which renames an oversized day file to a timestamped .bak
 * and trims older backups through deleteBackupFile. The debug flag, the file switch and the level
 * are static, so setLogLevel affects every caller.
 */
package com.quavenia.im.util.log;

import android.os.Environment;
import android.util.Log;

import com.quavenia.im.chat.JXApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日志类，实现基于日志配置的日志打印，支持对日志的备份，删除过期的日志文件。
 * <br>日志同时打印在控制台和日志文件中。
 *
 */
public final class JXLog {
	/**
	 * 调试模块，用来标识哪个模块在输出日志。此类主要用于java层输出日志，native层输出日志可以用其他方式标识
	 */
	public enum Module {
        login, //登录模块
        config, //配置模块
        file, //文件共享相关
        contact, //联系人操作相关
        conversation, //会话操作相关
        message, //消息发送相关
        mcs,
        groupchat, //群组相关
        chatroom, //聊天室相关
        call, //呼叫相关
        conference, //会议相关
        network, //网络连接相关
        token, //token相关的

	}

	/**
	 * When false, d, i, v, trace and printStackTrace print nothing, while w and e ignore it.
	 */
	private static boolean mIsDebugMode = true;

	public static String TAG = "examplechat" ;
	private static String logFilename = "examplechat_log";
	/**
	 * Only gates the file output in log; logcat output happens regardless.
	 */
	private static Boolean writeToFile = true;

	private static final String CLASS_METHOD_LINE_FORMAT = "[%d] %s";

	public static SimpleDateFormat myLogSdf = new SimpleDateFormat(
			"MM-dd HH:mm:ss.SSS");

	public static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 日志等级
     */
	private static  int logLevel = android.util.Log.VERBOSE;
	/**
	 * The trailing HHmmss part of this pattern is what deleteBackupFile parses and sorts.
	 */
	private static 	SimpleDateFormat bakLogSdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

	/**
	 * 日志文件备份阈值，单位MB（默认10M）
	 */
	private static int logFileBackupSize = 10;

	/**
	 * 日志文件保存时间(默认3天)
	 */
	private static int logFileSaveDays = 3;


	/**
	 * Number of .bak files per day that deleteBackupFile keeps; older ones beyond this count are
	 * deleted.
	 */
	private static int logFileBackupNumber = 1;

    /**
     * 日志文件保存路径
     */
	public static String logFilepath ;


	private JXLog() {
	}
	static{
		// Runs on first use of the class, so JXApplication must already hold a context; the path
		// ends with "/" because getCurrentDayFilepath appends the file name directly.
		String packageName = JXApplication.getInstance().getContext().getPackageName();
		logFilepath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/logs/";
		// Pruning happens once per process at class load, not on each write.
		deleteExpiredLog();//清除过期的日志
	}
	/**
	 *
	 * 以特定格式拼接成一行字符串
	 *
	 * @param module:模块名称
	 * @param cls:所在类
	 * @param method:方法名
	 * @param msg： 日志内容
	 * @return
	 */
	private static String append(Module module, String cls, String method, String msg) {
		// For example, (message, "Chat", "send", "ok") gives "[message:Chat:send] ok".
		StringBuffer sb = new StringBuffer();
		return sb.append("[").append(module.name()).append(":").append(cls)
				.append(":").append(method).append("] ").append(msg).toString();
	}

	/**
	 * 日志备份并重命名
	 *
	 * @param logFile
	 * @param logfilename
	 * @return
	 */
	public static File backupLogFile(File logFile, String logfilename) {
		File file = logFile;
		try {
			if (!file.exists()) {
				return file;
			}

			// With the default threshold this is 1024 * 1024 * 10 = 10,485,760 bytes; smaller
			// files are returned unchanged.
			int mbSize = 1024;
			int fileSize = mbSize * 1024 * logFileBackupSize;
			if (file.length() < fileSize) {
				return file;
			}
			Date today = new Date();
			File bakFile = new File(logFilepath, logfilename + "_"
					+ bakLogSdf.format(today) + ".bak");

			// If the rename fails, the original file is returned and writing continues into it. On
			// success the returned File has today's log path but no longer exists, which makes
			// LogWriterThread reopen its writer.
			if(file.renameTo(bakFile)){
				file = new File(logFilepath, logfilename + "_"
						+ logfile.format(today) + ".log");
				try{
					// Passing the day prefix means only that day's backups are counted and
					// trimmed.
					deleteBackupFile(logFilepath, logfilename + "_" + logfile.format(today));
				}catch (Exception e) {
					Log.i(TAG,"backupLogFile method exception");
				}

			}

		} catch (Exception e) {
			// Any failure leaves the caller with the file it passed in.
			Log.i(TAG,"backupLogFile method exception");
		}
		return file;
	}

	/**
	 * log日志,debug级别
	 *
	 * @param module
	 * @param cls
	 * @param method
	 * @param msg
	 */
	public static void d(Module module,String tag, String method, String msg) {
		if (mIsDebugMode) {
			d(append(module,tag, method, msg));
		}
	}

	public static void d(String msg) {
		if (mIsDebugMode) {
			log(msg, Log.DEBUG);
		}
	}

	/**
	 * 只保留最新的若干个备份日志
	 *
	 * @param filePath
	 * @param logFilename
	 */
	public static void deleteBackupFile(String filePath, String logFilename) {
		File file = new File(filePath);
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			List<Integer> nums = new ArrayList<Integer>();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				// Only names of the form "<prefix>-HHmmss.bak" qualify; the character after the
				// prefix is skipped and the rest is parsed, so "-083015" becomes 83015.
				if (f.isFile() && f.getName().startsWith(logFilename)
						&& f.getName().endsWith(".bak")) {
					nums.add(Integer.parseInt(f.getName().substring(
							f.getName().indexOf(logFilename)
									+ logFilename.length() + 1,
							f.getName().indexOf(".bak"))));
				}
			}
			// The times are sorted ascending, so the first size minus logFileBackupNumber entries
			// are the oldest; with three backups and the default of 1, the two earliest are
			// deleted.
			if (nums.size() > logFileBackupNumber) {
				Collections.sort(nums);
				for (int i = 0; i < nums.size() - logFileBackupNumber; i++) {
					// 时间部分为HHmmss，补齐被整数解析去掉的前导零
					deleteDir(new File(filePath + "/" + logFilename + "-"
							+ String.format(Locale.US, "%06d", nums.get(i)) + ".bak"));
				}
			}
		}
	}

	/**
	 * Deletes depth-first and returns false at the first child that cannot be removed.
	 */
	private static boolean deleteDir(File file) {
		if (file.isDirectory()) {
			String[] children = file.list();
			// 递归删除目录中的子目录下
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(file, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return file.delete();
	}


	/**
	 * 删除过期的日志
	 */
	public static void deleteExpiredLog() {
		deleteLogFile(logFilepath);
	}

	private static void deleteLogFile(String filePath) {
		try {
			File log = new File(filePath);
			if (log.isDirectory()) {
				Calendar now = Calendar.getInstance();

				// With the default 3 days and a run at 10:00, expireDate is 10:00 three days
				// earlier; a .log named for that day parses to its midnight, which is earlier, so
				// it is removed too.
				now.add(Calendar.DAY_OF_MONTH, -1 * logFileSaveDays);
				Date expireDate = now.getTime();
				File[] files = log.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (!file.isDirectory()) {
						Date fileDate = null;
						String name = file.getName();
						if (name.startsWith(logFilename)) {
							if (name.endsWith(".log")) {
								fileDate = logfile.parse(name.substring(
										name.indexOf(logFilename)
												+ logFilename.length() + 1,
										name.indexOf(".log")));
							} else if (name.endsWith(".bak")) {
								fileDate = bakLogSdf.parse(name.substring(
										name.indexOf(logFilename) + logFilename.length()
												+ 1, name.indexOf(".bak")));
							}
							// Names without a .log or .bak ending keep a null date and stay. A
							// name that fails to parse throws, and because the catch sits outside
							// the loop, the scan stops there.
							if (null != fileDate && fileDate.before(expireDate)) {
								deleteDir(file);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.i(TAG,"deleteLogFile method exception");
		}
	}

	/**
	 * The e and w methods ignore mIsDebugMode and are filtered only by logLevel.
	 */
	public static void e(Module module,String tag, String  method,  String msg) {
		log(append(module,tag, method, msg), Log.ERROR);
	}

	/**
	 * 打印异常log
	 *
	 * @param module
	 * @param cls
	 * @param method
	 * @param msg
	 * @param e
	 */
	public static void e(Module module, String cls, String method,  String msg, Throwable e) {
		log(append(module,cls, method, msg), Log.ERROR, e);
	}

	public static void e(String msg) {
		log(msg, Log.ERROR);
	}

	public static void e(String msg ,Throwable e) {
		log(msg, Log.ERROR ,e);
	}

	/**
	 * Built from the date at call time, so it matches the name LogWriterThread uses for entries
	 * written today.
	 */
	public static String getCurrentDayFilepath() {
		StringBuffer sb = new StringBuffer();
		sb.append(logFilepath);
		sb.append(logFilename);
		Date now = Calendar.getInstance().getTime();
		sb.append("_").append(logfile.format(now));
		return sb.append(".log").toString();
	}


	public static void i(JXLog.Module module,String tag,String method,String log){
		if (mIsDebugMode) {
			i( append(module,tag, method, log));
		}
	}
	public static void i(String msg){
		if (mIsDebugMode) {
			log(msg, Log.INFO);
		}
	}


	private static void log(String msg, int priority) {
		log(msg, priority, null);
	}

	private static void log(String msg, int priority, Throwable throwable) {
		// Android priorities rise from VERBOSE to ERROR, so with logLevel set to WARN, DEBUG and
		// INFO calls return here.
		if (logLevel <= priority) {
			StackTraceElement[] stacks = Thread.currentThread()
					.getStackTrace();
			StackTraceElement stack = null;
			// Takes a fixed stack depth and falls back to the last frame on short stacks; the
			// frame is passed on but is not written into the line.
			if (null != stacks && stacks.length > 5) {
				stack = stacks[5];

			} else {
				stack = stacks[stacks.length - 1];
			}
			log(msg, priority, throwable, stack);
		}
	}

	private static void log(String msg, int priority, Throwable throwable, StackTraceElement stack) {
		String string = null;
		// The line is tagged with the hash of the Thread object, not the thread id.
		int tid = Thread.currentThread().hashCode();
		string = String.format(CLASS_METHOD_LINE_FORMAT, tid, msg);
		// A priority outside the five handled keeps this empty tag and prints nothing to logcat,
		// but can still reach the file.
		String levelTag = "";
		if (priority == Log.VERBOSE) {
			Log.v(TAG, string);
			levelTag = "[V]";
		} else if (priority == Log.DEBUG) {
			Log.d(TAG, string);
			levelTag = "[D]";
		} else if (priority == Log.INFO) {
			Log.i(TAG, string);
			levelTag = "[I]";
		} else if (priority == Log.WARN) {
			Log.w(TAG, string);
			levelTag = "[W]";
		} else if (priority == Log.ERROR) {
			if (throwable != null) {
				Log.e(TAG, string, throwable);
			} else {
				Log.e(TAG, string);
			}
			levelTag = "[E]";
		}
		try {
			// File output also requires external storage to be mounted at the moment of the call.
			if(writeToFile&&Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				if (throwable != null){
					// Only the file copy gets the stack trace as text; logcat receives the
					// throwable itself.
					msg += "\n" + Log.getStackTraceString(throwable);
					string = String.format(CLASS_METHOD_LINE_FORMAT, tid, msg);
				}
				LogEntry logEntry = new LogEntry();
				logEntry.setFileName(logFilename);
				logEntry.setLevel(levelTag);
				logEntry.setMessage(string);
				// Once 2000 entries are waiting, the offer fails and this entry is dropped; the
				// returned flag is ignored here.
				LogWriterThread.enqueue(logEntry);
			}
		} catch (Exception e) {
			e("throw exception + " + e.getMessage(), e);
		}
	}

	public static void printStackTrace(Throwable e) {
		if (mIsDebugMode) {
			Log.w(TAG, "", e);
		}
	}

	public static void setDebugMode(boolean isDebugMode) {
		mIsDebugMode = isDebugMode;
	}

	/**
	 * 设置 debug模式  写日志模式 日志级别
	 * @param isDebuggable
	 * @param isWriteToFile
	 * @param level
	 */
	public static void setLogLevel(boolean isDebuggable,boolean isWriteToFile, int level){
		// All three settings take effect on the next log call from any thread.
		mIsDebugMode =isDebuggable;
		writeToFile =isWriteToFile;
		logLevel =level;
	}

	private static void trace(String msg) {
		if (mIsDebugMode) {
			log(msg, Log.DEBUG);
		}
	}


	public static void v(Module module, String cls,String method, String msg) {
		if (mIsDebugMode) {
			v(append(module, cls, method, msg));
		}
	}

	private static void v(String msg) {
		if (mIsDebugMode) {
			log(msg, Log.VERBOSE);
		}
	}

	public static void w(Module module, String cls,String method, String msg) {
		log(append(module,cls, method, msg), Log.WARN);
	}

	public static void w(String msg) {
		log(msg, Log.WARN);
	}

	/**
	 * Synchronized on the class; each call writes one line plus a line separator and leaves
	 * flushing to the caller's close.
	 */
	public synchronized static void writeLogtoFile(String log,
			BufferedWriter bufWriter)  {
		try {
			bufWriter.write(log);
			bufWriter.newLine();
		} catch (IOException e) {
			printStackTrace(e);
		}
	}


}
