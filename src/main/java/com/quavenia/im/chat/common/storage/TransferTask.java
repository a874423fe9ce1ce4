/*
 * Wraps the SDK handler of a background resumable transfer so callers of FileStorage can cancel it
 * without touching SDK types.
 */
package com.quavenia.im.chat.common.storage;

import com.alibaba.sdk.android.oss.storage.TaskHandler;

public final class TransferTask {
    private TaskHandler handler;

    TransferTask(TaskHandler taskHandler) {
        this.handler = taskHandler;
    }

    public final void cancel() {
        this.handler.cancel();
    }
}
