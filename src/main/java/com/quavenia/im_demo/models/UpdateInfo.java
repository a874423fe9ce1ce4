/*
 * Carries the result of an update check: the current and newest version strings, the apk file
 * name, its local and network locations, and its size. AboutActivity reads the newest version,
 * file name, size and network address from it, but builds its own local apk path rather than
 * reading updateApkPath.
 */
package com.quavenia.im_demo.models;

public class UpdateInfo {
	private String currentAppVersion;	//当前版本号
	/**
	 * AboutActivity treats a null or empty value here as a failed check and shows the check-failed
	 * message.
	 */
	private String lastestVersion;	//最新版本号
	/**
	 * A null or empty file name also makes AboutActivity report no update, even when the versions
	 * differ.
	 */
	private String updateFileName;	//apk文件名称
	private String updateApkPath;	//apk下载路径的本地文件地址
	private String newVersionUrl;	//apk下载的网络地址
	/**
	 * Held as an int, so the size must fit within 2^31 - 1; no unit is fixed here.
	 */
	private int updateFileSize;	//apk文件大小
	
	public UpdateInfo() {
		super();
	}
	
	public UpdateInfo(String currentAppVersion, String lastestVersion, String updateFileName, String updateApkPath,
			String newVersionUrl, int updateFileSize) {
		super();
		this.currentAppVersion = currentAppVersion;
		this.lastestVersion = lastestVersion;
		this.updateFileName = updateFileName;
		this.updateApkPath = updateApkPath;
		this.newVersionUrl = newVersionUrl;
		this.updateFileSize = updateFileSize;
	}

	public String getCurrentAppVersion() {
		return currentAppVersion;
	}

	public String getLastestVersion() {
		return lastestVersion;
	}

	public String getNewVersionUrl() {
		return newVersionUrl;
	}

	public String getUpdateApkPath() {
		return updateApkPath;
	}

	public String getUpdateFileName() {
		return updateFileName;
	}

	public int getUpdateFileSize() {
		return updateFileSize;
	}

	public void setCurrentAppVersion(String currentAppVersion) {
		this.currentAppVersion = currentAppVersion;
	}

	public void setLastestVersion(String lastestVersion) {
		this.lastestVersion = lastestVersion;
	}

	public void setNewVersionUrl(String newVersionUrl) {
		this.newVersionUrl = newVersionUrl;
	}

	public void setUpdateApkPath(String updateApkPath) {
		this.updateApkPath = updateApkPath;
	}

	public void setUpdateFileName(String updateFileName) {
		this.updateFileName = updateFileName;
	}

	public void setUpdateFileSize(int updateFileSize) {
		this.updateFileSize = updateFileSize;
	}

	@Override
	public String toString() {
		return "UpdateInfo [currentAppVersion=" + currentAppVersion
				+ ", lastestVersion=" + lastestVersion + ", updateFileName="
				+ updateFileName + ", updateApkPath=" + updateApkPath
				+ ", newVersionUrl=" + newVersionUrl + ", updateFileSize="
				+ updateFileSize + "]";
	}
	
	
	
}
