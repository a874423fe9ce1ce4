/*
 * Immutable holder for one set of temporary storage credentials built by FederationTokenProvider.
 * FileStorage's token getter copies its four values into the SDK's own token type.
 */
package com.quavenia.im.chat.common.storage;

public final class FederationToken {
    private String accessKeyId;
    private String accessKeySecret;
    /**
     * Expiry in epoch seconds: the provider divides the parsed millisecond timestamp by 1000
     * before constructing the token.
     */
    private long expiration;
    private String securityToken;

    /**
     * The parameter order puts securityToken before expiration, unlike the field order, so callers
     * must pass arguments in this order.
     */
    public FederationToken(String accessKeyId, String accessKeySecret, String securityToken, long expiration) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        this.expiration = expiration;
    }

    public final String getAccessKeyId() {
        return this.accessKeyId;
    }

    public final String getAccessKeySecret() {
        return this.accessKeySecret;
    }

    public final String getSecurityToken() {
        return this.securityToken;
    }

    public final long getExpiration() {
        return this.expiration;
    }

    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("FederationToken{accessKeyId:").append(this.accessKeyId).append(",accessKeySecret:").append(this.accessKeySecret).append(",securityToken:").append(this.securityToken).append(",expiration:").append(this.expiration).append("}");
        return stringBuffer.toString();
    }
}
