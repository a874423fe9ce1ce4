// Stands in for the storage vendor's v1 Android client: per-transfer options.
package com.alibaba.sdk.android.oss.model;

public class ResumableTaskOption {
    private int autoRetryTime;

    /** Each transfer here is one HTTP stream, so there are no part threads to size. */
    public void setThreadNum(int threadNum) {
    }

    /** Further attempts after a failed one. */
    public void setAutoRetryTime(int autoRetryTime) {
        this.autoRetryTime = autoRetryTime;
    }

    public int getAutoRetryTime() {
        return autoRetryTime;
    }
}
