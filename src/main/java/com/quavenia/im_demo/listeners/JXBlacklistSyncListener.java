/*
 * Callback reporting whether a blacklist refresh succeeded (true) or failed.
 */
package com.quavenia.im_demo.listeners;

public interface JXBlacklistSyncListener {

    /**
     * 刷新黑名单回调
     */
    void onBlacklistRefresh(boolean isSuccess);
}
