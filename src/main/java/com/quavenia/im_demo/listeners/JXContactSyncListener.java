/*
 * Callback reporting whether a contact refresh succeeded (true) or failed.
 */
package com.quavenia.im_demo.listeners;

public interface JXContactSyncListener {

    /**
     * 刷新联系人的回调方法
     */
    void onContactRefresh(boolean isSucccess);
}
