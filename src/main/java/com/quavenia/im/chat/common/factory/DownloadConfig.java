package com.quavenia.im.chat.common.factory;

/**
 * Download behaviour of received files.
 */
public final class DownloadConfig {

    private DownloadConfig() {
    }

    /**
     * Customer service messages can arrive again (offline delivery after a session was read); a
     * file already on disk marks one that was received before, so it is not fetched again.
     */
    public static boolean skipExistingFiles() {
        return true;
    }
}
