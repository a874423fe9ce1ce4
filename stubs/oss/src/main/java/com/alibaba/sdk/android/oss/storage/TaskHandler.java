// Stands in for the storage vendor's v1 Android client: the handle of a background transfer.
package com.alibaba.sdk.android.oss.storage;

public class TaskHandler {
    private volatile boolean cancelled;

    /** The transfer stops at its next chunk and reports onFailure with a local exception. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
