/*
 * Adapts the storage SDK's upload callbacks to a TransferListener, forwarding each event with the
 * key reduced by FileStorage.getFileName. FileStorage.upload and uploadLog create one per
 * transfer. For log uploads the listener therefore receives the full log key.
 */
package com.quavenia.im.chat.common.storage;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.quavenia.im.util.log.JXLog;

final class UploadCallback extends SaveCallback {
    private TransferListener listener;
    private final String tag = "upload";

    public UploadCallback(TransferListener transferListener) {
        this.listener = transferListener;
    }

    @Override // com.alibaba.sdk.android.oss.callback.SaveCallback
    public final void onSuccess(String key) {
        this.listener.onSuccess(FileStorage.getFileName(key));
    }

    @Override // com.alibaba.sdk.android.oss.callback.SaveCallback
    public final void onProgress(String key, int current, int total) {
        this.listener.onProgress(FileStorage.getFileName(key), current, total);
    }

    @Override // com.alibaba.sdk.android.oss.callback.SaveCallback
    public final void onFailure(String key, OSSException exception) {
        JXLog.e(JXLog.Module.file, "upload", "onFailure", "key=" + key);
        JXLog.e(JXLog.Module.file, "upload", "onFailure", exception.getMessage(), exception);
        // Unlike downloads, no error type is set, so upload failures always report type 0 whether
        // the error was local or on the server.
        this.listener.onFailure(FileStorage.getFileName(key), new TransferException());
    }
}
