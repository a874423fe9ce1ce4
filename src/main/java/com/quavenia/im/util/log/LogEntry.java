/*
 * Holds one queued log record: the file base name, the level tag and the formatted message.
 * JXLog.log fills it, and LogWriterThread reads all three to pick the file and build the written
 * line.
 */
package com.quavenia.im.util.log;

/**
 * 日志输出实体类
 *
 */
public final class LogEntry {

	/**
	 * 日志文件名
	 */
	private String fileName;
	/**
	 * 日志级别
	 */
	private String level;
	/**
	 * 日志内容
	 */
	private String message;
	public final String getFileName() {
		return fileName;
	}
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public final String getLevel() {
		return level;
	}
	public final void setLevel(String level) {
		this.level = level;
	}
	public final String getMessage() {
		return message;
	}
	public final void setMessage(String message) {
		this.message = message;
	}
}
