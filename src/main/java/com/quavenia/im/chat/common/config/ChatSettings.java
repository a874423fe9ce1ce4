/*
 * Keeps the chat client's user preferences and server-supplied file limits in a process-wide
 * singleton that writes through to persistent preferences and reads back lazily. Each value lives
 * under one key from Keys, both in an in-memory string map and in PreferenceUtil storage. Every
 * setter updates the map and then the stored preference. Every getter checks the map first, falls
 * back to the stored preference with a default, and caches what it read, so only the first read of
 * a key per process touches storage. Booleans are stored as the integers 1 and 0, and three of
 * them use the inverted encoding.
 */
package com.quavenia.im.chat.common.config;

import android.content.Context;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public final class ChatSettings {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ChatSettings instance;
    /**
     * Key-to-value map of everything read or written so far; integers are held as decimal text and
     * parsed back with Integer.parseInt on each hit.
     */
    private Map<String, String> cache;
    /**
     * Captured once, when the singleton is built, and used for every preference read and write.
     */
    private Context context;


    /**
     * Synchronized so that concurrent first callers still share one instance. The first call reads
     * the context from JXApplication, so the application object must already be available then.
     */
    public static synchronized ChatSettings getInstance() {
        if (instance == null)
            instance = new ChatSettings();

        return instance;
    }


    private ChatSettings() {
        super();
        this.cache = new HashMap<String, String>();
        this.context = JXApplication.getInstance().getContext();
    }

    /**
     * Each name serves both as the cache key and as the preference key, so renaming one changes
     * both and orphans any value already stored under the old name.
     */
    public final static class Keys {
        private Keys() {

        }

        public final static String login_auto = "login_auto";
        public final static String auto_delete_conversation = "auto_delete_conversation";
        public final static String debug_mode = "debug_mode";
        public final static String message_to_strangers = "message_to_strangers";
        public final static String load_message_size = "load_message_size";
        public final static String last_login_username = "last_login_username";
        public final static String last_login_password = "last_login_password";
        public final static String add_friend_policy = "add_friend_policy";
        public final static String join_public_group_chat = "join_public_group_chat";
        public final static String invite_to_join_group_chat = "invite_to_join_group_chat";
        public final static String delete_date_removed = "delete_date_removed";
        public final static String image_max_size = "image_max_size";
        public final static String image_suffix = "image_suffix";
        public final static String file_max_size = "file_max_size";
        public final static String voice_suffix = "voice_suffix";
        public final static String voice_duration = "voice_duration";
        public final static String video_suffix = "video_suffix";
        public final static String video_duration = "video_duration";
    }

    /**
     * Fallbacks for the media limits when no preference exists yet. The suffix values are
     * comma-separated lists of file extensions.
     */
    public final static class DefaultValues {
        private DefaultValues() {

        }

        public final static String image_suffix = "jpg,png,gif,bmp";
        public final static String voice_suffix = "mp3,m4a,aac,amr,3gp";
        public final static String video_suffix = "mp4,3gp";

        public final static int image_max_size = 10240;
        public final static int file_max_size = 51200;
        public final static int voice_duration = 60;

    }


    /**
     * Writes the cache before the preference, so a getter called later in the same process sees
     * the new value without reading storage.
     */
    public final void setLoginAuto(boolean autoLogin) {
        int value = autoLogin ? 1 : 0;
        this.cache.put(Keys.login_auto, String.valueOf(value));
        PreferenceUtil.putInt(context, Keys.login_auto, value);
    }

    /**
     * With no stored value the default is 1, so a fresh install reports auto-login as on. That
     * default is then cached as the string "1".
     */
    public final boolean isLoginAuto() {
        String cacheValue = this.cache.get(Keys.login_auto);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.login_auto, 1);
            this.cache.put(Keys.login_auto, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);

        return 1 == value;
    }

    public final void setAutoDeleteConversation(boolean autoDelete) {
        int value = autoDelete ? 1 : 0;
        this.cache.put(Keys.auto_delete_conversation, String.valueOf(value));
        PreferenceUtil.putInt(this.context, Keys.auto_delete_conversation, value);
    }

    /**
     * The default is 0, so this returns false until setAutoDeleteConversation(true) stores 1.
     */
    public final boolean isAutoDeleteConversation() {
        String cacheValue = this.cache.get(Keys.auto_delete_conversation);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.auto_delete_conversation, 0);
            this.cache.put(Keys.auto_delete_conversation, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);

        return 1 == value;
    }

    public final void setDebugMode(boolean debugMode) {
        int value = debugMode ? 1 : 0;
        this.cache.put(Keys.debug_mode, String.valueOf(value));
        PreferenceUtil.putInt(this.context, Keys.debug_mode, value);
    }

    /**
     * Any stored value other than exactly 1 counts as off, and the default is 0.
     */
    public final boolean isDebugMode() {
        String cacheValue = this.cache.get(Keys.debug_mode);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.debug_mode, 0);
            this.cache.put(Keys.debug_mode, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);

        return 1 == value;
    }

    public final void setMessageToStrangers(boolean canBeReceived) {
        int value = canBeReceived ? 1 : 0;
        this.cache.put(Keys.message_to_strangers, String.valueOf(value));
        PreferenceUtil.putInt(this.context, Keys.message_to_strangers, value);
    }

    /**
     * The default is 0, so messages from strangers read as not allowed until set otherwise.
     */
    public final boolean isMessageToStrangers() {
        String cacheValue = this.cache.get(Keys.message_to_strangers);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.message_to_strangers, 0);
            this.cache.put(Keys.message_to_strangers, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);

        return 1 == value;
    }

    /**
     * Stored as given, with no range check; getLoadMessageSize returns the same number.
     */
    public final void setLoadMessageSize(int size) {
        this.cache.put(Keys.load_message_size, String.valueOf(size));
        PreferenceUtil.putInt(this.context, Keys.load_message_size, size);
    }

    /**
     * Returns 20 when nothing is stored. For example, after setLoadMessageSize(50), the cache
     * holds "50" and this returns 50.
     */
    public final int getLoadMessageSize() {
        String cacheValue = this.cache.get(Keys.load_message_size);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.load_message_size, 20);
            this.cache.put(Keys.load_message_size, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);

        return value;
    }

    public final void setLastLoginUsername(String username) {
        this.cache.put(Keys.last_login_username, username);
        PreferenceUtil.putString(this.context, Keys.last_login_username, username);
    }

    /**
     * Only a non-null stored value is cached. When no username was ever saved, this returns null
     * and reads storage again on the next call.
     */
    public final String getLastLoginUsername() {
        String cacheValue = this.cache.get(Keys.last_login_username);
        if (cacheValue == null) {
            String value = PreferenceUtil.getString(this.context, Keys.last_login_username, null);
            if (value != null)
                this.cache.put(Keys.last_login_username, value);

            return value;
        } else
            return cacheValue;
    }

    public final void setLastLoginPassword(String password) {
        this.cache.put(Keys.last_login_password, password);
        PreferenceUtil.putString(this.context, Keys.last_login_password, password);
    }

    /**
     * Follows the same rule as the username getter: a missing value yields null and is not cached.
     */
    public final String getLastLoginPassword() {
        String cacheValue = this.cache.get(Keys.last_login_password);
        if (cacheValue == null) {
            String value = PreferenceUtil.getString(this.context, Keys.last_login_password, null);
            if (value != null)
                this.cache.put(Keys.last_login_password, value);

            return value;
        } else
            return cacheValue;
    }

    /**
     * Inverted encoding: true is stored as 0 and false as 1.
     */
    public final void setAddFriendPolicy(boolean addFriendAuto) {
        int value = addFriendAuto ? 0 : 1;
        this.cache.put(Keys.add_friend_policy, String.valueOf(value));
        PreferenceUtil.putInt(this.context, Keys.add_friend_policy, value);
    }

    /**
     * True only when the stored value is 0. Because the default is 1, a fresh install returns
     * false. For example, setAddFriendPolicy(true) stores 0 and this then returns true.
     */
    public final boolean isAddFriendPolicy() {
        String cacheValue = this.cache.get(Keys.add_friend_policy);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.add_friend_policy, 1);
            this.cache.put(Keys.add_friend_policy, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);

        return 0 == value;
    }

    /**
     * Uses the same inverted encoding as the friend policy: true is stored as 0.
     */
    public final void setJoinPublicGroupChat(boolean autoJoin) {
        int value = autoJoin ? 0 : 1;
        this.cache.put(Keys.join_public_group_chat, String.valueOf(value));
        PreferenceUtil.putInt(this.context, Keys.join_public_group_chat, value);
    }

    /**
     * The default is 1, which decodes to false under the inverted encoding.
     */
    public final boolean isJoinPublicGroupChat() {
        String cacheValue = this.cache.get(Keys.join_public_group_chat);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.join_public_group_chat, 1);
            this.cache.put(Keys.join_public_group_chat, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);

        return 0 == value;
    }

    /**
     * Inverted as well: autoJoin true is written as 0.
     */
    public final void setInviteToJoinGroupChat(boolean autoJoin) {
        int value = autoJoin ? 0 : 1;
        this.cache.put(Keys.invite_to_join_group_chat, String.valueOf(value));
        PreferenceUtil.putInt(this.context, Keys.invite_to_join_group_chat, value);
    }

    /**
     * True only for a stored 0, and the default of 1 gives false.
     */
    public final boolean isInviteToJoinGroupChat() {
        String cacheValue = this.cache.get(Keys.invite_to_join_group_chat);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.invite_to_join_group_chat, 1);
            this.cache.put(Keys.invite_to_join_group_chat, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);

        return 0 == value;
    }

    /**
     * Normal encoding: true is stored as 1.
     */
    public final void setDeleteDateRemoved(boolean autoRemoveDate) {
        int value = autoRemoveDate ? 1 : 0;
        this.cache.put(Keys.delete_date_removed, String.valueOf(value));
        PreferenceUtil.putInt(this.context, Keys.delete_date_removed, value);
    }

    /**
     * The default is 1, so unlike most flags here this reads as true before anything is saved.
     */
    public final boolean isDeleteDateRemoved() {
        String cacheValue = this.cache.get(Keys.delete_date_removed);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.delete_date_removed, 1);
            this.cache.put(Keys.delete_date_removed, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);

        return 1 == value;
    }

    /**
     * Package-private. Server.parseDms calls this and the other package-private setters with the
     * values from the server's ft block.
     */
    final void setImageMaxSize(int size) {
        this.cache.put(Keys.image_max_size, String.valueOf(size));
        PreferenceUtil.putInt(this.context, Keys.image_max_size, size);
    }

    /**
     * Falls back to DefaultValues.image_max_size (10240) until the server has supplied a value.
     */
    public final int getImageMaxSize() {
        String cacheValue = this.cache.get(Keys.image_max_size);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.image_max_size, DefaultValues.image_max_size);
            this.cache.put(Keys.image_max_size, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);
        return value;
    }

    /**
     * Returns "jpg,png,gif,bmp" until the server supplies a list. The value read is cached, so
     * later reads skip storage.
     */
    public final String getImageSuffix() {
        String cacheValue = this.cache.get(Keys.image_suffix);
        if (cacheValue == null) {
            String value = PreferenceUtil.getString(this.context, Keys.image_suffix, DefaultValues.image_suffix);
            this.cache.put(Keys.image_suffix, String.valueOf(value));
            return value;
        } else
            return cacheValue;
    }

    final void setImageSuffix(String suffix) {
        this.cache.put(Keys.image_suffix, suffix);
        PreferenceUtil.putString(this.context, Keys.image_suffix, suffix);
    }

    final void setFileMaxSize(int size) {
        this.cache.put(Keys.file_max_size, String.valueOf(size));
        PreferenceUtil.putInt(this.context, Keys.file_max_size, size);
    }

    /**
     * Falls back to 51200 until parseDms stores the server's value.
     */
    public final int getFileMaxSize() {
        String cacheValue = this.cache.get(Keys.file_max_size);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.file_max_size, DefaultValues.file_max_size);
            this.cache.put(Keys.file_max_size, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);
        return value;
    }

    /**
     * The default list is "mp3,m4a,aac,amr,3gp".
     */
    public final String getVoiceSuffix() {
        String cacheValue = this.cache.get(Keys.voice_suffix);
        if (cacheValue == null) {
            String value = PreferenceUtil.getString(this.context, Keys.voice_suffix, DefaultValues.voice_suffix);
            this.cache.put(Keys.voice_suffix, String.valueOf(value));
            return value;
        } else
            return cacheValue;
    }

    final void setVoiceSuffix(String suffix) {
        this.cache.put(Keys.voice_suffix, suffix);
        PreferenceUtil.putString(this.context, Keys.voice_suffix, suffix);
    }

    /**
     * The default is 60 when no value has been stored.
     */
    public final int getVoiceDuration() {
        String cacheValue = this.cache.get(Keys.voice_duration);
        int value;
        if (cacheValue == null) {
            value = PreferenceUtil.getInt(this.context, Keys.voice_duration, DefaultValues.voice_duration);
            this.cache.put(Keys.voice_duration, String.valueOf(value));
        } else
            value = Integer.parseInt(cacheValue);
        return value;
    }

    final void setVoiceDuration(int duration) {
        this.cache.put(Keys.voice_duration, String.valueOf(duration));
        PreferenceUtil.putInt(this.context, Keys.voice_duration, duration);
    }

    /**
     * The default list is "mp4,3gp".
     */
    public final String getVideoSuffix() {
        String cacheValue = this.cache.get(Keys.video_suffix);
        if (cacheValue == null) {
            String value = PreferenceUtil.getString(this.context, Keys.video_suffix, DefaultValues.video_suffix);
            this.cache.put(Keys.video_suffix, String.valueOf(value));
            return value;
        } else
            return cacheValue;
    }

    final void setVideoSuffix(String suffix) {
        this.cache.put(Keys.video_suffix, suffix);
        PreferenceUtil.putString(this.context, Keys.video_suffix, suffix);
    }

    /**
     * Stored under the video_duration key, in the same two places as every other setter.
     */
    final void setVideoDuration(int duration) {
        this.cache.put(Keys.video_duration, String.valueOf(duration));
        PreferenceUtil.putInt(this.context, Keys.video_duration, duration);
    }

}
