/*
 * Reports a message's status change; the constants are the status values passed: success, error,
 * progress, saved locally.
 */
package com.quavenia.im_demo.listeners;

import com.quavenia.im.chat.common.message.JXMessage;

public interface MessageEventListener {

    int ON_SUCCESS = 0;
    int ON_ERROR = 1;
    int ON_PROGRESS = 2;
    int SAVE_LOCAL_MESSAGE = 3;

    void onMessageStatusChanged(JXMessage jxMessage, int status);
}
