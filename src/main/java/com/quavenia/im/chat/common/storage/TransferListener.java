/*
 * Callbacks a caller supplies to FileStorage transfers; every fileName is the object key passed
 * through FileStorage.getFileName.
 */
package com.quavenia.im.chat.common.storage;

public abstract class TransferListener {
    public abstract void onFailure(String fileName, TransferException transferException);

    public abstract void onProgress(String fileName, int current, int total);

    public abstract void onSuccess(String fileName);
}
