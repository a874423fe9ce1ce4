package com.quavenia.im.chat.common.config;

public final class ConnectionSettings {


    private int connectTimeout;

    private int reconnectInterval;
    private int heartbeatInterval;
    private int maxRetries;
    private int ackTimeout;
    private int sendInterval;
    private Integer queueSize;
    private Integer pushEnabled;
    private Integer typingIndicator;
    private Integer offlineEnabled;
    private Integer sessionTimeout;
    private Integer featureFlags;
    private Integer maxConnections;
    private Integer minBackoff;
    private Integer maxBackoff;

    private int enabled;
    private Integer priority;
    private String token;
    private String secret;

    public ConnectionSettings() {
        super();

        this.enabled = 0;
        this.reconnectInterval = 1;
        this.ackTimeout = 1;
        this.sendInterval = 1;
        this.priority = 1;
        this.queueSize = 100;
        this.pushEnabled = 1;
        this.typingIndicator = 0;
        this.offlineEnabled = 0;
        this.sessionTimeout = 7;
        this.featureFlags = 5;
        this.maxConnections = 0;
        this.minBackoff = 0;
        this.maxBackoff = 0;
    }

    public final boolean isEnabled() {
        return 1 == this.enabled;
    }

    public final boolean isOfflineEnabled() {
        return 1 == this.offlineEnabled;
    }

    public final boolean isTypingIndicator() {
        return 1 == this.typingIndicator;
    }

    public final boolean isPushEnabled() {
        return 1 == this.pushEnabled;
    }

    public final boolean isEncryptEnabled() {
        return 4 == (this.featureFlags & 4);
    }

    public final boolean isCompressEnabled() {
        return 1 == (this.featureFlags & 1);
    }

    public final int getMaxRetries() {
        return this.maxRetries;
    }

    public final void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public final void setPushEnabled(Integer pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public final void setTypingIndicator(Integer typingIndicator) {
        this.typingIndicator = typingIndicator;
    }

    public final void setOfflineEnabled(Integer offlineEnabled) {
        this.offlineEnabled = offlineEnabled;
    }

    public final void setPriority(Integer priority) {
        this.priority = priority;
    }

    public final void setSecret(String secret) {
        this.secret = secret;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public final void setQueueSize(Integer queueSize) {
        this.queueSize = queueSize;
    }

    public final void setSessionTimeout(Integer sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public final void setFeatureFlags(Integer featureFlags) {
        this.featureFlags = featureFlags;
    }

    public final void setMaxConnections(Integer maxConnections) {
        this.maxConnections = maxConnections;
    }

    public final void setMinBackoff(Integer minBackoff) {
        this.minBackoff = minBackoff;
    }

    public final void setMaxBackoff(Integer maxBackoff) {
        this.maxBackoff = maxBackoff;
    }

    public final void setSendInterval(int sendInterval) {
        this.sendInterval = sendInterval;
    }

    public final void setAckTimeout(int ackTimeout) {
        this.ackTimeout = ackTimeout;
    }

    public final void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public final void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public final void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public final String getToken() {
        return this.token;
    }

}
