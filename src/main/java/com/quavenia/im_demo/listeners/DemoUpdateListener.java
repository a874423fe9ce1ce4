package com.quavenia.im_demo.listeners;

/**
 * Hooks for checking and downloading an app update package.
 */
public interface DemoUpdateListener {
    /**
     * 检查更新
     */
    void checkUpdate();

    /**
     * 开始更新文件下载
     *
     * @param url      下载url
     * @param filePath 文件保存路径
     * @param fileSize 文件大小
     */
    void onStartDownload(String url, String filePath, int fileSize);
}
