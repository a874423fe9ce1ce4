/*
 * No-argument callback signalling that a notice has been received.
 */
package com.quavenia.im_demo.listeners;

public interface NoticeReceiveListener {
    void onNoticeReceived();
}
