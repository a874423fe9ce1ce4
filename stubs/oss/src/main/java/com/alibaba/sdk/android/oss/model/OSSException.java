// Stands in for the storage vendor's v1 Android client: the failure handed to transfer callbacks.
package com.alibaba.sdk.android.oss.model;

public class OSSException extends Exception {

    /** LOCAL_EXCEPTION: the transfer failed on this side (network, file, cancel); OSS_EXCEPTION: the storage host refused it. */
    public enum ExceptionType {
        LOCAL_EXCEPTION, OSS_EXCEPTION
    }

    private final ExceptionType exceptionType;

    public OSSException(ExceptionType exceptionType, String message, Throwable cause) {
        super(message, cause);
        this.exceptionType = exceptionType;
    }

    public ExceptionType getExceptionType() {
        return exceptionType;
    }
}
