// Stands in for the storage vendor's v1 Android client: the source of temporary credentials.
package com.alibaba.sdk.android.oss.model;

public abstract class StsTokenGetter {

    /** Called when no credentials are held or the held ones expire; null leaves the request unsigned. */
    public abstract OSSFederationToken getFederationToken();
}
