/*
 * Gives an Android app one entry point to the chat SDK by forwarding calls to manager singletons.
 * The top level handles start-up through JXApplication, the app key and bug reports. Nested
 * singletons group the calls by area: settings, customer service, groups, conversations, chat
 * rooms, messages, contacts and login. Each nested class forwards to its own manager, such as
 * ChatConfig, McsUserManager, GroupChatManager, MessageManager, ContactManager or the session from
 * JXEntityFactory. No class here holds chat state, so each result comes from the manager it
 * forwards to.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;

import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.ChatConfig;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.config.ReceiptConfig;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.JXRestChatroom;
import com.quavenia.im.chat.common.entity.JXRestGroupChat;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

import java.util.List;

public class JXImManager {

    /**
     * Tenant name that reportBugs compares against; only a tenant equal to this value may send bug
     * reports.
     */
    private static final String DEMO_ORGNAME = "jiaxin";
    /**
     * Tag passed to JXLog as the class name in log calls; set once in the constructor.
     */
    private final String mClassName;

    /**
     * Private, so the instance built by SingletonHolder is the only one.
     */
    private JXImManager() {
        mClassName = "immng";
    }

    /**
     * Holder idiom: INSTANCE is built when this class is first loaded, which happens on the first
     * getInstance call; JVM class initialization makes that happen exactly once even when threads
     * race.
     */
    private static class SingletonHolder {
        private static final JXImManager INSTANCE = new JXImManager();
    }

    /**
     * Returns the same JXImManager on every call.
     */
    public static JXImManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Reads the app key held by JXConfigManager, the same manager that setAppKey writes through
     * parseAppKey.
     */
    public String getAppKey() {
        return JXConfigManager.getInstance().getAppKey();
    }

    /**
     * Builds the SDK version-check address: JXUri supplies the version path and
     * JXConfigManager.getRequestUrl turns that path into the request URL that is returned.
     */
    public String getCheckVersionUrl() {
        JXEntityFactory.getInstance().getUri();
        String url = JXUri.getSdkVersionUri();
        return JXConfigManager.getInstance().getRequestUrl(url);
    }

    /**
     * Hands start-up to JXApplication with the given Android context and app key.
     */
    public void init(Context context, String appKey) {
        JXApplication.getInstance().init(context, appKey);
    }


    /**
     * Only a tenant equal to DEMO_ORGNAME can report bugs. Any other tenant gets a warning log
     * and, if a callback was given, onError with code 9999 and the same text, and nothing is sent.
     * For example, a tenant set to any other name through Config.setOrgName takes this error
     * branch.
     */
    public void reportBugs(String title, String content, boolean uploadLog, final JXCallback callback) {
        if (!DEMO_ORGNAME.equals(JXConfigManager.getInstance().getTenant())) {
            JXLog.w(JXLog.Module.login, mClassName, "reportbug", "current app is not demo, can't report bugs");
            // callback may be null; in that case the refusal is only logged.
            if (callback != null) {
                callback.onError(9999,
                        "current app is not demo, can't report bugs");
            }
        } else {
            // Tenant matches: title, content, the uploadLog flag and the callback are all passed
            // to MessageManager.reportBugs.
            MessageManager.getInstance().reportBugs(title, content, uploadLog, callback);
        }
    }

    /**
     * The key goes through JXConfigManager.parseAppKey rather than being stored as given;
     * getAppKey reads back from the same manager.
     */
    public void setAppKey(String appKey) {
        JXConfigManager.getInstance().parseAppKey(appKey);
    }


    /**
     * 设置是否开启debug模式
     */
    public void setDebugMode(boolean openDebugMode) {
        // Stored by JXApplication; nothing in this class reads the flag back.
        JXApplication.getInstance().setDebugMode(openDebugMode);
    }

    /**
     * IM系统配置类
     */
    public static class Config {

        /**
         * Same lazy holder pattern as the outer class, so Config is created once, on the first
         * getInstance call.
         */
        private static class SingletonHolder {
            private static final Config INSTANCE = new Config();
        }

        /**
         * Private. Config has no fields, and every accessor forwards to the ChatConfig,
         * ReceiptConfig or JXConfigManager singletons, so a value set here is seen by any other
         * code that reads those singletons.
         */
        private Config() {
        }

        public static Config getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * 设置机构名称
         *
         * @param orgName 机构名称
         */
        public void setOrgName(String orgName) {
            // The tenant set here is the value reportBugs compares with DEMO_ORGNAME.
            JXConfigManager.getInstance().setTenant(orgName);
        }

        /**
         * 获取包名
         */
        public String getPackageName() {
            return JXConfigManager.getInstance().getPackageName();
        }

        /**
         * check whether local data is deleted
         */
        public boolean deleteLocalData() {
            // Only reads the ChatConfig flag; despite its name, this method deletes nothing.
            return ChatConfig.getInstance().isDeleteLocalData();
        }

        /**
         * 设置从远程服务器删除回话时，是否删除本地存储的聊天记录
         */
        public void setDeleteLocalData(boolean deleteLocalData) {
            // Only stores the flag in ChatConfig; the deletion itself is left to code that reads
            // the flag.
            ChatConfig.getInstance().setDeleteLocalData(deleteLocalData);
        }


        /**
         * check whether automatic add friend while accept invitation from others
         */
        public boolean isAddFriendAuto() {
            // Reads the same ChatConfig flag that setAddFriendAuto writes.
            return ChatConfig.getInstance().isAddFriendAuto();
        }

        /**
         * 设置接受别人好友请求时，是否同步添加对方到自己的好友列表
         *
         * @param addFriendAuto 如果为true,将同步添加对方到自己的好友列表
         */
        public void setAddFriendAuto(boolean addFriendAuto) {
            ChatConfig.getInstance().setAddFriendAuto(addFriendAuto);
        }


        /**
         * check whether automatic join the group while accept invitation from others
         */
        public boolean isJoinGroupAutoByInvite() {
            // Invitation-based joining and public-group auto-joining are two separate ChatConfig
            // flags; setting one leaves the other as it was.
            return ChatConfig.getInstance().isJoinGroupAutoByInvite();
        }

        /**
         * 如果接受了别人的群邀请，是否自动加入群
         */
        public void setJoinGroupAutoByInvite(boolean autoJoin) {
            ChatConfig.getInstance().setJoinGroupAutoByInvite(autoJoin);
        }

        /**
         * check whether automatic join the public group
         */
        public boolean isJoinPublicGroupAuto() {
            return ChatConfig.getInstance().isJoinPublicGroupAuto();
        }

        /**
         * 给公共群发送消息是否会自动加入群
         */
        public void setJoinPublicGroupAuto(boolean autoJoin) {
            ChatConfig.getInstance().setJoinPublicGroupAuto(autoJoin);
        }


        /**
         * check whether SDK will send recievied receipt to others
         */
        public boolean isDeliveryRequired() {
            // Receipt switches live in ReceiptConfig, apart from the ChatConfig flags above.
            return ReceiptConfig.getInstance().isDeliveryRequired();
        }

        /**
         * 设置是否发送送达回执
         */
        public void setDeliveryRequired(boolean deliveryRequired) {
            ReceiptConfig.getInstance().setDeliveryRequired(deliveryRequired);
        }


        /**
         * check whether SDK will send display receipt to others
         */
        public boolean isDisplayRequired() {
            // isDisplayRequired and isAllowSendDisplay read two separate ReceiptConfig flags, and
            // neither setter changes the other flag.
            return ReceiptConfig.getInstance().isDisplayRequired();
        }

        /**
         * 设置是否发送阅读回执
         */
        public void setDisplayRequired(boolean displayRequired) {
            ReceiptConfig.getInstance().setDisplayRequired(displayRequired);
        }


        /**
         * check whether allow to send display receipt to others
         */
        public boolean isAllowSendDisplay() {
            return ReceiptConfig.getInstance().isAllowSendDisplay();
        }

        /**
         * 设置是否允许发送阅读回执
         */
        public void setAllowSendDisplay(boolean allowDisplayRequired) {
            ReceiptConfig.getInstance().setAllowSendDisplay(allowDisplayRequired);
        }


        /**
         * 获取单次加载消息条数
         *
         * @return 单次加载消息条数
         */
        public int getLoadMessageSize() {
            return ChatConfig.getInstance().getLoadMessageSize();
        }

        /**
         * 设置单次加载消息条数
         *
         * @param loadMessageSize 单次加载消息条数
         */
        public void setLoadMessageSize(int loadMessageSize) {
            // The size is passed on unchecked, so zero or negative values are not rejected here.
            ChatConfig.getInstance().setLoadMessageSize(loadMessageSize);
        }

        /**
         * 是否允许向陌生人发送消息
         */
        public boolean allowSendMessageToStrangers() {
            // This getter and setAllowSendToStrangers use the same ChatConfig allowSendToStrangers
            // flag, despite their different names.
            return ChatConfig.getInstance().isAllowSendToStrangers();
        }


        /**
         * 设置是否允许向陌生人发消息
         */
        public void setAllowSendToStrangers(boolean allowSendByStrangers) {
            ChatConfig.getInstance().setAllowSendToStrangers(allowSendByStrangers);
        }

        /**
         * 是否会自动删除消息记录
         */
        public boolean isAutoDeleteConversation() {
            return ChatConfig.getInstance().isAutoDeleteConversation();
        }

        /**
         * 设置是否会自动删除消息记录
         */
        public void setAutoDeleteConversation(boolean autoDeleteConversation) {
            ChatConfig.getInstance().setAutoDeleteConversation(autoDeleteConversation);
        }
    }

    public static class McsUser {

        /**
         * Lazy holder, as in Config: McsUser is created once, on the first getInstance call.
         */
        private static class SingletonHolder {
            private static final McsUser INSTANCE = new McsUser();
        }

        /**
         * Same instance on every call; the private constructor is at the end of this class.
         */
        public static McsUser getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * 发起客服请求
         *
         * @param workgroup 目标技能组id
         */
        public boolean requestCustomerService(String workgroup) throws JXException {
            // Returns whatever McsUserManager.requestCs reports for the workgroup id; failures
            // surface as JXException.
            return McsUserManager.getInstance().requestCs(workgroup);
        }

        /**
         * 用户撤销客服请求
         *
         * @param sessionId 当前请求的sessionId
         */
        public void cancelWait(final String sessionId) throws JXException {
            // cancelWait and closeSession both call endConversation with the same session id and
            // differ only in the boolean: false here, true in closeSession.
            McsUserManager.getInstance().endConversation(sessionId, false);
        }

        /**
         * 用户主动关闭客服对话会话，即用户离开对话
         *
         * @param sessionId 当前请求的sessionId
         */
        public void closeSession(final String sessionId) throws JXException {
            McsUserManager.getInstance().endConversation(sessionId, true);
        }

        /**
         * 获取需要重新发起请求的技能组
         */
        public JXWorkgroup isNeedRequest() {
            // Returns a JXWorkgroup, not a boolean, despite the is-prefix: the current workgroup
            // held by McsUserManager.
            return McsUserManager.getInstance().getCurrentWorkgroup();
        }

        /**
         * 可供用户转接客服的技能组列表
         */
        public List<JXWorkgroup> getCustomerServices() throws JXException {
            return McsUserManager.getInstance().getCustomerServices();
        }

        /**
         * 转人工
         */
        public void transferCustomerService(String workgroupJID) throws JXException {
            // workgroupJID is passed as given to transferCs, with no lookup or check here.
            McsUserManager.getInstance().transferCs(workgroupJID);
        }

        /**
         * 转机器人
         */
        public void transferRobot(String robotJID) throws JXException {
            McsUserManager.getInstance().transferRobot(robotJID);
        }

        /**
         * 保存满意度评价消息
         *
         * @param content       包含满意度调查问题的文本消息
         * @param conversationId 评价的会话id
         */
        public void saveEvaluateFeedbackMessage(String content, String conversationId) {
            McsUserManager.getInstance();
            // saveReceivedMessage is static and takes its arguments in the reverse order of this
            // method: conversationId first, then content.
            McsUserManager.saveReceivedMessage(conversationId, content);
        }

        /**
         * 提交满意度评价
         *
         * @param sessionId 评价的会话id
         * @param optionId  所选满意度选项的id
         * @return 服务是否接受了评价
         */
        public boolean submitSatisfaction(String sessionId, int optionId) {
            // Goes through JXConfigManager, not McsUserManager; the returned boolean is that
            // method's result, passed back unchanged.
            return JXConfigManager.getInstance().submitSatisficationAsync(sessionId, optionId);
        }


        /**
         * 获取坐席默认头像
         */
        public String getAgentHeadImg() {
            // Fallback image address, returned when MessageManager has no develop config.
            String agentHeadImg = "http://web.imcloud.example/images/agent.png";
            // When a develop config exists, its value replaces the fallback, even if that value is
            // null.
            if (MessageManager.getInstance().getDevelopConfig() != null) {
                agentHeadImg = MessageManager.getInstance().getDevelopConfig().getAgentHeadImg();
            }
            return agentHeadImg;
        }


        /**
         * 获取访客满意度开关
         *
         * @return 访客满意度开关
         */
        public boolean isVisitorSatisfyOpen() {
            // Defaults to false when there is no develop config; the three flag getters below use
            // the same null check and then read.
            boolean visitorSatisfy = false;
            if (MessageManager.getInstance().getDevelopConfig() != null) {
                visitorSatisfy = MessageManager.getInstance().getDevelopConfig().isVisitorSatisfyOpen();
            }
            return visitorSatisfy;
        }


        /**
         * 获取是否允许客户发送表情消息
         *
         * @return 客户是否允许发送表情消息
         */
        public boolean isCustomerSendEmoticonEnable() {
            // false when there is no develop config.
            boolean sendEmotion = false;
            if (MessageManager.getInstance().getDevelopConfig() != null) {
                sendEmotion = MessageManager.getInstance().getDevelopConfig().isCustomerSendEmoticonEnable();
            }
            return sendEmotion;
        }

        /**
         * 获取是否允许客户发送文件消息
         *
         * @return 客户是否允许发送文件消息
         */
        public boolean isCustomerSendFileEnable() {
            // false when there is no develop config.
            boolean sendFile = false;
            if (MessageManager.getInstance().getDevelopConfig() != null) {
                sendFile = MessageManager.getInstance().getDevelopConfig().isCustomerSendFileEnable();
            }
            return sendFile;
        }


        /**
         * 获取机器人访客预发言开关
         *
         * @return 机器人访客预发言开关
         */
        public boolean isPrepareMsgFlagOpen() {
            // false when there is no develop config.
            boolean preMsgFlag = false;
            if (MessageManager.getInstance().getDevelopConfig() != null) {
                preMsgFlag = MessageManager.getInstance().getDevelopConfig().isPrepareMsgFlagOpen();
            }
            return preMsgFlag;
        }


        /**
         * 获取机器人快速提问列表
         *
         * @return 机器人快速提问列表
         */
        public List<String> getQuickQuestions() {
            // Unlike the getters above, there is no develop-config check here; the list comes
            // straight from MessageManager.
            return MessageManager.getInstance().getQuickQuestions();
        }


        /**
         * 获取留言网页url
         *
         * @param groupId 留言的技能组id
         * @return 用于加载留言内容的页面url
         */
        public String getLeaveMsgWebUrl(String groupId) {
            // The web chat URL that JXConfigManager builds for the group id is used as the
            // leave-message page.
            return JXConfigManager.getInstance().buildWebChatUrl(groupId);
        }

        /**
         * Listeners are kept by McsUserManager; pass the same object to removeMcsStatusListener to
         * unregister it.
         */
        public void addMcsStatusListener(JXMcsStatusListener statusListener) {
            McsUserManager.getInstance().addMcsStatusListener(statusListener);
        }

        /**
         * The plural method name still adds one listener, which removeUserSelfQueueListeners takes
         * out again.
         */
        public void addUserSelfQueueListeners(JXUserSelfQueueListener userSelfQueueListener) {
            McsUserManager.getInstance().addUserSelfQueueListener(userSelfQueueListener);
        }

        public void removeMcsStatusListener(JXMcsStatusListener statusListener) {
            McsUserManager.getInstance().removeMcsStatusListener(statusListener);
        }

        public void removeUserSelfQueueListeners(JXUserSelfQueueListener userSelfQueueListener) {
            McsUserManager.getInstance().removeUserSelfQueueListener(userSelfQueueListener);
        }

        /**
         * send chatState message to the current customer service session
         *
         * @param to            the chat state: "composing", "recording" or "gone"
         * @param customerToken the skillsId, sent as the message content
         */
        public void sendChatStateMessage(String to, String customerToken) {
            McsUserManager.getInstance();
            McsUserManager.sendChatState(to, customerToken);
        }

        /**
         * Private, so the holder creates the only McsUser.
         */
        private McsUser() {

        }
    }

    public static class GroupChat {

        /**
         * Values for the messagePolicy argument of setMessagePolicy: 1 receives with tips, 2
         * receives without tips, 3 receives nothing.
         */
        public static final int MESSAGE_POLICY_RECANDTIPS = 1; // 接收消息并作出提示
        public static final int MESSAGE_POLICY_RECOUNTIPS = 2; // 接收消息不作出提示
        public static final int MESSAGE_POLICY_NOTREC = 3; // 不接收消息


        /**
         * Lazy holder: GroupChat is created once, on the first getInstance call.
         */
        private static class SingletonHolder {
            private static final GroupChat INSTANCE = new GroupChat();
        }

        private GroupChat() {
        }

        public static GroupChat getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * 查询公共群列表
         *
         * @param name     群名称
         * @param pageSize 每页多少个群
         * @param page     获取第page页
         */
        public List<JXRestGroupChat.SearchGroupChatResult> queryPublicGroupChatList(String name, int pageSize, int page) throws JXException {
            GroupChatManager.getInstance();
            // queryPublicGroupChats is static and takes pageSize before page, while
            // Chatroom.getChatroomFromServer takes pageIndex before pageSize; keep the order
            // straight when switching between them.
            return GroupChatManager.queryPublicGroupChats(name, pageSize, page);
        }

        /**
         * 从本地或者服务端获取当前用户加入的所有群列表
         */
        public List<JXGroupChat> getGroupChatList(boolean isFromLocal) throws JXException {
            // true returns the locally stored groups; false calls getAllGroupChats.
            if (isFromLocal) {
                return GroupChatManager.getInstance().getGroupChatsFromLocal();
            } else {
                return GroupChatManager.getInstance().getAllGroupChats();
            }

        }

        /**
         * 获取群的信息
         */
        public JXGroupChat getGroupChatDetails(String groupId,
                                               boolean isPublicGroup, boolean isForceFromServer) throws JXException {
            // isForceFromServer chooses the source: true calls loadGroupChatInfo(groupId, true),
            // and false returns the copy from getGroupChatFromLocal.
            if (isForceFromServer) {
                return GroupChatManager.getInstance().loadGroupChatInfo(groupId, true);
            } else {
                return GroupChatManager.getInstance().getGroupChatFromLocal(groupId);
            }
        }

        /**
         * 获取群成员列表
         */
        public List<JXMember> getGroupChatMembers(String groupId, boolean isFromRemote) throws JXException {
            // true syncs members through the manager instance; false reads them through the static
            // getGroupChatMembersFromLocal.
            if (isFromRemote) {
                GroupChatManager.getInstance();
                return GroupChatManager.getInstance().syncGroupChatMembers(groupId);
            } else {
                return GroupChatManager.getGroupChatMembersFromLocal(groupId);
            }
        }

        /**
         * 获取群成员
         */
        public JXMember getMember(String groupId, String username) {
            GroupChatManager.getInstance();
            // Looks up one member by group id and username through the static getLocalMember; no
            // JXException is declared on this path.
            return GroupChatManager.getLocalMember(groupId, username);
        }

        /**
         * 创建公共群
         *
         * @param groupSubject 群名称
         * @param description  群描述
         * @param initUsers    初始群成员
         * @param discoverable true为公开告知；false表示不公开告知
         * @param allowInvite  true为允许成员邀请别人；false表示不允许成员邀请
         * @param maximum      群最大人数
         */
        public String createPublicGroupChat(String groupSubject, String description,
                                            List<String> initUsers, boolean discoverable, boolean allowInvite,
                                            int maximum) throws JXException {
            // Public and private creation take the same arguments and differ only in which
            // GroupChatManager method they call; the returned String is that method's result.
            return GroupChatManager.getInstance().createPublicGroupChat(groupSubject, description,
                    initUsers, discoverable, allowInvite, maximum);
        }

        /**
         * 创建私有群
         *
         * @param groupSubject 群名称
         * @param description  群描述
         * @param initUsers    初始群成员
         * @param discoverable true为公开告知；false表示不公开告知
         * @param allowInvite  true为允许成员邀请别人；false表示不允许成员邀请
         * @param maximum      群最大人数
         */
        public String createPrivateGroupChat(String groupSubject, String description,
                                             List<String> initUsers, boolean discoverable, boolean allowInvite,
                                             int maximum) throws JXException {
            return GroupChatManager.getInstance().createPrivateGroupChat(groupSubject, description,
                    initUsers, discoverable, allowInvite, maximum);
        }

        /**
         * 申请加入群
         */
        public void applyJoin(String groupId, String reason) throws JXException {
            // applyJoin sends a reason with the request, unlike join below, which takes only the
            // group id.
            GroupChatManager.getInstance().applyJoinGroupChat(groupId, reason);
        }

        /**
         * 接收群组的邀请申请
         *
         * @param groupId 群组id
         */
        public void acceptInvatation(String groupId) throws JXException {
            // Accepting needs only the group id, while refusing also passes the inviter and a
            // reason.
            GroupChatManager.getInstance().acceptInvitation(groupId);
        }

        /**
         * 拒绝群组的邀请申请
         *
         * @param groupId 群组id
         * @param inviter 邀请者
         * @param reason  拒绝理由
         */
        public void refuseInvatation(String groupId, String inviter, String reason) throws JXException {
            GroupChatManager.getInstance().refuseInvitation(groupId, inviter, reason);
        }

        /**
         * 直接加入群
         */
        public void join(String groupId) throws JXException {
            GroupChatManager.getInstance().joinGroupChat(groupId);
        }

        /**
         * 退出群
         */
        public void quit(String groupId) throws JXException {
            GroupChatManager.getInstance().quitGroupChat(groupId);
        }

        /**
         * 解散指定的群
         */
        public void disband(String groupId) throws JXException {
            GroupChatManager.getInstance().disbandGroupChat(groupId);
        }


        /**
         * 从群中踢人
         */
        public void kickOut(String groupId, String username) throws JXException {
            GroupChatManager.getInstance().kickOutMember(groupId, username);
        }

        /**
         * 邀请别人加入群
         *
         * @param groupId   邀群组id
         * @param usernames 要邀请的成员的用户名
         */
        public void invite(String groupId,
                           List<String> usernames) throws JXException {
            // The whole usernames list goes to inviteMembers in one call.
            GroupChatManager.getInstance().inviteMembers(groupId, usernames);
        }


        /**
         * 将群成员加入黑名单
         */
        public void addToBlacklist(String groupId, String username)
                throws JXException {
            GroupChatManager.getInstance().addToBlacklist(groupId, username);
        }

        /**
         * 将群成员移除黑名单
         */
        public void removeBlacklist(String groupId, String username)
                throws JXException {
            GroupChatManager.getInstance().removeFromBlacklist(groupId, username);
        }

        /**
         * 获取群黑名单列表
         */
        public List<JXMember> getBlacklist(String groupId, boolean isFromRemote) throws JXException {
            if (isFromRemote) {
                GroupChatManager.getInstance();
                return GroupChatManager.getInstance().getBlacklist(groupId);
            } else {
                return GroupChatManager.getLocalGroupMembers(groupId);
            }
        }

        /**
         * 群名称变更
         */
        public void setSubject(String groupId, String subject) throws JXException {
            GroupChatManager.getInstance().setSubject(groupId, subject);
        }

        /**
         * 群成员昵称变更
         */
        public void setNickname(String groupId, String nickname) throws JXException {
            GroupChatManager.getInstance().setNickname(groupId, nickname);
        }


        /**
         * 设置群消息接收policy
         */
        public void setMessagePolicy(String groupId, String nickname, int messagePolicy) throws JXException {
            // messagePolicy should be one of the MESSAGE_POLICY_ constants above; there is no
            // range check here.
            GroupChatManager.getInstance().setMessagePolicy(groupId, nickname, messagePolicy);
        }

        /**
         * 添加群成员变更监听器
         */
        public void addMemberEventListener(GroupMemberEventListener listener) {
            // Group member, group event and subject listeners are each kept by GroupChatManager;
            // remove one with the matching remove method and the same object.
            GroupChatManager.getInstance().addGroupMemberEventListener(listener);
        }

        /**
         * 删除群成员监听器
         */
        public void removeMemberEventListener(GroupMemberEventListener listener) {
            GroupChatManager.getInstance().removeGroupMemberEventListener(listener);
        }

        /**
         * 添加群事件监听器
         */
        public void addGroupEventListener(GroupEventListener listener) {
            GroupChatManager.getInstance().addGroupEventListener(listener);
        }

        /**
         * 删除群事件监听器
         */
        public void removeGroupEventListener(GroupEventListener listener) {
            GroupChatManager.getInstance().removeGroupEventListener(listener);
        }

        /**
         * 添加群主题变更监听器
         */
        public void addGroupSubjectEventListener(GroupSubjectEventListener listener) {
            GroupChatManager.getInstance().addGroupSubjectEventListener(listener);
        }

        /**
         * 删除群主题变更监听器
         */
        public void removeGroupSubjectEventListener(GroupSubjectEventListener listener) {
            GroupChatManager.getInstance().removeGroupSubjectEventListener(listener);
        }

        /**
         * 同意加群的申请
         */
        public void acceptApplication(String groupId, String username) throws JXException {
            GroupChatManager.getInstance().acceptApplication(groupId, username);
        }

        /**
         * 拒绝加群的申请
         */
        public void refuseApplication(String groupId, String username, String reason) throws JXException {
            GroupChatManager.getInstance().rejectApplication(groupId, username, reason);
        }

        /**
         * Package-private: gives other classes in this package the MultiUserChat that
         * GroupChatManager returns for a group id.
         */
        MultiUserChat getMultiUserChat(String groupId) {
            return GroupChatManager.getInstance().getMultiUserChat(groupId);
        }

        public void loadAllGroupChat() {
            MessageManager.getInstance();
            // Loading every group goes through the static MessageManager.loadAllGroupChats, not
            // GroupChatManager.
            MessageManager.loadAllGroupChats();
        }

    }

    public static class Conversation {

        private static class SingletonHolder {
            /**
             * Lazy holder: Conversation is created once, on the first getInstance call.
             */
            private static final Conversation INSTANCE = new Conversation();
        }

        private Conversation() {
        }

        public static Conversation getInstance() {
            return SingletonHolder.INSTANCE;
        }


        /**
         * 获取当前用户的所有会话
         */
        public List<JXConversation> getAllConversations() {
            MessageManager.getInstance();
            // Lookups and the unread count use static MessageManager methods, while load, sort and
            // remove use the conversation manager from JXEntityFactory.
            return MessageManager.getAllConversations();
        }


        public void loadAllConversations() {
            MessageManager.getInstance();
            // Loads conversations into the factory's conversation manager; nothing is returned.
            JXEntityFactory.getInstance().getConversationManager().load();
        }

        /**
         * 对会话排序
         */
        public void sort() {
            MessageManager.getInstance();
            JXEntityFactory.getInstance().getConversationManager().sortConversations();
        }

        /**
         * 根据聊天id和聊天类型获取会话
         *
         * @param id       聊天id，可以是用户名，群id
         * @param chatType 聊天类型
         * @return JXConversation
         */
        public JXConversation getConversation(String id, JXMessage.ChatType chatType) {
            MessageManager.getInstance();
            // id is a username or a group id, and it is matched together with chatType.
            return MessageManager.getConversation(id, chatType);
        }

        /**
         * 根据consverationId获取会话
         */
        public JXConversation getConversationById(long conversationId) {
            MessageManager.getInstance();
            return MessageManager.getConversationById(conversationId);
        }

        /**
         * 获取客服会话
         *
         * @return JXConversation
         */
        public JXConversation getCustomerServiceConversation() {
            MessageManager.getInstance();
            // The customer-service conversation is looked up with a null id, so the chat type
            // alone selects it.
            return MessageManager.getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
        }

        /**
         * 删除会话
         *
         * @param conversationId 会话ID
         */
        public int removeConversation(long conversationId) {
            MessageManager.getInstance();
            // Returns the int from removeConversation unchanged.
            return JXEntityFactory.getInstance().getConversationManager().removeConversation(conversationId);
        }

        /**
         * 删除所有会话
         *
         * @return 删除会话数量
         */
        public int removeAllConversation() {
            MessageManager.getInstance();
            return JXEntityFactory.getInstance().getConversationManager().removeAllConversations();
        }

        /**
         * 获取所有会话的总未读消息数
         */
        public int getAllUnreadCount() {
            MessageManager.getInstance();
            // One total summed over all conversations, from MessageManager.getTotalUnreadCount.
            return MessageManager.getTotalUnreadCount();
        }
    }


    public static class Chatroom {

        private static class SingletonHolder {
            /**
             * Lazy holder: Chatroom is created once, on the first getInstance call.
             */
            private static final Chatroom INSTANCE = new Chatroom();
        }

        private Chatroom() {
        }

        public static Chatroom getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * 获取聊天室列表
         * @param name 聊天室名称
         * @param pageIndex 第几页
         * @param pageSize 单页聊天室个数
         * @see JXRestChatroom.SearchChatroomResult
         * @return 包含聊天室摘要信息的结果列表
         */
        public List<JXRestChatroom.SearchChatroomResult> getChatroomFromServer(String name, int pageIndex, int pageSize) throws JXException {
            ChatroomManager.getInstance();
            // pageIndex comes before pageSize, and both are passed in that order to the static
            // searchChatrooms.
            return ChatroomManager.searchChatrooms(name, pageIndex, pageSize);
        }

        /**
         * 加入聊天室
         * @param roomId 聊天室id
         */
        public void join(String roomId) throws JXException {
            ChatroomManager.getInstance().joinChatroom(roomId);
        }

        /**
         * 离开聊天室
         * @param roomId 聊天室id
         */

        public void leave(String roomId) throws JXException {
            ChatroomManager.getInstance().leaveChatroom(roomId);
        }

        /**
         * 获取聊天室详情
         * @param roomId 聊天室id
         * @return 聊天室详情
         */
        public JXChatroom getChatRoomInfo(String roomId) {
            // Declares no JXException, unlike join and leave; it returns
            // ChatroomManager.getChatroom's result as is.
            return ChatroomManager.getInstance().getChatroom(roomId);
        }

        /**
         * 添加聊天室变更监听器
         */
        public void addChatroomEventListener(ChatroomEventListener listener) {
            // Listeners are kept by ChatroomManager; pass the same object to
            // removeChatroomEventListener.
            ChatroomManager.getInstance().addChatroomEventListener(listener);
        }

        /**
         * 删除聊天室变更监听器
         */
        public void removeChatroomEventListener(ChatroomEventListener listener) {
            ChatroomManager.getInstance().removeChatroomEventListener(listener);
        }

    }


    public static class Message {

        private static class SingletonHolder {
            /**
             * Lazy holder: Message is created once, on the first getInstance call.
             */
            private static final Message INSTANCE = new Message();
        }

        private Message() {
        }

        public static Message getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * 设置消息状态监听器
         *
         * @param callback 消息监听器
         */
        public void setMessageCallback(JXMessageCallback callback) {
            // Status callbacks for sent messages go through the single MessageManager setter.
            MessageManager.getInstance().setMessageCallback(callback);
        }


        /**
         * 发送消息
         */
        public void sendMessage(JXMessage message) {
            MessageManager.getInstance().sendMessage(message);
        }

        /**
         * 重新发送消息
         */
        public void resendMessage(JXMessage message) {
            // resendMessage and sendMessage are separate MessageManager calls taking the same
            // JXMessage type.
            MessageManager.getInstance().resendMessage(message);
        }


        public void download(String msgId) {
            MessageManager.getInstance().downloadMessage(msgId);
        }

        /**
         * Two cancel overloads: by message id this calls cancelDownload, and by message object it
         * calls cancelDownloadOf.
         */
        public void cancelDownload(String msgId) {
            MessageManager.getInstance().cancelDownload(msgId);
        }

        public void cancelDownload(JXMessage message) {
            MessageManager.getInstance().cancelDownloadOf(message);
        }

        /**
         * Registers the listener for the given event types only; the one-argument overload below
         * leaves the choice of events to JXEventNotifierManager.
         */
        public void registerEventListener(JXEventListner listener, JXEventNotifier.Event[] eventType) {
            JXEventNotifierManager.getInstance().registerEventListener(listener, eventType);
        }

        public void registerEventListener(JXEventListner listener) {
            JXEventNotifierManager.getInstance().registerEventListener(listener);
        }

        public void removeEventListener(JXEventListner listener) {
            JXEventNotifierManager.getInstance().removeEventListener(listener);
        }

    }

    public static class Contact {

        private static class SingletonHolder {
            /**
             * Lazy holder: Contact is created once, on the first getInstance call.
             */
            private static final Contact INSTANCE = new Contact();
        }

        private Contact() {
        }

        public static Contact getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * 获取联系人列表
         *
         * @param fromLocal true，从本地数据库获取，否则从服务器最新获取
         * @return 联系人列表
         */
        public List<JXContact> getContacts(boolean fromLocal) throws JXException {
            // true reads contacts from the local store; false calls syncContacts and returns its
            // list.
            if (fromLocal) {
                return ContactManager.getInstance().getLocalContacts();
            } else {
                return ContactManager.getInstance().syncContacts();
            }
        }


        /**
         * 搜索联系人
         *
         * @param keyword  要搜索的联系人
         * @return 返回匹配到的联系人
         */
        public List<String> searchUsers(String keyword, boolean isUnique) throws JXException {
            // isUnique is passed through to searchUser unchanged; the result holds user name
            // strings, not JXContact objects.
            return ContactManager.getInstance().searchUser(keyword, isUnique);
        }

        /**
         * 从本地或者服务端获取黑名单列表
         */
        public List<String> getBlacklist(boolean isFromLocal) throws JXException {
            // The local path uses the static ContactManager.getBlacklist; the remote path makes
            // the same call as getBlacklistFromServer.
            if (isFromLocal) {
                ContactManager.getInstance();
                return ContactManager.getBlacklist();
            } else {
                return ContactManager.getInstance().syncBlacklistFromServer();
            }
        }


        /**
         * 从服务端获取黑名单列表
         */
        public List<String> getBlacklistFromServer() throws JXException {
            return ContactManager.getInstance().syncBlacklistFromServer();
        }


        /**
         * 删除好友
         *
         * @param userId 被删除的用户ID
         */
        public void deleteFriend(String userId) throws JXException {
            ContactManager.getInstance().deleteFriend(userId);
        }

        /**
         * 删除黑名单
         */
        public boolean deleteBlacklist(String userId) {
            // Returns a boolean and declares no exception, unlike addBlacklist, which can throw
            // JXException.
            return ContactManager.getInstance().deleteBlacklist(userId);
        }


        /**
         * 增加联系人
         *
         * @param userId 添加用户的用户ID
         */
        public void addFriend(String userId) throws JXException {
            ContactManager.getInstance().addFriend(userId);
        }

        /**
         * 将指定用户加入黑名单
         */
        public void addBlacklist(String userId) throws JXException {
            ContactManager.getInstance().addBlacklist(userId);
        }

        /**
         * 同意好友请求
         *
         * @param userId 用户ID
         */
        public void acceptFriendRequest(String userId) throws JXException {
            ContactManager.getInstance().acceptFriendRequest(userId);
        }

        /**
         * 拒绝好友请求
         *
         * @param userId 用户ID
         */
        public void refuseFriendRequest(String userId) throws JXException {
            ContactManager.getInstance().refuseFriendRequest(userId);
        }

        /**
         * 设置当前登录用户的昵称
         */
        public void setCurrentUserNickname(String nickname) throws JXException {
            ContactManager.getInstance().changeCurrentUserNickname(nickname);

        }

        /**
         * 获取当前登录用户的昵称
         */
        public String getCurrentUserNickname() throws JXException {
            // Reads the login username through Login, then asks ContactManager for that user's
            // nickname; whatever getLoginUsername returns, even when no one is logged in, is
            // passed on.
            String userId = Login.getInstance().getLoginUsername();
            return ContactManager.getInstance().getUserNickname(userId);
        }

        /**
         * 异步获取联系人的昵称
         */
        public List<JXContact> asyncContactNickname() throws JXException {
            // Despite the async name, this blocks and returns the list from
            // syncNicknamesFromServer.
            return ContactManager.getInstance().syncNicknamesFromServer();
        }

        /**
         * 查询用户昵称
         */
        public String getContactNickname(String contactId) throws JXException {
            return ContactManager.getInstance().getUserNickname(contactId);
        }


        /**
         * 添加联系人监听
         */
        public void addContactListener(JXContactListener listener) {
            ContactManager.getInstance().addContactListener(listener);
        }

        /**
         * 删除联系人监听
         */
        public void removeContactListener(JXContactListener listener) {
            ContactManager.getInstance().removeContactListener(listener);
        }

    }


    public static class Login {

        private static class SingletonHolder {
            /**
             * Lazy holder: Login is created once, on the first getInstance call.
             */
            private static final Login INSTANCE = new Login();
        }

        private Login() {
        }

        public static Login getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * 设置是否启用自动登录
         */
        public void setAutoLogin(boolean autoLogined) {
            // Every Login method except the connection-listener pair and createAccountFromServer
            // works on the session from JXEntityFactory.getSession().
            JXEntityFactory.getInstance().getSession().setAutoLogin(autoLogined);
        }


        /**
         * 登录SDK服务器
         */
        public void login(final String username, final String password,
                          final JXLoginCallback callback) {
            // The result comes through callback. JXSession.scheduleTokenFetch can later call the
            // session's login again with these same three arguments.
            JXEntityFactory.getInstance().getSession().login(username, password, callback);
        }


        /**
         * 登出SDK服务器
         */
        public void logout() {
            // Two logout overloads, without and with a callback, each forwarded to the matching
            // session method.
            JXEntityFactory.getInstance().getSession().logout();
        }


        /**
         * 登出SDK服务器
         */
        public void logout(final JXLogoutCallback callback) {
            JXEntityFactory.getInstance().getSession().logout(callback);
        }

        /**
         * 添加连接状态监听器
         *
         * @param listener 登录事件监听器
         */
        public void addConnectionListener(JXConnectionListener listener) {
            // Connection listeners are kept by MessageManager, not by the session.
            MessageManager.getInstance().addConnectionListener(listener);
        }


        /**
         * 移除连接状态监听器
         *
         * @param listener 登录事件监听器
         */
        public void removeConnectionListener(JXConnectionListener listener) {
            MessageManager.getInstance().removeConnectionListener(listener);
        }

        /**
         * 获取当前登录的用户名
         */
        public String getLoginUsername() {
            return JXEntityFactory.getInstance().getSession().getCurrentUsername();
        }


        /**
         * 检查是否已经和服务器建立连接
         */
        public boolean isConnected() {
            // isConnected and isLogged are separate session checks.
            return JXEntityFactory.getInstance().getSession().isConnected();
        }


        /**
         * 检查是否已经登录过
         *
         * @return true/false
         */
        public boolean isLogged() {
            return JXEntityFactory.getInstance().getSession().isLogged();
        }


        /**
         * 同步方式注册
         *
         * @param accountName 账户名称
         * @param password    密码
         * @return 注册成功与否
         */
        public boolean createAccountFromServer(String accountName, String password) throws JXException {
            MessageManager.getInstance();
            // Synchronous: returns MessageManager.createAccount's result and throws JXException on
            // failure.
            return MessageManager.createAccount(accountName, password);
        }


        /**
         * 重新连接服务器
         */
        public void reconnect() {
            MessageManager.getInstance();
            // Calls clearSession on the factory's session; this method takes no other step.
            JXEntityFactory.getInstance().getSession().clearSession();
        }
    }


}
