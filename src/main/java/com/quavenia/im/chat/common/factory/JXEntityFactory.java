/*
 * Builds, once per process, the component implementations for the detected client type and hands
 * them out through getters on a singleton. While the class loads, the static block runs init. It
 * picks the agent or the user name map from ImplClassRegistry, then creates each component by
 * reflection through its no-argument constructor, in a fixed order. Every component lives in a
 * static field, so the singleton instance itself holds no state. The other DAO getters return
 * those DAOs' own singletons.
 */
package com.quavenia.im.chat.common.factory;

import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.dao.BaseConversationDao;
import com.quavenia.im.chat.common.dao.BaseTokenDao;
import com.quavenia.im.chat.common.dao.BlackListDao;
import com.quavenia.im.chat.common.dao.ChatroomDao;
import com.quavenia.im.chat.common.dao.ContactDao;
import com.quavenia.im.chat.common.dao.GroupChatDao;
import com.quavenia.im.chat.common.dao.MemberDao;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.dao.SQLiteOpenHelperProvider;
import com.quavenia.im.chat.manager.BaseConnectionListener;
import com.quavenia.im.chat.manager.ConversationCache;
import com.quavenia.im.chat.manager.JXCall;
import com.quavenia.im.chat.manager.JXSession;
import com.quavenia.im.chat.manager.MessageSender;
import com.quavenia.im.util.log.JXLog;

import java.util.Map;

/**
 * 存放所有类实例的工厂
 */
public class JXEntityFactory {

    private static final String mClassName = "factory";

    /**
     * Each component field below is set only by init, and stays null if its own creation, or any
     * creation before it, failed.
     */
    private static BaseConversationDao conversationDao;
    private static BaseTokenDao tokenDao;
    private static ConversationCache conversationManager;
    private static BaseConnectionListener connectionListener;
    private static MessageSender chat;
    private static JXSession session;
    private static SQLiteOpenHelperProvider openHelper;
    private static JXUri uri;
    private static JXCall call;

    static {
        // Runs while the class loads, before any getter can be reached; nothing else in this class
        // calls init.
        init();
    }

    private JXEntityFactory() {
    }

    /**
     * The holder delays building the instance until the first getInstance call, and by then the
     * static block has already filled the fields.
     */
    private static final class InstanceHolder {
        private static final JXEntityFactory INSTANCE = new JXEntityFactory();
    }

    public static JXEntityFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private synchronized static void init() {
        // Declared outside the try so the failure log can name the class that was being loaded
        // when the exception escaped.
        String implClassName = null;
        try {
            Map<String, String> implClassNameMap = null;
            if (ClientTypeDetector.isAgent()) {
                JXLog.d(JXLog.Module.config, mClassName, "init", "init entity of "
                        + "im agent client");
                implClassNameMap = ImplClassRegistry.imAgentClassNames;
            } else {
                JXLog.d(JXLog.Module.config, mClassName, "init", "init entity of "
                        + "im user client");
                implClassNameMap = ImplClassRegistry.imUserClassNames;
            }
            // JXUri
            implClassName = implClassNameMap.get(ConfigKey.JXUri.getLabel());
            // A missing map key gives a null name, and Class.forName(null) throws; that lands in
            // the outer catch like any other failure.
            uri = (JXUri) Class.forName(implClassName).newInstance();
            // SQLiteOpenHelperProvider
            implClassName = implClassNameMap.get(ConfigKey.JXOpenHelper.getLabel());
            openHelper = (SQLiteOpenHelperProvider) Class.forName(implClassName).newInstance();
            // JXSession
            implClassName = implClassNameMap.get(ConfigKey.JXSession.getLabel());
            session = (JXSession) Class.forName(implClassName).newInstance();
            // Token dao
            implClassName = implClassNameMap.get(ConfigKey.JXTokenDao.getLabel());
            tokenDao = (BaseTokenDao) Class.forName(implClassName).newInstance();
            // Conversation dao
            implClassName = implClassNameMap.get(ConfigKey.JXConversationDao.getLabel());
            conversationDao = (BaseConversationDao) Class.forName(implClassName).newInstance();
            // Conversation manager
            implClassName = implClassNameMap.get(ConfigKey.JXConversationManager.getLabel());
            conversationManager = (ConversationCache) Class.forName(implClassName).newInstance();
            // Connection Listener
            implClassName = implClassNameMap.get(ConfigKey.XmppConnectionListener.getLabel());
            connectionListener = (BaseConnectionListener) Class.forName(implClassName).newInstance();
            // Chat
            implClassName = implClassNameMap.get(ConfigKey.JXChat.getLabel());
            // Chat is the last required component; only the optional call component follows.
            chat = (MessageSender) Class.forName(implClassName).newInstance();

            // The call component has its own try, so a failure here logs only a warning and leaves
            // every required component in place.
            try {
                implClassName = implClassNameMap.get(ConfigKey.JXCall.getLabel());
                // Null for the agent map and for a user build without the call class, and in that
                // case getCall returns null.
                if (implClassName != null) {
                    call = (JXCall) Class.forName(implClassName).newInstance();
                }
            } catch (Exception e) {
                JXLog.w(JXLog.Module.config, mClassName, "init", "Class not found:" + implClassName);
            }
        } catch (Exception e) {
            // A failure stops init at that component. Fields assigned earlier keep their
            // instances, later ones stay null, and no exception reaches the caller, so getters can
            // return null.
            JXLog.e(JXLog.Module.config, mClassName, "init", "factory entity init exception " +
                    implClassName);
            JXLog.e(JXLog.Module.config, mClassName, "init", e.getMessage(), e);
        }
    }

    public BaseTokenDao getTokenDao() {
        return tokenDao;
    }

    /**
     * The chatroom, message, contact, blacklist, member and group chat DAOs do not depend on
     * client type; these getters return each class's own singleton.
     */
    public ChatroomDao getChatroomDao() {
        return ChatroomDao.getInstance();
    }

    public BaseConversationDao getConversationDao() {
        return conversationDao;
    }

    public MessageDao getMessageDao() {
        return MessageDao.getInstance();
    }

    public ContactDao getContactDao() {
        return ContactDao.getInstance();
    }

    public BlackListDao getBlacklistDao() {
        return BlackListDao.getInstance();
    }

    public MemberDao getMemberDao() {
        return MemberDao.getInstance();
    }

    public GroupChatDao getGroupChatDao() {
        return GroupChatDao.getInstance();
    }

    public ConversationCache getConversationManager() {
        return conversationManager;
    }

    public BaseConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public MessageSender getChat() {
        return chat;
    }

    public JXSession getSession() {
        return session;
    }

    public SQLiteOpenHelperProvider getOpenHelper() {
        return openHelper;
    }

    public JXUri getUri() {
        return uri;
    }

    /**
     * May return null, because init treats this component as optional.
     */
    public JXCall getCall() {
        return call;
    }
}
