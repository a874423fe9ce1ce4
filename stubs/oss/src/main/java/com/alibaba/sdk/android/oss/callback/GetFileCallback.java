// Stands in for the storage vendor's v1 Android client: events of a download, on a transfer thread.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

public abstract class GetFileCallback {

    public abstract void onSuccess(String objectKey, String localPath);

    /** current and total in bytes; only sent when the host names the length. */
    public abstract void onProgress(String objectKey, int current, int total);

    public abstract void onFailure(String objectKey, OSSException exception);
}
