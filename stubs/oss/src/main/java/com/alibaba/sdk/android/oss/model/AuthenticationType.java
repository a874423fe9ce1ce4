// Stands in for the storage vendor's v1 Android client: how requests are signed.
package com.alibaba.sdk.android.oss.model;

public enum AuthenticationType {
    /** Temporary credentials from an StsTokenGetter sign every request. */
    FEDERATION_TOKEN
}
