/*
 * A background consumer takes LogEntry records from a static queue and appends each as a
 * timestamped line to the current day's log file. JXLog.log feeds it through enqueue, but the
 * queue exists only after a LogWriterThread is constructed. Before then, enqueue's offer throws
 * and is reported as false. Each write first passes the file through JXLog.backupLogFile, and the
 * writers are reopened when the target changes or disappears.
 */
package com.quavenia.im.util.log;

import android.util.Log;

import com.quavenia.im.chat.manager.JXConfigManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 日志写线程，处理日志输出到文件
 *
 */
public final class LogWriterThread extends Thread {

	/**
	 * Static and replaced by each constructor call, so a newer instance swaps the queue that
	 * enqueue fills.
	 */
	private static LinkedBlockingQueue<LogEntry> queue = null;
	private boolean running = true;
	private FileWriter fileWriter = null;
	private BufferedWriter bufferedWriter = null;
	private static File currentFile = null;


	public LogWriterThread() {
		// Bounded at 2000 entries, so enqueue drops records rather than blocking the logging
		// thread.
		queue = new LinkedBlockingQueue<LogEntry>(2000);
	}



	private synchronized LogEntry takeEntry() throws InterruptedException {
			return queue.take();
	}
	
	/**
	 * 写日志到队列中
	 * @param logEntry
	 * @return boolean
	 */
	public synchronized static boolean enqueue(LogEntry logEntry){
		boolean flag = false;
		try {
			flag = queue.offer(logEntry);
		} catch (Exception e) {
			Log.e("examplechat_log",e.getMessage(),e);
		}
		return flag;
	}
	
	private synchronized boolean isQueueEmpty(){
		return queue.isEmpty();
	}

	@Override
	public final void run() {
		while (running) {
			try {
				// Closing while idle flushes buffered lines to disk before take blocks, and frees
				// the file handle between bursts.
				if (isQueueEmpty()) {
					if (bufferedWriter != null) {
						bufferedWriter.close(); // 使用完很快关掉,减少不必要的资源占用
						bufferedWriter = null;
					}
					if (fileWriter != null) {
						fileWriter.close();
						fileWriter = null;
					}
				}
				
				try {
					LogEntry logEntry = takeEntry();
					if (null != logEntry) {
						File filePath = new File(JXLog.logFilepath);

						if (!filePath.exists()) {
						    
                            filePath.mkdirs();
						}
						Date date = new Date();
						String fileDate = JXLog.logfile.format(date);
						// The result looks like "MM-dd HH:mm:ss.SSS [I] [tid] msg".
						String logInfo = JXLog.myLogSdf.format(date) + " "
								+ logEntry.getLevel() + " "
								+ logEntry.getMessage();
						File previousFile = currentFile;
						// Switches files on first use or when the current path no longer contains
						// today's date string.
						if (currentFile == null
								|| currentFile.getAbsolutePath().indexOf(fileDate) < 0) {
							currentFile = new File(JXLog.logFilepath,
									logEntry.getFileName() + "_" + fileDate + ".log");

							//换行
							JXConfigManager.getInstance();
							String version = JXConfigManager.getVersion();
							// A file that already has content gets a blank line before the
							// "im_sdk" version header, so the header starts on a fresh line.
							if(currentFile.length() >0){
								logInfo = "\r\n"+"im_sdk"+version+"\r\n"+logInfo ;
							}else {
								logInfo = "im_sdk"+version+"\r\n"+logInfo;
							}

						}
						
						// May rename an oversized file to .bak and return a same-named File that
						// no longer exists.
						currentFile = JXLog.backupLogFile(currentFile,
								logEntry.getFileName());
						// The open writer must follow the current file, so reopen it when the file changed.
						if (!currentFile.equals(previousFile) || !currentFile.exists()) {
							if (bufferedWriter != null) {
								bufferedWriter.close();
								bufferedWriter = null;
							}
							if (fileWriter != null) {
								fileWriter.close();
								fileWriter = null;
							}
						}
						if (null == fileWriter) {
							// Opened in append mode, so reopening after a switch keeps lines
							// already in the file.
							fileWriter = new FileWriter(currentFile, true);
						}
						if(null == bufferedWriter){
							bufferedWriter = new BufferedWriter(fileWriter);
						}
						if (null != bufferedWriter) {
							
								JXLog.writeLogtoFile(logInfo, bufferedWriter);
						}

					}
				} catch (Exception e) {
					Log.e("examplechat_log","write log exception:"+e.getMessage(),e);
				}
			} catch (Exception e) {
				// Any failure is only logged, and the loop continues with the next entry.
				Log.e("examplechat_log","write log exception:"+e.getMessage(),e);
			}
		}
	}
}
