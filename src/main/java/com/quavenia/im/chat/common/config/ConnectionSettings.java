/*
 * Holds connection and developer-config values as plain fields, some of which are exposed through
 * boolean checks and alias methods. A value counts as on only when it is exactly 1, and
 * featureFlags is read bit by bit. The alias setters and getters forward to the generic ones, so
 * two names can read or write the same field.
 */
package com.quavenia.im.chat.common.config;

public final class ConnectionSettings {


    /**
     * Not set in the constructor, so it stays 0 until setConnectTimeout is called.
     */
    private int connectTimeout;

    private int reconnectInterval;
    private int heartbeatInterval;
    /**
     * Starts at 0; it is written by both setMaxRetries and setTimeOutInterval.
     */
    private int maxRetries;
    private int ackTimeout;
    private int sendInterval;
    /**
     * The nullable Integer fields are unboxed by the is* checks, so setting pushEnabled,
     * typingIndicator or offlineEnabled to null makes the matching check throw
     * NullPointerException; a null featureFlags makes both bit checks throw.
     */
    private Integer queueSize;
    private Integer pushEnabled;
    private Integer typingIndicator;
    private Integer offlineEnabled;
    private Integer sessionTimeout;
    /**
     * Bit mask. Value 1 is read by isCompressEnabled and value 4 by isEncryptEnabled; other bits
     * are ignored.
     */
    private Integer featureFlags;
    private Integer maxConnections;
    private Integer minBackoff;
    private Integer maxBackoff;

    private int enabled;
    private Integer priority;
    private String token;
    private String secret;

    // developer config values that no existing field holds; only the two satisfy flags are read
    private int visitorSatisfyFlag;
    private int endSessionSatisfyFlag;
    private int maxRoomNum;
    private int maxRoomUsersNum;
    private int agentAccessType;
    private int satisfyNotifyFlag;
    private int robotFlag;
    private int rbtAutoTransferNum;
    private int agentSendLimit;
    private int sessionForceCloseFlag;
    private int orderEditClosed;
    private int orderUploadFile;

    /**
     * With these defaults, push is on, typing indicator and offline are off, and enabled is off.
     * featureFlags is 5, which is 4 plus 1, so both flag bits start set.
     */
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

    /**
     * Only the exact value 1 counts as enabled; 2 or -1 read as disabled.
     */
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

    /**
     * Masks out bit 4. For example, 5 & 4 = 4 gives true, while 3 & 4 = 0 gives false.
     */
    public final boolean isEncryptEnabled() {
        return 4 == (this.featureFlags & 4);
    }

    /**
     * Masks out bit 1. For example, 5 & 1 = 1 gives true, while 4 & 1 = 0 gives false.
     */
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

    /**
     * Replaces the whole mask, so both flag bits change together.
     */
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

    // Developer config keys (JXConfigManager.fetchDeveloperConfig) joined to the fields above:
    // timeOutNotifyFlag/timeOutInterval = enabled/maxRetries (agent response timeout),
    // offlineReceptionFlag = offlineEnabled, prepareFlag = typingIndicator (chat state, urn:xmpp:prepare),
    // visitorSendLimit = featureFlags (bit 1 emoticons, bit 4 files), agentHeadImg/recallMsg = token/secret.

    public final void setTimeOutNotifyFlag(int flag) {
        setEnabled(flag);
    }

    /**
     * The value is readable afterwards through getMaxRetries.
     */
    public final void setTimeOutInterval(int interval) {
        setMaxRetries(interval);
    }

    public final void setOfflineReceptionFlag(int flag) {
        setOfflineEnabled(flag);
    }

    public final void setPrepareFlag(int flag) {
        setTypingIndicator(flag);
    }

    /**
     * Reads the same field as isPrepareMsgFlagOpen, so the two always agree.
     */
    public final boolean isChatStateEnabled() {
        return isTypingIndicator();
    }

    public final boolean isPrepareMsgFlagOpen() {
        return isTypingIndicator();
    }

    /**
     * For example, a limit of 4 enables files (bit 4) but disables emoticons, since 4 & 1 is 0.
     */
    public final void setVisitorSendLimit(int limit) {
        setFeatureFlags(limit);
    }

    public final boolean isCustomerSendEmoticonEnable() {
        return isCompressEnabled();
    }

    public final boolean isCustomerSendFileEnable() {
        return isEncryptEnabled();
    }

    /**
     * Round-trips through the token field, so getToken and getAgentHeadImg return the same string.
     */
    public final void setAgentHeadImg(String agentHeadImg) {
        setToken(agentHeadImg);
    }

    public final String getAgentHeadImg() {
        return getToken();
    }

    /**
     * Stored in the secret field, which no getter in this class returns.
     */
    public final void setRecallMsg(String recallMsg) {
        setSecret(recallMsg);
    }

    public final void setVisitorSatisfyFlag(int flag) {
        this.visitorSatisfyFlag = flag;
    }

    /**
     * True only for exactly 1; the default 0 reads as closed.
     */
    public final boolean isVisitorSatisfyOpen() {
        return 1 == this.visitorSatisfyFlag;
    }

    public final void setEndSessionSatisfyFlag(int flag) {
        this.endSessionSatisfyFlag = flag;
    }

    /**
     * Reads endSessionSatisfyFlag and is true only when it equals 1.
     */
    public final boolean isEvaluationEnabled() {
        return 1 == this.endSessionSatisfyFlag;
    }

    public final void setMaxRoomNum(int maxRoomNum) {
        this.maxRoomNum = maxRoomNum;
    }

    public final void setMaxRoomUsersNum(int maxRoomUsersNum) {
        this.maxRoomUsersNum = maxRoomUsersNum;
    }

    public final void setAgentAccessType(int agentAccessType) {
        this.agentAccessType = agentAccessType;
    }

    public final void setSatisfyNotifyFlag(int satisfyNotifyFlag) {
        this.satisfyNotifyFlag = satisfyNotifyFlag;
    }

    public final void setRobotFlag(int robotFlag) {
        this.robotFlag = robotFlag;
    }

    public final void setRbtAutoTransferNum(int rbtAutoTransferNum) {
        this.rbtAutoTransferNum = rbtAutoTransferNum;
    }

    public final void setAgentSendLimit(int agentSendLimit) {
        this.agentSendLimit = agentSendLimit;
    }

    public final void setSessionForceCloseFlag(int sessionForceCloseFlag) {
        this.sessionForceCloseFlag = sessionForceCloseFlag;
    }

    public final void setOrderEditClosed(int orderEditClosed) {
        this.orderEditClosed = orderEditClosed;
    }

    public final void setOrderUploadFile(int orderUploadFile) {
        this.orderUploadFile = orderUploadFile;
    }

}
