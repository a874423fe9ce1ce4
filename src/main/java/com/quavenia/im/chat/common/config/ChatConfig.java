/*
 * Holds no state of its own: each getter and setter forwards to the matching ChatSettings
 * property. A value set here and a value set directly on ChatSettings are therefore the same
 * value, and this class only renames them for the public API.
 */
package com.quavenia.im.chat.common.config;

/**
 * The chat settings of the public API, kept in ChatSettings.
 */
public final class ChatConfig {

    /**
     * Created eagerly at class load; the private constructor keeps it the only instance.
     */
    private static final ChatConfig instance = new ChatConfig();

    private ChatConfig() {
    }

    public static ChatConfig getInstance() {
        return instance;
    }

    public boolean isDeleteLocalData() {
        return ChatSettings.getInstance().isDeleteDateRemoved();
    }

    public void setDeleteLocalData(boolean deleteLocalData) {
        ChatSettings.getInstance().setDeleteDateRemoved(deleteLocalData);
    }

    /**
     * "Auto" in these names maps to the ChatSettings policy flags, so isAddFriendAuto is true
     * exactly when isAddFriendPolicy is true.
     */
    public boolean isAddFriendAuto() {
        return ChatSettings.getInstance().isAddFriendPolicy();
    }

    public void setAddFriendAuto(boolean addFriendAuto) {
        ChatSettings.getInstance().setAddFriendPolicy(addFriendAuto);
    }

    public boolean isJoinGroupAutoByInvite() {
        return ChatSettings.getInstance().isInviteToJoinGroupChat();
    }

    public void setJoinGroupAutoByInvite(boolean autoJoin) {
        ChatSettings.getInstance().setInviteToJoinGroupChat(autoJoin);
    }

    public boolean isJoinPublicGroupAuto() {
        return ChatSettings.getInstance().isJoinPublicGroupChat();
    }

    public void setJoinPublicGroupAuto(boolean autoJoin) {
        ChatSettings.getInstance().setJoinPublicGroupChat(autoJoin);
    }

    /**
     * No range check is made here; the value goes to ChatSettings as given.
     */
    public int getLoadMessageSize() {
        return ChatSettings.getInstance().getLoadMessageSize();
    }

    public void setLoadMessageSize(int size) {
        ChatSettings.getInstance().setLoadMessageSize(size);
    }

    public boolean isAllowSendToStrangers() {
        return ChatSettings.getInstance().isMessageToStrangers();
    }

    public void setAllowSendToStrangers(boolean allow) {
        ChatSettings.getInstance().setMessageToStrangers(allow);
    }

    public boolean isAutoDeleteConversation() {
        return ChatSettings.getInstance().isAutoDeleteConversation();
    }

    public void setAutoDeleteConversation(boolean autoDelete) {
        ChatSettings.getInstance().setAutoDeleteConversation(autoDelete);
    }
}
