// Stands in for the storage vendor's v1 Android client: a named bucket of the storage host.
package com.alibaba.sdk.android.oss.storage;

public class OSSBucket {
    private final String name;

    public OSSBucket(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
