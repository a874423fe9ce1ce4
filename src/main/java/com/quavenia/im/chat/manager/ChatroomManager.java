/*
 * Keeps the client's chatroom state in step with an XMPP multi-user chat service. Joining a room
 * registers three listeners on it, enters it under the user's own name, and saves a record to both
 * the database and an in-memory cache. It then replaces that record with one built from the room's
 * disco info and occupant list. Member join, kick and leave presences adjust the cached member
 * count and are passed on to the registered ChatroomEventListeners, as are room destruction and
 * the user's own kick. initialize must run before any call that touches the cache or the MUC
 * manager; release undoes it. Room search goes through a REST endpoint rather than XMPP.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXRestChatroom;
import com.quavenia.im.chat.common.entity.JXRestChatroom.SearchChatroomResult;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.TokenHttpUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.PresenceListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;
import com.quavenia.jivesoftware.smackx.muc.RoomInfo;
import com.quavenia.jivesoftware.smackx.muc.packet.Destroy;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.xdata.FormField;
import com.quavenia.jxmpp.util.XmppDateTime;
import com.quavenia.jxmpp.util.XmppStringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天室管理类
 * Chatroom manager.
 */
final class ChatroomManager {

    private final String logTag = "JXChatroomManager";

    /**
     * Taken from the ConnectionManager in initialize; checkConnection, joinChatroom and the
     * listeners read it to get the user's own name.
     */
    private XMPPConnection connection;

    private MultiUserChatManager multiUserChatManager;

    /**
     * Holds chatroom entities keyed by exactly the id or jid string the caller passed to
     * joinChatroom, so the same room can sit under either key. The member listeners resolve which
     * key applies through memberCacheKey.
     */
    private com.quavenia.im.util.cache.Cache<String, JXChatroom> chatroomCache;

    private static ChatroomManager instance = null;
    /**
     * A copy-on-write list lets listeners be added or removed while a presence callback is
     * iterating over it, without a ConcurrentModificationException.
     */
    private List<ChatroomEventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean initialized = false;

    /**
     * Lazily creates the single instance; synchronizing the method keeps two threads from each
     * building their own copy.
     */
    public static synchronized ChatroomManager getInstance() {
        if (instance == null) {
            instance = new ChatroomManager();
        }
        return instance;
    }

    private ChatroomManager() {
    }

    /**
     * 初始化
     * initialize
     *
     * @param connectionManager
     */
    final void initialize(ConnectionManager connectionManager) {
        connection = connectionManager.getConnection();
        multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
        chatroomCache = com.quavenia.im.util.cache.CacheFactory.createCache("chatRoomCache");
        chatroomCache.setMaxLifetime(-1L);
        initialized = true;
    }

    /**
     * 释放资源
     * release
     */
    final void release() {
        if (listeners != null) {
            listeners.clear();
        }
        if (chatroomCache != null) {
            if (multiUserChatManager != null) {
                Set<String> keys = chatroomCache.keySet();
                if (keys != null && !keys.isEmpty()) {
                    for (String id : keys) {
                        // Cache keys may be plain ids or jids, so each one is normalised before it
                        // is looked up in the MUC manager.
                        String jid = toRoomJid(id);
                        MultiUserChat chat = multiUserChatManager.getMultiUserChat(jid);
                        if (chat != null) {
                            chat.removeListeners();
                        }
                    }
                }
            }
            com.quavenia.im.util.cache.CacheFactory.destroyCache("chatRoomCache");
        }
        initialized = false;
    }

    /**
     * 判断聊天室id和jid
     * convert a chatroom id to its jid, a jid is returned as it is.
     *
     * @param roomIdOrJid
     * @return
     */
    private static String toRoomJid(String roomIdOrJid) {
        return roomIdOrJid.contains("@") ? roomIdOrJid : JIDUtil.getJidFromChatroomId(roomIdOrJid);
    }

    /**
     * The cache key a member event uses: the id, or the jid when the room was joined by jid.
     */
    private String memberCacheKey(String chatroomId, String roomJid) {
        if (chatroomCache.get(chatroomId) == null && chatroomCache.get(roomJid) != null) {
            return roomJid;
        }
        return chatroomId;
    }

    /**
     * 添加聊天室事件监听
     * add chatroom event listener
     *
     * @param chatroomEventListener
     */
    public final void addChatroomEventListener(ChatroomEventListener chatroomEventListener) {
        if (chatroomEventListener != null) {
            listeners.add(chatroomEventListener);
        }
    }

    /**
     * 移除聊天室监听
     * remove chatroom listener.
     *
     * @param chatroomEventListener
     */
    public final void removeChatroomEventListener(ChatroomEventListener chatroomEventListener) {
        if (chatroomEventListener != null) {
            listeners.remove(chatroomEventListener);
        }
    }

    /**
     * 移除聊天室监听
     * remove the listeners of all cached chatrooms.
     */
    final void removeRoomListeners() {
        if (chatroomCache != null && multiUserChatManager != null) {
            Set<String> keys = chatroomCache.keySet();
            if (keys != null && !keys.isEmpty()) {
                for (String id : keys) {
                    String jid = toRoomJid(id);
                    MultiUserChat chat = multiUserChatManager.getMultiUserChat(jid);
                    if (chat != null) {
                        chat.removeListeners();
                    }
                }
            }
        }
    }

    /**
     * 加入聊天室
     * join chatroom.
     *
     * @param chatroomIdOrJid
     * @throws JXException
     */
    public final void joinChatroom(String chatroomIdOrJid) throws JXException {
        try {
            checkConnection();
            String roomJid = toRoomJid(chatroomIdOrJid);
            // The user's own username serves as the room nickname, which is what the destroy
            // listener later compares presence resources against.
            String username = ContactManager.toUsername(connection.getUser());

            MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
            // The listeners are added before join, so they are already in place when the room's
            // presences start arriving during the join.
            multiUserChat.addParticipantStatusListener(memberStatusListener);
            multiUserChat.addParticipantListener(onDestroyListener);
            // Each join creates its own user-status listener that remembers the id or jid as
            // given, so a later self-kick removes the right cache and database entry.
            multiUserChat.addUserStatusListener(new ChatroomUserStatusListener(chatroomIdOrJid));
            // 加入聊天室
            // join chatroom.
            multiUserChat.join(username);

            // 获取聊天室信息
            // get chatroom information.
            JXChatroom chatroom = JXEntityFactory.getInstance().getChatroomDao().getChatroom(chatroomIdOrJid);
            // The stored record is updated if one exists, otherwise inserted. Either way a minimal
            // entry is cached under the caller's key until loadChatroomDetail replaces it.
            List<JXChatroom> chatrooms = new ArrayList<JXChatroom>();
            if (chatroom != null) {
                chatrooms.add(chatroom);
                JXEntityFactory.getInstance().getChatroomDao().updateChatrooms(chatrooms);
                chatroomCache.put(chatroomIdOrJid, chatroom);
            } else {
                chatroom = new JXChatroom();
                chatroom.setChatroomId(chatroomIdOrJid);
                chatroom.setJid(toRoomJid(chatroomIdOrJid));
                chatrooms.add(chatroom);
                JXEntityFactory.getInstance().getChatroomDao().insertChatrooms(chatrooms);
                chatroomCache.put(chatroomIdOrJid, chatroom);
            }
            // Runs after the join so the occupant list it reads reflects the room the user is now
            // in; a failure here still surfaces through the catch below.
            loadChatroomDetail(chatroomIdOrJid);

        } catch (Exception e) {
            JXLog.e(JXLog.Module.chatroom, logTag, "joinChatroom", "joinChatroom error, chatroomId:" + chatroomIdOrJid);
            if (e instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException xmppErrorException = (XMPPException.XMPPErrorException) e;
                if (xmppErrorException.getXMPPError().getCondition() == XMPPError.Condition.forbidden) {
                    throw new JXException(1900, "chat room is full.");
                } else if (xmppErrorException.getXMPPError().getCondition() == XMPPError.Condition.not_allowed) {
                    throw new JXException(1901, "not allowed");
                } else {
                    throw new JXException(1900, "forbidden");
                }
            } else if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * 加载聊天室详细信息
     * load chatroom detail.
     * @param chatroomId
     * @throws JXException
     */
    private synchronized JXChatroom loadChatroomDetail(String chatroomId) throws JXException {
        try {
            checkConnection();
            String roomJid = toRoomJid(chatroomId);
            RoomInfo roomInfo = multiUserChatManager.getRoomInfo(roomJid);

            JXChatroom chatroom = new JXChatroom();
            chatroom.setChatroomId(chatroomId);
            chatroom.setDescription(roomInfo.getDescription());
            chatroom.setJid(roomJid);

            // Only the first value of each form field is read. A max-user value that is not an
            // integer makes parseInt throw, which the catch turns into a JXException.
            FormField field = roomInfo.getForm().getField("x_muc#room_maxuser");

            if (field != null && !field.getValues().isEmpty()) {
                String sizeStr = field.getValues().get(0);
                chatroom.setMaxSize(Integer.parseInt(sizeStr));
            }
            // 聊天室群主
            // owners.
            field = roomInfo.getForm().getField("x_muc#room_owners");
            if (field != null && !field.getValues().isEmpty()) {
                // Only the first listed owner is kept, reduced to a username by ContactManager.
                String owner = field.getValues().get(0);
                chatroom.setOwner(ContactManager.toUsername(owner));
            }
            // 聊天室创建时间
            // chat room's create date.
            field = roomInfo.getForm().getField("x-muc#roominfo_creationdate");
            if (field != null && !field.getValues().isEmpty()) {
                String createTime = field.getValues().get(0);
                Date date = XmppDateTime.parseDate(createTime);
                chatroom.setDate(date.getTime());
            }
            chatroom.setSubject(roomInfo.getSubject());

            // The member count is the size of the occupant list as the MUC manager sees it at this
            // moment; the listeners below then move it up or down by one per presence.
            List<String> occupants = multiUserChatManager.getMultiUserChat(roomJid).getOccupants();
            String[] al = new String[occupants.size()];
            for (int i = 0; i < occupants.size(); i++) {
                al[i] = occupants.get(i);
            }
            chatroom.setMemberSize(occupants.size());
            // The cache is written before the database, so readers of getChatroom see the new data
            // even if the database step fails and throws.
            chatroomCache.put(chatroomId, chatroom);
            
            if (JXEntityFactory.getInstance().getChatroomDao().getChatroom(chatroomId) != null) {
                List<JXChatroom> chatrooms = new ArrayList<JXChatroom>();
                chatrooms.add(chatroom);
                JXEntityFactory.getInstance().getChatroomDao().updateChatrooms(chatrooms);
            } else {
                List<JXChatroom> list = new ArrayList<JXChatroom>();
                list.add(chatroom);
                JXEntityFactory.getInstance().getChatroomDao().insertChatrooms(list);
            }
            return chatroom;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.chatroom, logTag, "getChatroomDetail", "getChatroomDetail error, chatroomId:" + chatroomId);
            e.printStackTrace();
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * 获取聊天室实体
     * get chatroom entity.
     * 此接口首先会从缓存中取，没有再从数据库中获取。不会做额外的网络请求。
     * this will get from cache first, and then get from database if not cached. No network request.
     *
     * @param chatroomId
     * @return
     */
    public final JXChatroom getChatroom(String chatroomId) {
        JXChatroom chatroom = chatroomCache.get(chatroomId);
        if (chatroom == null) {
            chatroom = JXEntityFactory.getInstance().getChatroomDao().getChatroom(chatroomId);
        }

        return chatroom;
    }

    /**
     * 离开聊天室
     * leave chatroom.
     *
     * @param chatroomIdOrJid
     * @throws JXException
     */
    public final void leaveChatroom(String chatroomIdOrJid) throws JXException {
        // The local conversation is removed before the connection is checked, so it is gone even
        // when the check below throws and the room is never left.
        try {
            // 删除本地会话
            // remove the local conversation.
            JXConversation conversationEntity = JXEntityFactory.getInstance().getConversationManager().getMucConversation(chatroomIdOrJid, JXMessage.ChatType.CHATROOM);
            if (conversationEntity != null) {
                JXEntityFactory.getInstance().getConversationManager().removeConversation(conversationEntity.getId());
            }

            // 离开
            // leave
            checkConnection();
            String roomJid = toRoomJid(chatroomIdOrJid);

            MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
            // Listeners are removed after leave, so the room's response to the leave can still
            // reach them. The database row and cache entry are dropped only when both steps
            // succeed.
            multiUserChat.leave();
            multiUserChat.removeListeners();

            JXEntityFactory.getInstance().getChatroomDao().deleteChatroom(chatroomIdOrJid);
            chatroomCache.remove(chatroomIdOrJid);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * 获取MultiUserChat实体
     * get MultiUserChat entity.
     *
     * @param chatroomId
     * @return
     */
    final MultiUserChat getMultiUserChat(String chatroomId) {
        String roomJid = toRoomJid(chatroomId);
        return multiUserChatManager.getMultiUserChat(roomJid);
    }

    /**
     * 聊天室成员状态监听
     * chatroom member status listener.
     */
    private com.quavenia.im.callback.DefaultParticipantStatusListener memberStatusListener = new com.quavenia.im.callback.DefaultParticipantStatusListener() {

        @Override
        public final void nicknameChanged(String roomId, String nickname) {

        }

        @Override
        public final void banned(String roomId, String nickname, String nickname1) {

        }

        @Override
        public final void joined(String roomIdOrJid, Presence presence) {
            // The occupant jid has the form room@host/nickname: the bare part identifies the room
            // and the resource is the member's nickname.
            String roomJid = XmppStringUtils.parseBareJid(roomIdOrJid);
            String chatroomId = JIDUtil.getGroupIdFromJid(roomJid);
            String nickname = XmppStringUtils.parseResource(roomIdOrJid);
            JXLog.d(JXLog.Module.chatroom, logTag, "memberStatusListener", " member onjoin ,username =" + nickname);
            String key = memberCacheKey(chatroomId, roomJid);
            
            // Falls back to the database when the room is not cached. The adjusted entity is then
            // written back to the cache only; the stored row keeps its old count.
            JXChatroom chatroom = chatroomCache.get(key);
            if (chatroom == null) {
                chatroom = JXEntityFactory.getInstance().getChatroomDao().getChatroom(key);
            }
            if (chatroom != null) {
                chatroom.setMemberSize(chatroom.getMemberSize() + 1);
                chatroomCache.put(key, chatroom);
            }
            for (ChatroomEventListener listener : listeners) {
                // Listeners always receive the id derived from the jid, even when the cache entry
                // is keyed by the jid.
                listener.onJoined(chatroomId, nickname);
            }
        }

        @Override
        public final void kicked(String roomIdOrJid, String nickname, String nickname2) {
            try {
                String roomJid = XmppStringUtils.parseBareJid(roomIdOrJid);
                final String roomId = JIDUtil.getGroupIdFromJid(roomJid);
                final String username = XmppStringUtils.parseResource(roomIdOrJid);
                String key = memberCacheKey(roomId, roomJid);
                JXChatroom chatroom = chatroomCache.get(key);
                if (chatroom == null) {
                    chatroom = JXEntityFactory.getInstance().getChatroomDao().getChatroom(key);
                }
                if (chatroom != null) {
                    // A kicked occupant is counted down by one just as in left. Listeners get
                    // onKickOut with the nickname taken from the jid resource.
                    chatroom.setMemberSize(chatroom.getMemberSize()-1);
                    chatroomCache.put(key, chatroom);
                }
                for (ChatroomEventListener listener : listeners) {
                    listener.onKickOut(roomId, username);
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.chatroom, logTag, "memberStatusListener", e.getMessage(), e);
            }
        }

        @Override
        public final synchronized void left(String roomIdOrJid) {
            JXLog.d(JXLog.Module.chatroom, logTag, "memberStatusListener", " member left");
            try {
                String roomJid = XmppStringUtils.parseBareJid(roomIdOrJid);
                String chatroomId = JIDUtil.getGroupIdFromJid(roomJid);
                String nickname = XmppStringUtils.parseResource(roomIdOrJid);
                String key = memberCacheKey(chatroomId, roomJid);
                JXChatroom chatroom = chatroomCache.get(key);
                if (chatroom == null) {
                    chatroom = JXEntityFactory.getInstance().getChatroomDao().getChatroom(key);
                }
                if (chatroom != null) {
                    chatroom.setMemberSize(chatroom.getMemberSize()-1);
                    chatroomCache.put(key, chatroom);
                }
                for (ChatroomEventListener listener : listeners) {
                    listener.onLeft(chatroomId, nickname);
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.chatroom, logTag, "memberStatusListener", e.getMessage(), e);
            }
        }
    };

    /**
     * 聊天室解散监听
     * chatroom disband listener.
     */
    private PresenceListener onDestroyListener = new PresenceListener() {
        @Override
        public void processPresence(Presence presence) {
            MUCUser mucUser = MUCUser.from(presence);
            if (mucUser != null) {
                Destroy destroy = mucUser.getDestroy();
                if (destroy != null) {
                    JXLog.d(JXLog.Module.chatroom, logTag, "onDestroyListener", "has chatroom destroy,roomJID:" + destroy.getJid());
                    String room = XmppStringUtils.parseBareJid(destroy.getJid());
                    final String chatroomId = JIDUtil.getGroupIdFromJid(room);
                    for (ChatroomEventListener listener : listeners) {
                        listener.onDisband(chatroomId);
                    }
                }
            }

            // The user's own unavailable presence without a destroy, whose item has no JID, is
            // also reported as a disband, using the sender's room. Other occupants' presences
            // carry no JID in a semi-anonymous room, so they are left out.
            if (mucUser != null && mucUser.getDestroy() == null && mucUser.getItem() != null && presence.getType() == Presence.Type.unavailable
                    && connection != null && ContactManager.toUsername(connection.getUser()).equals(XmppStringUtils.parseResource(presence.getFrom()))) {
                if (StringUtil.isNullOrEmpty(mucUser.getItem().getJid())) {
                    JXLog.d(JXLog.Module.chatroom, logTag, "onDestroyListener", "has room delete by dev,roomJID:" + presence.getFrom());
                    String room = XmppStringUtils.parseBareJid(presence.getFrom());
                    final String chatroomId = JIDUtil.getGroupIdFromJid(room);
                    for (ChatroomEventListener listener : listeners) {
                        listener.onDisband(chatroomId);
                    }
                }
            }
        }
    };

    /**
     * 聊天室用户状态监听
     * chatroom user status listener.
     */
    private final class ChatroomUserStatusListener extends com.quavenia.im.callback.DefaultUserStatusListener {
        private String chatroomId;

        public ChatroomUserStatusListener(String chatroomId) {
            this.chatroomId = chatroomId;
        }

        @Override
        public final void kicked(String s, String actor, String s2) {
            // When connection is null the room is neither removed nor reported; only the log line
            // runs.
            try {
                if (connection != null) {
                    JXEntityFactory.getInstance().getChatroomDao().deleteChatroom(chatroomId);
                    chatroomCache.remove(chatroomId);
                    // The kicked user reported to listeners is the local user's own name, not the
                    // nickname argument.
                    String username = ContactManager.toUsername(connection.getUser());
                    for (ChatroomEventListener listener : listeners) {
                        listener.onKickOut(chatroomId, username);
                    }
                }
                JXLog.d(JXLog.Module.chatroom, logTag, "kicked", "user self kicked by " + actor);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.chatroom, logTag, "kicked", e.getMessage(), e);
            }
        }

        @Override
        public final void banned(String s, String actor, String s2) {
            try {
                chatroomCache.remove(chatroomId);
                JXEntityFactory.getInstance().getChatroomDao().deleteChatroom(chatroomId);
                JXLog.d(JXLog.Module.chatroom, logTag, "banned", "user self banned by " + actor);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.chatroom, logTag, "banned", e.getMessage(), e);
            }
        }
    }

    /**
     * 服务器获取聊天室信息
     * get chatroom from server.
     * this api will lead to network request regardless of in-memory data or cached data.
     */
    static public List<SearchChatroomResult> searchChatrooms(String nameOrgroupId, int pageSize, int limit) throws JXException {
        try {
            //chatroom rest api
            StringBuilder sb = new StringBuilder(JXConfigManager.getInstance().getRequestUrl(JXEntityFactory.getInstance().getUri().getChatroomsUri()));
            // The two numbers are joined with a comma into one limit parameter; pageSize 0 and
            // limit 20 give '?limit=0,20'.
            sb.append("?limit=" + pageSize + "," + limit);
            if (!TextUtils.isEmpty(nameOrgroupId)) {
                // The name is URL-encoded as UTF-8 so spaces and non-ASCII characters survive the
                // query string.
                sb.append("&name=" + URLEncoder.encode(nameOrgroupId, "UTF-8"));
            }
            Map<String, String> headers = new HashMap();
            headers.put("jxtimeout", String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
            headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
            String urlStr = sb.toString();

            // The request goes through the token-aware helper with retry. Both the HTTP status and
            // the code inside the JSON body must be 200 before the result is parsed.
            JXResponseEntity responseEntity = TokenHttpUtil.executeWithRetry(urlStr, null, "GET");
            JXLog.d(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomFromServer", "http" + responseEntity.getCode());
            if (!(responseEntity.getCode() == 200)) {
                JXLog.w(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomFromServer", "getChatroomFromServer ,error code:" + responseEntity.getCode());
                throw new JXException(1003, "queryChatRooms from sever failed.");
            }

            String responseJson = responseEntity.getContent();
            JXLog.d(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomFromServer", "json:" + responseJson);
            JXRestChatroom chatroomResults = new JXRestChatroom();
            JSONObject responseObject = new JSONObject(responseJson);
            int code = responseObject.getInt("code");
            if (code != 200) {
                JXLog.w(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomFromServer", "getChatroomFromServer ,error code:" + code);
                throw new JXException(1003, "queryChatRooms from sever failed.");
            }
            chatroomResults.setCode(code);
            // getInt, getLong and getString throw when a key is missing, so each of these fields
            // is required in the response.
            chatroomResults.setNumResults(responseObject.getInt("numResults"));
            chatroomResults.setStartIndex(responseObject.getInt("startIndex"));
            chatroomResults.setTimestamp(responseObject.getLong("timestamp"));
            chatroomResults.setOrgName(responseObject.getString("orgName"));
            chatroomResults.setAppName(responseObject.getString("appName"));
            chatroomResults.setMessage(responseObject.getString("message"));

            JSONArray jsonArray = responseObject.getJSONArray("chatrooms");
            List<SearchChatroomResult> results = new ArrayList<SearchChatroomResult>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                SearchChatroomResult ret = new SearchChatroomResult();
                // The server's roomName becomes the chatroom id and its subject becomes the
                // display name.
                ret.chatroomId = jo.getString("roomName");
                ret.chatroomName = jo.getString("subject");
                results.add(ret);
            }
            chatroomResults.setChatrooms(results);
            return chatroomResults.getChatrooms();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.chatroom, "JXChatroomManager", "getChatroomFromServer", "queryChatRooms error, nameOrgroupId:" + nameOrgroupId, e);
            e.printStackTrace();
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * 离开本地储存的聊天室
     * leave stored chatroom.
     */
    final void leaveStoredChatrooms() {
        List<JXChatroom> storedChatrooms = JXEntityFactory.getInstance().getChatroomDao().getChatrooms();
        if (storedChatrooms != null && storedChatrooms.size() > 0) {
            for (int i = 0; i < storedChatrooms.size(); i++) {
                JXChatroom chatroom = storedChatrooms.get(i);
                try {
                    leaveChatroom(chatroom.getChatroomId());
                } catch (JXException e) {
                    JXLog.e(JXLog.Module.chatroom, logTag, "onLoginSuccess", "leave chatroom(" + chatroom.getChatroomId() + ") exception");
                    JXLog.e(JXLog.Module.chatroom, logTag, "onLoginSuccess", e.getMessage(), e);
                }
            }
            JXEntityFactory.getInstance().getChatroomDao().deleteChatrooms(storedChatrooms);
        }
    }

    /**
     * 连接校验
     * check connection.
     *
     * @throws JXException
     */
    private void checkConnection() throws JXException {
        if (connection != null && (!connection.isConnected() || !connection.isAuthenticated())) {
            throw new JXException(1009, " connection is null");
        }
    }
}
