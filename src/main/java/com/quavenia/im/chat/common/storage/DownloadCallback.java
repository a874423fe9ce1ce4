/*
 * Adapts the storage SDK's download callbacks to a TransferListener. Each progress, success and
 * failure event is forwarded with the object key reduced by FileStorage.getFileName.
 * FileStorage.download creates one per transfer, and failures are logged and turned into a
 * TransferException that carries an error type.
 */
package com.quavenia.im.chat.common.storage;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.quavenia.im.util.log.JXLog;

final class DownloadCallback extends GetFileCallback {
    private TransferListener listener;
    private final String tag = "download";

    @Override // com.alibaba.sdk.android.oss.callback.GetFileCallback
    public final void onProgress(String key, int current, int total) {
        this.listener.onProgress(FileStorage.getFileName(key), current, total);
    }

    public DownloadCallback(TransferListener transferListener) {
        this.listener = transferListener;
    }

    @Override // com.alibaba.sdk.android.oss.callback.GetFileCallback
    public final void onSuccess(String key, String localPath) {
        // localPath is not forwarded, so the listener learns only the file name and must already
        // know where it asked the file to be written.
        this.listener.onSuccess(FileStorage.getFileName(key));
    }

    @Override // com.alibaba.sdk.android.oss.callback.GetFileCallback
    public final void onFailure(String key, OSSException exception) {
        JXLog.e(JXLog.Module.file, "download", "onFailure", "key=" + key);
        JXLog.e(JXLog.Module.file, "download", "onFailure", exception.getMessage(), exception);
        TransferException transferException = new TransferException();
        // Local SDK errors map to error type 0 and server-side errors to 1; any other exception
        // type leaves the field at its int default of 0.
        if (exception.getExceptionType() == OSSException.ExceptionType.LOCAL_EXCEPTION) {
            transferException.setErrorType(0);
        } else if (exception.getExceptionType() == OSSException.ExceptionType.OSS_EXCEPTION) {
            transferException.setErrorType(1);
        }
        this.listener.onFailure(FileStorage.getFileName(key), transferException);
    }
}
