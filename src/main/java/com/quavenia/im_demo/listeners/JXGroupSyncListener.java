/*
 * Callback reporting whether a group refresh succeeded (true) or failed.
 */
package com.quavenia.im_demo.listeners;

public interface JXGroupSyncListener {

    /**
     * 刷新群组的回调方法
     */
    void onGroupsRefresh(boolean isSucccess);
}
