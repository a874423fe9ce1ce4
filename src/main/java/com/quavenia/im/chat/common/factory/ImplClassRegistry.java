/*
 * Holds, for each client type, the fully qualified class name to create for each ConfigKey label.
 * Both maps are filled once in the static block. JXEntityFactory reads the map chosen by
 * ClientTypeDetector and loads every name by reflection. Session, conversation manager, connection
 * listener and chat use the same classes in both maps, while URI, open helper and the two DAOs
 * differ.
 */
package com.quavenia.im.chat.common.factory;

import android.util.Log;

import com.quavenia.im.util.log.JXLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 存放所有需要实例化类路径的工厂
 */
public final class ImplClassRegistry {

    /**
     * Used by JXEntityFactory.init when the client is not the agent; it has a JXCall entry only if
     * that class can be loaded.
     */
    public static final Map<String, String> imUserClassNames = new HashMap<String, String>();
    /**
     * Has no JXCall entry, so the factory leaves its call component null for the agent client.
     */
    public static final Map<String, String> imAgentClassNames = new HashMap<String, String>();
    static {
        // JXUri
        imUserClassNames.put(ConfigKey.JXUri.getLabel(), "com.quavenia.im.chat.config.JXUserUri");
        // JXOpenHelper
        imUserClassNames.put(ConfigKey.JXOpenHelper.getLabel(),
                "com.quavenia.im.chat.database.MyOpenHelper");
        // JXSession
        imUserClassNames.put(ConfigKey.JXSession.getLabel(),
                "com.quavenia.im.chat.manager.JXSessionImpl");
        // Token dao
        imUserClassNames.put(ConfigKey.JXTokenDao.getLabel(),
                "com.quavenia.im.chat.database.MyTokenDao");
        // Conversation dao
        imUserClassNames.put(ConfigKey.JXConversationDao.getLabel(),
                "com.quavenia.im.chat.database.MyConversationDao");
        // Conversation manager
        imUserClassNames.put(ConfigKey.JXConversationManager.getLabel(),
                "com.quavenia.im.chat.manager.JXConversationManagerImpl");
        // Connection Listener
        imUserClassNames.put(ConfigKey.XmppConnectionListener.getLabel(),
                "com.quavenia.im.chat.manager.XmppConnectionListenerImpl");
        // Chat
        imUserClassNames.put(ConfigKey.JXChat.getLabel(),
                "com.quavenia.im.chat.manager.JXChatImpl");
        // Call
        try {
            // 验证com.quavenia.im.chat.manager.JXCallImpl是否存在
            if (Class.forName("com.quavenia.im.chat.manager.JXCallImpl") != null) {
                // Registered only after the class is found, so on a build without it the factory
                // reads a null name and skips the call component.
                imUserClassNames.put(ConfigKey.JXCall.getLabel(),
                        "com.quavenia.im.chat.manager.JXCallImpl");
            }
        } catch (Exception e) {
            // A missing call class is only logged as a warning, and the map just lacks the JXCall
            // key.
            Log.w(JXLog.TAG, "Not found class com.quavenia.im.chat.manager.JXCallImpl");
        }

        // The agent map starts here; these names are loaded only when ClientTypeDetector reports
        // the agent client.
        imAgentClassNames.put(ConfigKey.JXUri.getLabel(), "com.quavenia.mcs.config.JXAgentUri");

        // JXOpenHelper
        imAgentClassNames.put(ConfigKey.JXOpenHelper.getLabel(),
                "com.quavenia.mcs.database.MyOpenHelper");
        // JXSession
        imAgentClassNames.put(ConfigKey.JXSession.getLabel(),
                "com.quavenia.im.chat.manager.JXSessionImpl");
        // Token dao
        imAgentClassNames.put(ConfigKey.JXTokenDao.getLabel(),
                "com.quavenia.mcs.database.MyTokenDao");
        // Conversation dao
        imAgentClassNames.put(ConfigKey.JXConversationDao.getLabel(),
                "com.quavenia.mcs.database.MyConversationDao");
        // Conversation manager
        imAgentClassNames.put(ConfigKey.JXConversationManager.getLabel(),
                "com.quavenia.im.chat.manager.JXConversationManagerImpl");
        // Connection Listener
        imAgentClassNames.put(ConfigKey.XmppConnectionListener.getLabel(),
                "com.quavenia.im.chat.manager.XmppConnectionListenerImpl");
        // Chat
        imAgentClassNames.put(ConfigKey.JXChat.getLabel(),
                "com.quavenia.im.chat.manager.JXChatImpl");
    }

}
