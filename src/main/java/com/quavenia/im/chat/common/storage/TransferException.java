/*
 * Carries only an error type: DownloadCallback sets 0 or 1, and UploadCallback leaves it at 0.
 */
package com.quavenia.im.chat.common.storage;

public final class TransferException extends Exception {
    int errorType;

    public final void setErrorType(int errorType) {
        this.errorType = errorType;
    }
}
