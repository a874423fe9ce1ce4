/*
 * Keeps the client's view of multi-user chat rooms in step with the XMPP server and tells
 * registered listeners about group, member and subject events. Outgoing actions (create, join,
 * invite, apply, kick, ban, quit, disband, rename) go to the server through the multi-user chat
 * manager. They then update an in-memory group cache, the local group and member tables and the
 * conversation store. Incoming events arrive two ways: through connection-level stanza listeners
 * that match custom notice extensions, and through invitation, apply, participant and subject
 * listeners attached to each room. initWithConnection must run before any method that uses the
 * connection or the chat manager, and release or disconnectRoomListeners detach what was attached.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.callback.ParticipantStatusAdapter;
import com.quavenia.im.callback.UserStatusAdapter;
import com.quavenia.im.chat.common.config.ChatSettings;
import com.quavenia.im.chat.common.dao.MemberDao;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.JXRestGroupChat;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.message.DestroyExtension;
import com.quavenia.im.chat.common.message.InviteExtension;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.KickExtension;
import com.quavenia.im.chat.common.message.LeaveExtension;
import com.quavenia.im.chat.common.message.NicknameChangeExtension;
import com.quavenia.im.chat.common.message.OutCastExtension;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.TokenHttpUtil;
import com.quavenia.im.util.cache.Cache;
import com.quavenia.im.util.cache.CacheManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.PacketCollector;
import com.quavenia.jivesoftware.smack.PresenceListener;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.filter.AndFilter;
import com.quavenia.jivesoftware.smack.filter.MessageTypeFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaExtensionFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smackx.muc.Affiliate;
import com.quavenia.jivesoftware.smackx.muc.ApplyListenter;
import com.quavenia.jivesoftware.smackx.muc.HostedRoom;
import com.quavenia.jivesoftware.smackx.muc.InvitationListener;
import com.quavenia.jivesoftware.smackx.muc.MUCAffiliation;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;
import com.quavenia.jivesoftware.smackx.muc.RoomInfo;
import com.quavenia.jivesoftware.smackx.muc.SubjectUpdatedListener;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCAdmin;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCBlockItem;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInvite;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.xdata.Form;
import com.quavenia.jivesoftware.smackx.xdata.FormField;
import com.quavenia.jxmpp.util.XmppDateTime;
import com.quavenia.jxmpp.util.XmppStringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getInstance; every field below is shared by all callers
 * and by the callback threads that deliver server events.
 */
public final class GroupChatManager {
    /**
     * Created lazily under the class lock in getInstance and never reset in this class.
     */
    private static GroupChatManager instance;
    private final String TAG = "JXGroupChatManager";

    /**
     * Set by initWithConnection; checkConnection tests it before server calls and the send methods
     * use it directly.
     */
    private XMPPConnection connection;
    /**
     * Multi-user chat manager bound to the connection. Every MultiUserChat handle comes from it,
     * so it must be set before any join, create, query or room-listener method runs.
     */
    private MultiUserChatManager chatManager;
    /**
     * Copy-on-write lists let the event callbacks iterate a snapshot while the app adds or removes
     * listeners from another thread.
     */
    private List<GroupEventListener> groupEventListeners = new CopyOnWriteArrayList<GroupEventListener>();
    private List<GroupMemberEventListener> groupMemberEventListeners = new CopyOnWriteArrayList<GroupMemberEventListener>();
    private List<GroupSubjectEventListener> groupSubjectEventListeners = new CopyOnWriteArrayList<GroupSubjectEventListener>();
    /**
     * Filled by loadAllGroupChat from the group table and cleared by resetCache.
     */
    private List<JXGroupChat> allGroupChats = null;

    /**
     * Suffix appended to the nickname after the server reports a nickname conflict.
     * reJoinIfConflict increments it for each further conflict and resets it to 1 after a
     * successful join.
     */
    private int conflictCount = 1;
    /**
     * Set by initWithConnection and cleared by release.
     */
    private boolean initialized = false;
    /**
     * Guards loadAllGroupChat so the cache is filled from the group table only once, until
     * resetCache clears the flag.
     */
    private boolean cacheLoaded = false;

    /**
     * Handles room invitations. A room already in the group cache is skipped, so repeated
     * invitations to a known group raise no event. A public invite or an accepted application
     * joins the room if it is not joined yet; an accepted application then reports
     * onApplicationApproved and stops. Other types join directly. The method then resolves the
     * subject, syncs members so the inviter's nickname can be shown, and reports
     * onInvitationReceived.
     */
    private InvitationListener invitationListener = new InvitationListener() {
        public final void invitationReceived(XMPPConnection connection, MultiUserChat chat, String inviter, String reason, String password, Message message) {
            String muc = chat.getRoom();
            // Customer-service rooms (workgroup domain) are dropped before any lookup or join;
            // McsUserManager handles their invitations.
            if (muc.contains(JXConfigManager.workgroupDomain))
                return;

            String groupId = JIDUtil.getMUCIdFromJid(muc);
            if (isGroupChatCached(groupId))
                return;
            // Handle for the same room taken from this manager's chat manager; its joined state
            // decides whether a public invite triggers a join.
            MultiUserChat multiUserChat = chatManager.getMultiUserChat(chat.getRoom());

            String subject = null;
            MUCInvite mucInvite = MUCInvite.from(message);
            // Username taken from the inviter JID; it is replaced further down by the inviter's
            // nickname in this group when the member table has one.
            String inviterName = ContactManager.toUsername(inviter);
            if (mucInvite != null) {
                // The type comes from the custom invite extension added by inviteMembers
                // (publicInvite or privateInvite) or by acceptApplication (publicInviteAccept).
                if ("publicInvite".equals(mucInvite.getType()) ||
                        "publicInviteAccept".equals(mucInvite.getType())) {
                    try {
                        if (!multiUserChat.isJoined()) {
                            // On success joinGroupChat puts the group into the cache, and the
                            // lookup just after reads the subject from there.
                            joinGroupChat(groupId);
                            JXGroupChat entry = groupChatCache.get(groupId);
                            if (entry != null) {
                                subject = entry.getSubject();
                            }
                            // An accepted application ends here with onApplicationApproved and no
                            // invitation event. If the room was already joined, this whole branch
                            // is skipped and the code falls through to the invitation event.
                            if ("publicInviteAccept".equals(mucInvite.getType())) {
                                for (GroupEventListener listener : groupEventListeners) {
                                    listener.onApplicationApproved(groupId, inviterName, subject);
                                }
                                return;
                            }
                        }
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.groupchat, TAG, "invitationListener", "invitationReceived, can't join public room .", e);
                        e.printStackTrace();
                    }
                } else {
                    // Any invite type other than the two public ones is treated as a private
                    // invitation and joined directly.
                    try {
                        joinGroupChat(groupId);
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.groupchat, TAG, "invitationListener", "invitationReceived, can't join private room .", e);
                        e.printStackTrace();
                    }
                }
            }

            // Subject lookup order: room handle, then group cache, then a room-info query to the
            // server; an exception in the cache or server step leaves an empty subject. This
            // overwrites whatever the public branch read from the cache.
            subject = multiUserChat.getSubject();
            if (TextUtils.isEmpty(subject)) {
                try {
                    JXGroupChat entry = groupChatCache.get(groupId);
                    if (entry != null) {
                        subject = entry.getSubject();
                    }
                    if (TextUtils.isEmpty(subject)) {
                        subject = chatManager.getRoomInfo(chat.getRoom()).getSubject();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    JXLog.e(JXLog.Module.groupchat, TAG, "invitationListener", "invitationListener getSubject exception.", e);
                    subject = "";
                }
            }

            // The member sync joins the room if needed and refreshes the member table, so
            // getLocalMember below can map the inviter to a nickname; a failure is logged and the
            // plain username is kept.
            try {
                syncGroupChatMembers(groupId);
            } catch (JXException e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "invitationListener", "get group member  exception.", e);
                e.printStackTrace();
            }

            // Example: inviter username bob with nickname Bobby in this group is reported as
            // Bobby; with no member row, or a row without a nickname, bob is reported.
            JXMember inviterMember = getLocalMember(groupId, inviterName);
            String inviterNickName = inviterMember != null ? inviterMember.getNickName() : null;
            if (inviterNickName != null) {
                inviterName = inviterNickName;
            }

            // Every registered group listener receives the same group id, subject, inviter name
            // and reason.
            for (GroupEventListener listener : groupEventListeners) {
                listener.onInvitationReceived(groupId, subject,
                        inviterName, reason);
            }
        }
    };

    /**
     * Attached to each room by the join, rejoin and create paths and removed on their failure
     * paths; it reads the MUCUser extension of each participant presence and logs any parsing
     * error.
     */
    private PresenceListener participantPresenceListener = new PresenceListener() {
        public final void processPresence(Presence presence) {
            try {
                MUCUser mucUser = MUCUser.from(presence);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "onDisbandListener", e.getMessage(), e);
            }

        }
    };

    /**
     * Lazy creation under the class lock; the private constructor sets up both caches.
     */
    public static synchronized GroupChatManager getInstance() {
        if (instance == null) {
            instance = new GroupChatManager();
        }
        return instance;
    }

    /**
     * Per-room participant callbacks attached by joinGroupChat, reJoinIfConflict and the create
     * methods. They turn server presence changes into member table updates and member events,
     * mapping the nickname in the participant's occupant JID to a username through the member
     * table.
     */
    private ParticipantStatusAdapter participantStatusListener = new ParticipantStatusAdapter() {
        public final void banned(String participant, String appRoomJid, String reason) {
            try {
                // The participant string is an occupant JID: its bare part names the room and its
                // resource is the nickname.
                String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(participant));
                String nick = XmppStringUtils.parseResource(participant);
                // The member row is removed by nickname; no listener is told from here, while the
                // xOutCast stanza listener reports bans with onBanned.
                JXEntityFactory.getInstance().getMemberDao().removeMember(groupId, nick);
                JXLog.e(JXLog.Module.groupchat, TAG, "banned", "banned , name =" + nick);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "banned", e.getMessage(), e);
            }

        }

        @Override
        public void kicked(String participant, final String nickName, String reason) {

        }

        public final void joined(String participant, Presence presence) {
        }

        // Resolves the leaving nickname to a username, syncing members from the server when the
        // table returns no list for the group; an unknown nickname ends processing quietly.
        public final void left(final String participant) {
            try {
                String roomJid = XmppStringUtils.parseBareJid(participant);
                final String groupId = JIDUtil.getMUCIdFromJid(roomJid);

                String nick = XmppStringUtils.parseResource(participant);
                final MultiUserChat multiUserChat = chatManager.getMultiUserChat(roomJid);

                String username = null;
                // Only a null result triggers a server sync; an empty list does not, and simply
                // finds no match.
                List<JXMember> list = JXEntityFactory.getInstance().getMemberDao().findByGroupId(groupId);
                if (list == null) {
                    list = syncGroupChatMembers(groupId);
                }
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        // Nicknames are compared exactly, so a case difference between the
                        // occupant resource and the stored nickname finds no member.
                        if (list.get(i).getNickName().equals(nick)) {
                            username = list.get(i).getUserName();
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(username)) {
                    return;
                }
                final String finalUsername = username;
                // One-shot listener: on the next participant presence in this room it removes
                // itself first. It deletes the member and reports onQuitted only when that
                // presence is unavailable with status xOut; any other presence just uses up the
                // listener with no effect.
                multiUserChat.addParticipantListener(new PresenceListener() {
                    @Override
                    public void processPresence(Presence presence) {
                        try {
                            multiUserChat.removeParticipantListener(this);
                            if (presence.getType() == Presence.Type.unavailable) {
                                if ("xOut".equals(presence.getStatus())) {
                                    JXLog.d(JXLog.Module.groupchat, TAG, "left", "participant:" + participant + " left");
                                    // The delete is given a member with only group id and username
                                    // set; nickname and role stay unset.
                                    JXMember member = new JXMember();
                                    member.setGroupId(groupId);
                                    member.setUserName(finalUsername);
                                    JXEntityFactory.getInstance().getMemberDao().delete(member);
                                    for (GroupMemberEventListener listener : groupMemberEventListeners) {
                                        listener.onQuitted(groupId, finalUsername);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            JXLog.e(JXLog.Module.groupchat, TAG, "left", e.getMessage(), e);
                        }
                    }
                });
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "left", e.getMessage(), e);
            }
        }

        // Same nickname-to-username lookup as left. When a member is found, the row is renamed and
        // listeners receive both the old nickname, taken from the JID resource, and the new one.
        @Override
        public void nicknameChanged(String participant, String newNickName) {
            try {
                String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(participant));
                String nick = XmppStringUtils.parseResource(participant);
                String username = null;

                List<JXMember> list = JXEntityFactory.getInstance().getMemberDao().findByGroupId(groupId);
                if (list == null) {
                    list = syncGroupChatMembers(groupId);
                }
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getNickName().equals(nick)) {
                            username = list.get(i).getUserName();
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(username)) {
                    return;
                }
                // The table is updated before listeners run, so a listener reading the member
                // table already sees the new nickname.
                JXEntityFactory.getInstance().getMemberDao().updateNickname(groupId, username, newNickName);
                JXLog.d(JXLog.Module.groupchat, TAG, "memberStatusListener", "nicknameChanged, groupid ="
                        + groupId + "  participant:" + username + ",newNickname:" + newNickName);
                for (GroupMemberEventListener listener : groupMemberEventListeners) {
                    listener.onNicknameChanged(groupId, username, nick, newNickName);
                }

            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "memberStatusListener", e.getMessage(), e);
            }
        }
    };

    /**
     * Runs when a room's subject changes. The changer's nickname is mapped to a username; a
     * nickname of exactly admin with no matching member is reported as username admin, and any
     * other unknown nickname is ignored. The new subject goes to the cached group, the group table
     * and the group conversation before listeners are notified.
     */
    private SubjectUpdatedListener subjectUpdatedListener = new SubjectUpdatedListener() {
        public final void subjectUpdated(String subject, String participant) {
            try {
                String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(participant));
                String nick = XmppStringUtils.parseResource(participant);
                String username = null;
                List<JXMember> list = JXEntityFactory.getInstance().getMemberDao().findByGroupId(groupId);
                if (list == null) {
                    list = syncGroupChatMembers(groupId);
                }
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getNickName().equals(nick)) {
                            username = list.get(i).getUserName();
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(username)) {
                    // A matched member whose username is empty also returns here, because the
                    // admin fallback needs username to be null.
                    if (username == null && nick.equals("admin")) {
                        username = "admin";
                    } else {
                        return;
                    }
                }
                JXGroupChat groupChat = groupChatCache.get(groupId);
                if (groupChat != null) {
                    groupChat.setSubject(subject);
                }
                groupChatCache.put(groupId, groupChat);
                JXEntityFactory.getInstance().getGroupChatDao().updateSubject(groupId, subject);
                // Keeps the conversation list showing the same subject as the group record.
                JXEntityFactory.getInstance().getConversationManager().updateSubject(JXMessage.ChatType.GROUP_CHAT, groupId, subject);
                for (GroupSubjectEventListener listener : groupSubjectEventListeners) {
                    listener.onChanged(groupId, username, subject);
                }

            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "subjectUpdated", e.getMessage(), e);
            }

        }
    };

    /**
     * Handles application messages sent by applyJoinGroupChat and rejectApplication on the other
     * side. An action of apply becomes onApplicationReceived and unapply becomes
     * onApplicationRefused with the reason; any other action reaches the loop but raises nothing.
     */
    public ApplyListenter applyListener = new ApplyListenter() {
        @Override
        public void applyReceived(XMPPConnection connection, MultiUserChat chat, String from, String action, String reason, Message message) {
            JXLog.d(JXLog.Module.groupchat, TAG, "applyReceived", "get application ,muc = " + chat.toString());
            String groupId = JIDUtil.getMUCIdFromJid(chat.getRoom());
            String reqUser = ContactManager.toUsername(from);
            String subject = chat.getSubject();
            // Same fallback chain as the invitation listener: room subject, cached group, server
            // room info, and an empty string if either lookup throws.
            if (TextUtils.isEmpty(subject)) {
                try {
                    JXGroupChat entry = groupChatCache.get(groupId);
                    if (entry != null) {
                        subject = entry.getSubject();
                    }
                    if (TextUtils.isEmpty(subject)) {
                        subject = chatManager.getRoomInfo(chat.getRoom()).getSubject();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    JXLog.e(JXLog.Module.groupchat, TAG, "applyReceived", "application getSubject exception.", e);
                    subject = "";
                }
            }
            JXLog.d(JXLog.Module.groupchat, TAG, "applyReceived", "get application ,application groupsubject = " + subject);
            for (GroupEventListener listener : groupEventListeners) {
                if (("apply").equals(action)) {
                    listener.onApplicationReceived(groupId, reqUser, subject);
                } else if (("unapply").equals(action)) {
                    listener.onApplicationRefused(groupId, reqUser, reason, subject);
                }
            }

        }
    };

    /**
     * Handles the custom xInvite notice sent as a chat message from a room: it adds the named
     * member to the member table and reports onJoined. isFromRoom drops messages whose sender does
     * not map back to the room JID.
     */
    private final StanzaListener inviteStanzaListener = new StanzaListener() {
        @Override
        public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            JXLog.d(JXLog.Module.groupchat, TAG, "messageInviteListener", "get Extend messsage xinvite");
            try {
                Message message = (Message) packet;
                String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(message.getFrom()));
                if (!isFromRoom(message, groupId)) {
                    return;
                }
                // The extension is read by element ts and namespace urn:xmpp:xInvite, the same
                // pair inviteExtensionFilter matches.
                InviteExtension inviteExtension = (InviteExtension) message.getExtension("ts", "urn:xmpp:xInvite");
                if (inviteExtension != null) {
                    String member = ContactManager.toUsername(inviteExtension.getMember());
                    JXMember jxMember = JXEntityFactory.getInstance().getMemberDao().findMember(groupId, member);
                    // role 2 marks a blacklisted member
                    if (jxMember == null || (jxMember != null && jxMember.getRole() == 2)) {
                        // The current user's own join is not recorded or reported here.
                        if (!member.equals(JXEntityFactory.getInstance().getSession().getCurrentUsername())) {
                            // New rows get role 0, the nickname set to the username, and the
                            // current time.
                            jxMember = new JXMember(0, groupId, member, member,
                                    0, System.currentTimeMillis());
                            JXEntityFactory.getInstance().getMemberDao().insert(jxMember);
                            for (GroupMemberEventListener listener : groupMemberEventListeners) {
                                listener.onJoined(groupId, member);
                            }
                        }
                    } else {
                        JXLog.d(JXLog.Module.groupchat, TAG, "messageInviteListener", "member is exist do nothing");
                    }
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "messageInviteListener", e.toString());
            }
        }
    };

    /**
     * xLeave notice: deletes the member row if there is one and reports onQuitted in either case.
     */
    private final StanzaListener leaveStanzaListener = new StanzaListener() {
        @Override
        public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            JXLog.d(JXLog.Module.groupchat, TAG, "messageLeaveListener", "get Extend messsage xleave");
            try {
                Message message = (Message) packet;
                String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(message.getFrom()));
                if (!isFromRoom(message, groupId)) {
                    return;
                }
                LeaveExtension leaveExtension = (LeaveExtension) message.getExtension("ts", "urn:xmpp:xLeave");
                if (leaveExtension != null) {
                    String member = ContactManager.toUsername(leaveExtension.getMember());
                    JXMember jxMember = JXEntityFactory.getInstance().getMemberDao().findMember(groupId, member);
                    if (jxMember != null) {
                        JXEntityFactory.getInstance().getMemberDao().delete(jxMember);
                    }
                    for (GroupMemberEventListener listener : groupMemberEventListeners) {
                        listener.onQuitted(groupId, member);
                    }
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "messageLeaveListener", e.toString());
            }
        }
    };

    /**
     * xDestory notice: the room was disbanded. The subject is read before local state is removed,
     * so listeners still receive it. Then the cache entry, group row, and the conversation with
     * its messages are deleted and onDisband is reported.
     */
    private final StanzaListener destroyStanzaListener = new StanzaListener() {
        @Override
        public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            JXLog.d(JXLog.Module.groupchat, TAG, "messageDestoryListener", "get Extend messsage xDestory");
            try {
                Message message = (Message) packet;
                String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(message.getFrom()));
                if (!isFromRoom(message, groupId)) {
                    return;
                }
                DestroyExtension destroyExtension = (DestroyExtension) message.getExtension("ts", "urn:xmpp:xDestory");
                if (destroyExtension != null) {
                    // Cache first, then the group table, to find the subject of a group that is
                    // about to be deleted.
                    JXGroupChat chat = groupChatCache.get(groupId);
                    if (chat == null) {
                        chat = JXEntityFactory.getInstance().getGroupChatDao().findById(groupId);
                    }
                    String subject = chat.getSubject();
                    if (groupChatCache.containsKey(groupId)) {
                        groupChatCache.remove(groupId);
                        JXLog.d(JXLog.Module.groupchat, TAG, "messageDestoryListener", "group cache remove ,group id =" + groupId);
                    }
                    JXEntityFactory.getInstance().getGroupChatDao().deleteById(groupId);
                    // Messages are removed before the conversation itself, the same order used by
                    // quit, disband, kick and ban.
                    JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getMucConversation(groupId, JXMessage.ChatType.GROUP_CHAT);
                    if (conversation != null) {
                        conversation.removeAllMessages();
                        JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
                        JXLog.d(JXLog.Module.groupchat, TAG, "messageDestoryListener", "remove conversation id = " + conversation.getId());
                    }
                    for (GroupEventListener listener : groupEventListeners) {
                        listener.onDisband(groupId, subject);
                    }
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "messageDestoryListener", e.toString());
            }
        }
    };

    /**
     * xKick notice. The group's stored owner is the default kicker, replaced by the extension's
     * actor when one is given. Kicking the current user removes the group from cache and table,
     * and removes the conversation only when auto deletion is on. Kicking someone else deletes
     * their member row.
     */
    private final StanzaListener kickStanzaListener = new StanzaListener() {
        @Override
        public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            JXLog.d(JXLog.Module.groupchat, TAG, "messageKickListener", "get Extend messsage xKick");
            try {
                Message message = (Message) packet;
                String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(message.getFrom()));
                if (!isFromRoom(message, groupId)) {
                    return;
                }
                KickExtension kickExtension = (KickExtension) message.getExtension("ts", "urn:xmpp:xKick");

                // The group record is loaded before the extension null check so subject and owner
                // are ready for either branch.
                JXGroupChat chat = groupChatCache.get(groupId);
                if (chat == null) {
                    chat = JXEntityFactory.getInstance().getGroupChatDao().findById(groupId);
                }
                String groupsubject = chat.getSubject();
                String owner = chat.getOwner();
                if (kickExtension != null) {
                    String member = ContactManager.toUsername(kickExtension.getMember());
                    if (!TextUtils.isEmpty(kickExtension.getActor())) {
                        owner = ContactManager.toUsername(kickExtension.getActor());
                    }
                    // The kicked member is compared with the session username to tell a kick of
                    // this user from a kick of another member.
                    if (member.equals(JXEntityFactory.getInstance().getSession().getCurrentUsername())) {
                        if (groupChatCache.containsKey(groupId)) {
                            groupChatCache.remove(groupId);
                            JXLog.d(JXLog.Module.groupchat, TAG, "messageKickListener", "group cache remove ,group id =" + groupId);
                        }

                        // Unlike the ban and disband paths, the conversation is kept unless
                        // ChatSettings has auto deletion turned on.
                        if (ChatSettings.getInstance().isAutoDeleteConversation()) {
                            JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getMucConversation(groupId, JXMessage.ChatType.GROUP_CHAT);
                            if (conversation != null) {
                                conversation.removeAllMessages();
                                JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
                                JXLog.d(JXLog.Module.groupchat, TAG, "messageKickListener", "remove conversation id = " + conversation.getId());
                            }
                        }
                        JXEntityFactory.getInstance().getGroupChatDao().deleteById(groupId);
                        for (GroupMemberEventListener listener : groupMemberEventListeners) {
                            listener.onKickOut(groupId, member, groupsubject, owner);
                        }
                    } else {
                        JXMember jxMember = JXEntityFactory.getInstance().getMemberDao().findMember(groupId, member);
                        // Unknown or blacklisted members end processing with no delete and no
                        // event.
                        if (jxMember == null || (jxMember != null && jxMember.getRole() == 2)) {
                            return;
                        }
                        JXEntityFactory.getInstance().getMemberDao().delete(jxMember);
                        for (GroupMemberEventListener listener : groupMemberEventListeners) {
                            listener.onKickOut(groupId, member, groupsubject, owner);
                        }
                    }
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "messageKickListener", e.toString());
            }
        }
    };

    /**
     * xOutCast notice (a ban). Banning the current user removes the group from cache and table and
     * always removes the conversation. Banning someone else deletes their row if it exists.
     * onBanned is reported in both cases with the group's stored subject and owner.
     */
    private final StanzaListener outCastStanzaListener = new StanzaListener() {
        @Override
        public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            JXLog.d(JXLog.Module.groupchat, TAG, "messageOutCastListener", "get Extend messsage xOutCast");
            try {
                Message message = (Message) packet;
                String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(message.getFrom()));
                if (!isFromRoom(message, groupId)) {
                    return;
                }
                OutCastExtension outCastExtension = (OutCastExtension) message.getExtension("ts", "urn:xmpp:xOutCast");
                String member = ContactManager.toUsername(outCastExtension.getMember());
                JXGroupChat chat = groupChatCache.get(groupId);
                if (chat == null) {
                    chat = JXEntityFactory.getInstance().getGroupChatDao().findById(groupId);
                }
                String groupsubject = chat.getSubject();
                String owner = chat.getOwner();

                if (outCastExtension != null) {
                    if (member.equals(JXEntityFactory.getInstance().getSession().getCurrentUsername())) {
                        if (groupChatCache.containsKey(groupId)) {
                            groupChatCache.remove(groupId);
                            JXLog.d(JXLog.Module.groupchat, TAG, "messageOutCastListener", "group cache remove ,group id =" + groupId);
                        }
                        JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getMucConversation(groupId, JXMessage.ChatType.GROUP_CHAT);
                        if (conversation != null) {
                            conversation.removeAllMessages();
                            JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
                            JXLog.d(JXLog.Module.groupchat, TAG, "messageOutCastListener", "remove conversation id = " + conversation.getId());
                        }
                        JXEntityFactory.getInstance().getGroupChatDao().deleteById(groupId);
                        for (GroupMemberEventListener listener : groupMemberEventListeners) {
                            listener.onBanned(groupId, member, groupsubject, owner);
                        }
                    } else {
                        JXMember jxMember = JXEntityFactory.getInstance().getMemberDao().findMember(groupId, member);
                        if (jxMember != null) {
                            JXEntityFactory.getInstance().getMemberDao().delete(jxMember);
                        }
                        for (GroupMemberEventListener listener : groupMemberEventListeners) {
                            listener.onBanned(groupId, member, groupsubject, owner);
                        }
                    }
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "messageOutCastListener", e.toString());
            }
        }
    };
    /**
     * xNickname notice: renames the member in the member table and passes the old and new nickname
     * from the extension to listeners; a notice with an empty member is ignored.
     */
    private final StanzaListener nicknameStanzaListener = new StanzaListener() {
        @Override
        public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            JXLog.d(JXLog.Module.groupchat, TAG, "messageNicknameListener", "get Extend messsage xNickname");
            try {
                Message message = (Message) packet;
                String groupId = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(message.getFrom()));
                if (!isFromRoom(message, groupId)) {
                    return;
                }
                NicknameChangeExtension nicknameChangeExtension = (NicknameChangeExtension) message.getExtension("ts", "urn:xmpp:xNickname");
                if (nicknameChangeExtension != null) {
                    String member = ContactManager.toUsername(nicknameChangeExtension.getMember());
                    String oldNick = nicknameChangeExtension.getOldNickname();
                    String newNick = nicknameChangeExtension.getNewNickname();
                    if (!TextUtils.isEmpty(member)) {
                        JXEntityFactory.getInstance().getMemberDao().updateNickname(groupId, member, newNick);
                        for (GroupMemberEventListener listener : groupMemberEventListeners) {
                            listener.onNicknameChanged(groupId, member, oldNick, newNick);
                        }
                    }
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "messageNicknameListener", e.toString());
            }
        }
    };

    /**
     * Each filter matches the custom ts element in one namespace; the listener for that notice
     * reads the extension with the same pair.
     */
    private final StanzaExtensionFilter inviteExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xInvite");
    private final StanzaExtensionFilter leaveExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xLeave");
    private final StanzaExtensionFilter destroyExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xDestory");
    private final StanzaExtensionFilter kickExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xKick");
    private final StanzaExtensionFilter outCastExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xOutCast");
    private final StanzaExtensionFilter nicknameExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xNickname");

    /**
     * Each filter is combined with the chat message type, so these notices are only taken from
     * chat-type messages, not from groupchat messages.
     */
    private final StanzaFilter inviteFilter = new AndFilter(MessageTypeFilter.CHAT, inviteExtensionFilter);
    private final StanzaFilter leaveFilter = new AndFilter(MessageTypeFilter.CHAT, leaveExtensionFilter);
    private final StanzaFilter destroyFilter = new AndFilter(MessageTypeFilter.CHAT, destroyExtensionFilter);
    private final StanzaFilter kickFilter = new AndFilter(MessageTypeFilter.CHAT, kickExtensionFilter);
    private final StanzaFilter outCastFilter = new AndFilter(MessageTypeFilter.CHAT, outCastExtensionFilter);
    private final StanzaFilter nicknameFilter = new AndFilter(MessageTypeFilter.CHAT, nicknameExtensionFilter);

    /**
     * Both caches are fetched from CacheManager by name; release and resetCache remove them by the
     * same names.
     */
    private GroupChatManager() {
        groupChatCache = CacheManager.getCache("group_cache");
        groupChatCache.setMaxLifetime(-1L);
        groupInfoCache = CacheManager.getCache("groupinfo_cache");
        groupInfoCache.setMaxLifetime(-1L);
    }

    /**
     * Main group cache keyed by group id; most lookups here read it before falling back to the
     * group table.
     */
    private Cache<String, JXGroupChat> groupChatCache;
    /**
     * Written only by loadGroupChatInfo when it inserts a new group row, and read by
     * applyJoinGroupChat to skip a room-info query.
     */
    private Cache<String, JXGroupChat> groupInfoCache;

    /**
     * Searches public groups over HTTP. The limit parameter carries skip and limit joined by a
     * comma: skip 20 and limit 10 give limit=20,10. A response code other than 200 raises code
     * 1003; other failures become a JXException with the original message. Only the id and subject
     * of each entry in groupchats are returned.
     */
    public static List<JXRestGroupChat.SearchGroupChatResult> queryPublicGroupChats(String name, int skip, int limit)
            throws JXException {
        try {
            String uri = JXEntityFactory.getInstance().getUri().getGroupchatsUri();
            StringBuilder url = new StringBuilder();
            url.append(JXConfigManager.getInstance().getRequestUrl(uri))
                    .append("?type=public&limit=")
                    .append(skip)
                    .append(",")
                    .append(limit);
            if (!TextUtils.isEmpty(name)) {
                // The name is URL-encoded as UTF-8 so spaces and non-ASCII text survive in the
                // query string.
                url.append("&name=" + URLEncoder.encode(name, "UTF-8"));
            }
            Map headers = new HashMap();
            headers.put("jxtimeout", String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
            headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
            String result = TokenHttpUtil.executeWithRetry(url.toString(), null, "GET").getContent();
            JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "queryPublicGroupChats", "json:" + result);

            // Response metadata is copied into a JXRestGroupChat, but only its group list is
            // returned.
            JXRestGroupChat jxRestGroupChat = new JXRestGroupChat();
            JSONObject responseObject = new JSONObject(result);
            int code = responseObject.getInt("code");
            if (code == 200) {
                jxRestGroupChat.setCode(code);
                jxRestGroupChat.setNumResults(responseObject.getInt("numResults"));
                jxRestGroupChat.setStartIndex(responseObject.getInt("startIndex"));
                jxRestGroupChat.setTimestamp(responseObject.getLong("timestamp"));
                jxRestGroupChat.setOrgName(responseObject.getString("orgName"));
                jxRestGroupChat.setAppName(responseObject.getString("appName"));
                jxRestGroupChat.setMessage(responseObject.getString("message"));
            } else {
                throw new JXException(1003, "queryPublicGroupChats from sever failed.");
            }
            // A 200 response without a groupchats array throws here and is rethrown as a
            // JXException.
            JSONArray array = responseObject.getJSONArray("groupchats");

            List<JXRestGroupChat.SearchGroupChatResult> list = new ArrayList<JXRestGroupChat.SearchGroupChatResult>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                JXRestGroupChat.SearchGroupChatResult searchGroupChatResult =
                        new JXRestGroupChat.SearchGroupChatResult();
                // The groupName field of each entry is used as the group id.
                searchGroupChatResult.groupId = jsonObject.getString("groupName");
                searchGroupChatResult.groupSubject = jsonObject.getString("subject");
                list.add(searchGroupChatResult);
            }
            jxRestGroupChat.setGroupchats(list);
            return jxRestGroupChat.getGroupchats();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, "JXGroupChatManager", "queryPublicGroupChats",
                    "queryPublicGroupChats error, name:" + name, e);
            e.printStackTrace();
            if (e instanceof JXException) {
                throw (JXException) e;
            }
            throw new JXException(e.getMessage());
        }
    }

    /**
     * Reconciles local groups with the server's room list. Local rows are read first; then each
     * hosted room on the group chat domain is resolved to a JXGroupChat, cached and collected.
     * With isNeedDB the cache and table are tried before room info is fetched; without it room
     * info is always fetched. Local groups missing from the server list are removed with their
     * conversations, the remote list is written back, and onGroupAsynced fires. Any failure after
     * the local read becomes a JXException without a message.
     */
    private List<JXGroupChat> loadGroupChats(boolean isNeedDB) throws JXException {
        JXLog.d(JXLog.Module.groupchat, TAG, "getGroupChats", "get group chats from server");

        List<JXGroupChat> remotegroupchats = new ArrayList<JXGroupChat>();
        List<JXGroupChat> localgroupchats = new ArrayList<JXGroupChat>();

        // A failed local read is logged and leaves the empty list, so no group is treated as stale
        // below.
        try {
            localgroupchats = JXEntityFactory.getInstance().getGroupChatDao().findAll();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "getGroupChats", e.getMessage(), e);
        }
        try {
            checkConnection();

            MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
            // Only rooms the server lists on the group chat domain count as current groups here.
            Collection<HostedRoom> rooms = multiUserChatManager.getHostedRooms(JXConfigManager.groupChatDomain);

            for (HostedRoom room : rooms) {
                String groupId = JIDUtil.getMUCIdFromJid(room.getJid());
                JXGroupChat groupChat;
                if (isNeedDB) {
                    groupChat = groupChatCache.get(groupId);
                    if (groupChat == null) {
                        groupChat = JXEntityFactory.getInstance().getGroupChatDao().findById(groupId);
                    }
                    if (groupChat == null) {
                        groupChat = loadGroupChatInfo(groupId, true);
                        // Groups fetched from the server also refresh the subject shown in their
                        // conversation.
                        JXEntityFactory.getInstance().getConversationManager().updateSubject(JXMessage.ChatType.GROUP_CHAT, groupChat.getGroupId(), groupChat.getSubject());
                    }
                } else {
                    groupChat = loadGroupChatInfo(groupId, true);
                    JXEntityFactory.getInstance().getConversationManager().updateSubject(JXMessage.ChatType.GROUP_CHAT, groupChat.getGroupId(), groupChat.getSubject());
                }

                remotegroupchats.add(groupChat);
                groupChatCache.put(groupId, groupChat);
            }

            // removeAll uses JXGroupChat.equals; any local entry with no equal in the remote list
            // is treated as stale.
            localgroupchats.removeAll(remotegroupchats);
            if (!localgroupchats.isEmpty()) {
                JXLog.d(JXLog.Module.groupchat, "JXGroupChatManager", "getGroupChats", "groupChatRoomLoaded room is invalid. delete it " + localgroupchats);

                // Each stale group loses its cache entry, conversation with messages, and table
                // row.
                for (JXGroupChat groupChat : localgroupchats) {
                    groupChatCache.remove(groupChat.getGroupId());
                    JXLog.d(JXLog.Module.groupchat, TAG, "getGroupChats", "group cache remove ,group id =" + groupChat.getGroupId());

                    JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getMucConversation(groupChat.getGroupId(), JXMessage.ChatType.GROUP_CHAT);
                    if (conversation != null) {
                        conversation.removeAllMessages();
                        JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
                    }

                    JXEntityFactory.getInstance().getGroupChatDao().deleteById(groupChat.getGroupId());
                }
            }

            JXLog.d(JXLog.Module.groupchat, TAG, "getGroupChats", "getGroupChats isNeedDB:" + isNeedDB + ",size:"
                    + groupChatCache.size() + " , remotegroupchat ,size= " + remotegroupchats.size());
            // Only the database-backed path joins rooms; refreshGroupChats passes false and never
            // joins.
            if (isNeedDB) {
                for (JXGroupChat groupChat : remotegroupchats) {
                    String groupjid = toRoomJid(groupChat.getGroupId());
                    MultiUserChat multiUserChat = chatManager.getMultiUserChat(groupjid);
                    if (!multiUserChat.isJoined()) {
                        joinGroupChat(groupChat.getGroupId());
                    }
                }
            }
            // The remote list is written back in one call after stale rows are deleted.
            JXEntityFactory.getInstance().getGroupChatDao().insertAll(remotegroupchats);

            for (GroupEventListener listener : groupEventListeners) {
                listener.onGroupAsynced();
            }

        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "getGroupChats", e.getMessage(), e);
            throw new JXException();
        }
        return remotegroupchats;
    }

    /**
     * Returns the blacklisted members from the member table through findBlacklist; a DAO failure
     * is printed and yields null.
     */
    public static List<JXMember> getLocalGroupMembers(String groupId) {
        List<JXMember> blacklist = null;
        try {
            blacklist = JXEntityFactory.getInstance().getMemberDao().findBlacklist(groupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blacklist;
    }

    /**
     * Single member lookup by group and username; null when there is no row or the DAO throws.
     */
    public static JXMember getLocalMember(String groupId, String username) {
        JXMember member = null;
        try {
            member = JXEntityFactory.getInstance().getMemberDao().findMember(groupId, username);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return member;
    }

    /**
     * All members of the group except role 2. If the table read fails, the error is logged and the
     * initial empty list is returned.
     */
    public static List<JXMember> getGroupChatMembersFromLocal(String groupId) {
        List<JXMember> members = new ArrayList<JXMember>();
        List<JXMember> blacklist = new ArrayList<JXMember>();
        try {
            members = JXEntityFactory.getInstance().getMemberDao().findByGroupId(groupId);
            for (JXMember member : members) {
                if (member.getRole() == 2) {
                    blacklist.add(member);
                }
            }
            members.removeAll(blacklist);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat,
                    "JXGroupChatManager", "getGroupChatMembersFromLocal",
                    e.getMessage(), e);
        }
        return members;
    }

    /**
     * Retry path after a nickname conflict. It attaches the room listeners, resolves the group
     * from cache, table or server, appends conflictCount to the base nickname and joins; for base
     * nickname alice the first retry uses alice1. Another conflict increments the counter and
     * recurses. forbidden or registration_required becomes 1400 and recipient_unavailable becomes
     * 1404.
     */
    private synchronized void reJoinIfConflict(String id) throws JXException {
        boolean listenersAdded = false;
        String jid = toRoomJid(id);
        final MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
        GroupUserStatusAdapter userStatusListener = null;
        try {
            checkConnection();
            // Set only after the connection check passes, so a failed check skips listener removal
            // while a failure at any later step removes them.
            listenersAdded = true;

            multiUserChat.addParticipantListener(participantPresenceListener);
            multiUserChat.addParticipantStatusListener(participantStatusListener);
            userStatusListener = new GroupUserStatusAdapter(id);

            multiUserChat.addUserStatusListener(userStatusListener);
            multiUserChat.addSubjectUpdatedListener(subjectUpdatedListener);

            // Same cache, table, server order as joinGroupChat; loadGroupChatInfo with true also
            // stores the group.
            JXGroupChat groupChat = null;
            groupChat = groupChatCache.get(id);
            if (groupChat == null) {
                groupChat = getGroupChatFromLocal(id);
            }

            if (groupChat == null) {
                groupChat = loadGroupChatInfo(id, true);
            }
            String nickname;
            // The stored nickname may be a JID, so only its local part is used; without one the
            // session username is the base.
            if (groupChat.getNickName() != null) {
                nickname = JIDUtil.getUsernameFromJid(groupChat.getNickName());
            } else {
                JXLog.d(JXLog.Module.groupchat, TAG, "reJoinIfConflict", "nick name  = null");
                nickname = JXEntityFactory.getInstance().getSession().getCurrentUsername();
            }

            nickname = nickname + Integer.toString(conflictCount);

            groupChat.setNickName(nickname);
            // The join is skipped when the handle is already joined, but the group is still cached
            // and stored below.
            if (!multiUserChat.isJoined()) {
                JXLog.d(JXLog.Module.groupchat, TAG, "reJoinIfConflict", "join roomJid:" + jid);
                multiUserChat.join(nickname);
            }

            // Reset after success so the next conflict on any room starts again at suffix 1.
            conflictCount = 1;

            groupChatCache.put(id, groupChat);
            if (JXEntityFactory.getInstance().getGroupChatDao().findById(id) == null) {
                JXEntityFactory.getInstance().getGroupChatDao().insert(groupChat);
            } else {
                JXEntityFactory.getInstance().getGroupChatDao().update(groupChat);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "reJoinIfConflict", "join error,groupId:" + id, e);
            // Listeners are detached so a failed attempt leaves no callbacks on the room handle;
            // the recursive attempt attaches its own.
            if (multiUserChat != null && listenersAdded) {
                multiUserChat.removeParticipantListener(participantPresenceListener);
                multiUserChat.removeParticipantStatusListener(participantStatusListener);
                multiUserChat.removeSubjectUpdatedListener(subjectUpdatedListener);
                if (userStatusListener != null) {
                    multiUserChat.removeUserStatusListener(userStatusListener);
                }
            }

            if (e instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException e1 = (XMPPException.XMPPErrorException) e;
                if (e1.getXMPPError() == null) {
                    throw new JXException(e.getMessage());
                }
                if (e1.getXMPPError().getCondition() == XMPPError.Condition.forbidden
                        || e1.getXMPPError().getCondition() == XMPPError.Condition.registration_required) {
                    throw new JXException(1400, "You have been banned from this room.");
                }
                if (e1.getXMPPError().getCondition() == XMPPError.Condition.conflict) {
                    // The counter grows before the recursive call so the next attempt uses a new
                    // suffix; this method is synchronized, and Java's reentrant monitor lets the
                    // recursion take the lock again.
                    conflictCount++;
                    reJoinIfConflict(id);
                } else if (XMPPError.Condition.recipient_unavailable == e1.getXMPPError().getCondition()) {
                    throw new JXException(1404, "The room you are trying to enter does not exist.");
                } else {
                    throw new JXException(e.getMessage());
                }
            } else if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * Builds a JXGroupChat from a room-info query. Form fields supply invite and subject
     * permissions ("1" means true), creation date, maximum and current counts, owner, message
     * policy and nickname; a missing or empty field leaves the default. With isNeedDB the result
     * is stored and cached. A server or parse error is rethrown as a JXException.
     */
    public final JXGroupChat loadGroupChatInfo(String id, boolean isNeedDB) throws JXException {
        try {
            checkConnection();

            String jid = toRoomJid(id);
            RoomInfo roomInfo = chatManager.getRoomInfo(jid);
            JXGroupChat groupChat = new JXGroupChat();
            groupChat.setGroupId(id);
            groupChat.setSubject(roomInfo.getSubject());
            groupChat.setDescription(roomInfo.getDescription());

            groupChat.setGroupId(id);
            groupChat.setJid(jid);
            groupChat.setRemarkName(roomInfo.getName());
            groupChat.setPublic(roomInfo.isPublic());
            // Private rooms leave ifNeedApply at its default; a public room needs an application
            // exactly when it is members-only.
            if (roomInfo.isPublic()) {
                if (roomInfo.isMembersOnly()) {
                    groupChat.setIfNeedApply(true);
                } else {
                    groupChat.setIfNeedApply(false);
                }
            }

            // getForm is read once per field; each block below checks for a missing field and an
            // empty value list before reading the first value.
            FormField canInviteFLD = roomInfo.getForm().getField("x_muc#roomconfig_allowinvites");
            if (canInviteFLD != null && !canInviteFLD.getValues().isEmpty()) {
                if ("1".equals(canInviteFLD.getValues().get(0))) {
                    groupChat.setCanInvite(true);
                } else {
                    groupChat.setCanInvite(false);
                }
            }

            FormField canChangeSubjectFLD = roomInfo.getForm().getField("x_muc#roomconfig_changesubject");
            if (canChangeSubjectFLD != null && !canChangeSubjectFLD.getValues().isEmpty()) {
                if ("1".equals(canChangeSubjectFLD.getValues().get(0))) {
                    groupChat.setCanChangeSubject(true);
                } else {
                    groupChat.setCanChangeSubject(false);
                }
            }

            FormField createDateFLD = roomInfo.getForm().getField("x-muc#roominfo_creationdate");
            if (createDateFLD != null && !createDateFLD.getValues().isEmpty()) {
                // Parsed with XmppDateTime and stored as epoch milliseconds.
                Date date = XmppDateTime.parseDate(createDateFLD.getValues().get(0));
                groupChat.setCreateDate(date.getTime());
            }

            FormField maxCountFLD = roomInfo.getForm().getField("x_muc#room_maxuser");
            if (maxCountFLD != null && !maxCountFLD.getValues().isEmpty()) {
                // A non-numeric value throws NumberFormatException, which the catch turns into a
                // JXException, so one bad count fails the whole lookup.
                groupChat.setMaxCount(Integer.parseInt(maxCountFLD.getValues().get(0)));
            }

            FormField currentCountFLD = roomInfo.getForm().getField("x_muc#room_mc");
            if (currentCountFLD != null && !currentCountFLD.getValues().isEmpty()) {
                groupChat.setCurrentCount(Integer.parseInt(currentCountFLD.getValues().get(0)));
            }

            FormField ownerFLD = roomInfo.getForm().getField("x_muc#room_owners");
            if (ownerFLD != null && !ownerFLD.getValues().isEmpty()) {
                groupChat.setOwner(ContactManager.toUsername(ownerFLD.getValues().get(0)));
            }
            FormField policyFLD = roomInfo.getForm().getField("x_muc#blocked");
            if (policyFLD != null && !policyFLD.getValues().isEmpty()) {
                String policyStr = policyFLD.getValues().get(0);
                // The mapping Y to 3, N to 1 and C to 2 is the inverse of the switch in
                // setMessagePolicy; any other value leaves the policy unset.
                if ("Y".equals(policyStr)) {
                    groupChat.setPolicy(3);
                } else if ("N".equals(policyStr)) {
                    groupChat.setPolicy(1);
                } else if ("C".equals(policyStr)) {
                    groupChat.setPolicy(2);
                }
            }
            FormField nicknameField = roomInfo.getForm().getField("x_muc#nickname");
            if (nicknameField != null && !nicknameField.getValues().isEmpty()) {
                groupChat.setNickName(ContactManager.toUsername(nicknameField.getValues().get(0)));
            }

            // An existing row is written through insertAll with a one-element list; a new row is
            // inserted and also put into groupInfoCache, which the existing-row branch leaves
            // untouched.
            if (isNeedDB) {
                if (JXEntityFactory.getInstance().getGroupChatDao().findById(id) != null) {
                    List<JXGroupChat> groupChats = new ArrayList<JXGroupChat>();
                    groupChats.add(groupChat);
                    JXEntityFactory.getInstance().getGroupChatDao().insertAll(groupChats);
                    groupChatCache.put(id, groupChat);
                } else {
                    JXEntityFactory.getInstance().getGroupChatDao().insert(groupChat);
                    groupChatCache.put(id, groupChat);
                    groupInfoCache.put(id, groupChat);
                }
            }

            return groupChat;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof JXException) {
                throw (JXException) e;
            }
            throw new JXException(e.getMessage());
        }
    }

    /**
     * Ids without @ are turned into room JIDs by JIDUtil; values that already contain @ are
     * treated as JIDs and returned unchanged. A null id throws NullPointerException.
     */
    static String toRoomJid(String roomId) {
        return !roomId.contains("@") ? JIDUtil.getJidFromGroupId(roomId) : roomId;
    }

    /**
     * The group id passed in comes from the same sender, so this fails only when the sender is
     * missing, the id is empty, or turning the id back into a room JID does not give the sender's
     * bare JID, compared ignoring case.
     */
    private static boolean isFromRoom(Message message, String groupId) {
        String from = message.getFrom();
        if (from == null || TextUtils.isEmpty(groupId)) {
            return false;
        }
        return XmppStringUtils.parseBareJid(from).equalsIgnoreCase(toRoomJid(groupId));
    }

    /**
     * Throws code 1009 only when a connection has been set and is either disconnected or not
     * authenticated.
     */
    private void checkConnection() throws JXException {
        if (null != connection &&
                (!connection.isConnected() || !connection.isAuthenticated())) {
            throw new JXException(1009, " connection is null .");
        }
    }

    /**
     * Per-room user status listener created with the group id by join, rejoin and create, and held
     * in a local variable so the failure path can remove that exact instance.
     */
    private final class GroupUserStatusAdapter extends UserStatusAdapter {
        private String groupId;

        public GroupUserStatusAdapter(String groupId) {
            this.groupId = groupId;
        }

        public final void kicked(String participant, String actor, String reason) {

        }

        public final void banned(String roomJid, String actor, String reason) {
        }
    }

    /**
     * Creates a persistent, non-public, members-only room. The subject must match the regex and be
     * at most 20 characters, and maxCount over 100 raises 1016, all before any server call. The
     * room id is the decimal string of System.nanoTime(). After creating and configuring the room
     * it sets the subject, invites members, and stores the group and the creator's member row
     * locally. Returns the new group id.
     */
    public final String createPrivateGroupChat(String subject, String description, final List<String> members, boolean canInvite, boolean canChangeSubject, int maxCount)
            throws JXException {
        checkConnection();
        // Allowed: ASCII letters, digits, underscore and CJK ideographs, not starting or ending
        // with underscore. Example: group_1 passes, _group and group_ fail with 1015, and 21 valid
        // characters pass the regex but fail with 1017.
        String subjectRegex = "^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$";
        Pattern pattern = Pattern.compile(subjectRegex);
        Matcher matcher = pattern.matcher(subject);
        if (!matcher.find()) {
            throw new JXException(1015, "illegal_character");
        }
        if (subject.length() > 20) {
            throw new JXException(1017, "subject length over 20 character");
        }
        if (maxCount > 100) {
            throw new JXException(1016, "group member over max count");
        }

        // nanoTime gives a numeric string with no @, so toRoomJid builds the room JID through
        // JIDUtil.
        String room = String.valueOf(System.nanoTime());

        boolean listenersAdded = false;
        String jid = toRoomJid(room);
        final MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
        GroupUserStatusAdapter userStatusListener = null;
        try {
            checkConnection();
            listenersAdded = true;

            // The creator's username is used as the room nickname, the group's stored nickname and
            // the owner.
            String creator = ContactManager.toUsername(connection.getUser());

            multiUserChat.addParticipantListener(participantPresenceListener);
            multiUserChat.addParticipantStatusListener(participantStatusListener);
            userStatusListener = new GroupUserStatusAdapter(room);
            multiUserChat.addUserStatusListener(userStatusListener);
            multiUserChat.addSubjectUpdatedListener(subjectUpdatedListener);

            multiUserChat.create(creator);

            Form submitForm = multiUserChat.getConfigurationForm();
            Form answerForm = submitForm.createAnswerForm();
            // Every visible field first gets its default answer so unset options keep the server's
            // defaults; hidden fields and fields without a variable are skipped.
            for (FormField field : submitForm.getFields()) {
                if (!FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null) {
                    answerForm.setDefaultAnswer(field.getVariable());
                }
            }
            answerForm.setAnswer("muc#roomconfig_roomname", subject);
            answerForm.setAnswer("muc#roomconfig_roomdesc", description);
            answerForm.setAnswer("muc#roomconfig_persistentroom", true);
            answerForm.setAnswer("muc#roomconfig_publicroom", false);
            answerForm.setAnswer("muc#roomconfig_membersonly", true);
            answerForm.setAnswer("muc#roomconfig_allowinvites", canInvite);

            // maxCount of 0 or less leaves the server's default maximum; 50 submits maxusers 50.
            if (maxCount > 0) {
                List<String> count = new ArrayList<String>();
                if (maxCount > 100) {
                    count.add(String.valueOf(100));
                    answerForm.setAnswer("muc#roomconfig_maxusers", count);
                } else {
                    count.add(String.valueOf(maxCount));
                    answerForm.setAnswer("muc#roomconfig_maxusers", count);
                }
            }

            List<String> who = new ArrayList<String>();
            who.add("anyone");
            // whois set to anyone makes the room non-anonymous under the multi-user chat standard,
            // so occupants can see each other's real JIDs.
            answerForm.setAnswer("muc#roomconfig_whois", who);
            answerForm.setAnswer("muc#roomconfig_enablelogging", false);
            answerForm.setAnswer("x-muc#roomconfig_reservednick", false);
            answerForm.setAnswer("x-muc#roomconfig_canchangenick", true);
            answerForm.setAnswer("x-muc#roomconfig_registration", true);
            answerForm.setAnswer("muc#roomconfig_changesubject", canChangeSubject);
            // The room is configured before the subject is set and before anyone is invited.
            multiUserChat.sendConfigurationForm(answerForm);

            multiUserChat.changeSubject(subject);

            if (members != null && !members.isEmpty()) {
                // The caller's list is modified: the creator is removed so no self-invitation is
                // sent. An unmodifiable list makes this throw, and the error surfaces as a
                // JXException.
                members.remove(creator);
                for (String member : members) {
                    multiUserChat.invite(ContactManager.toJid(member), "invite reason.");
                }
            }
            JXGroupChat groupChat = new JXGroupChat(null, room, subject, description, maxCount, 1, false, canInvite, canChangeSubject, System.currentTimeMillis(), ContactManager.toUsername(connection.getUser()), 2, jid, subject, false);
            groupChat.setNickName(creator);
            // The group is cached before being written to the table, so lookups see it at once.
            groupChatCache.put(room, groupChat);

            if (JXEntityFactory.getInstance().getGroupChatDao().findById(room) == null) {
                JXEntityFactory.getInstance().getGroupChatDao().insert(groupChat);
            } else {
                JXEntityFactory.getInstance().getGroupChatDao().update(groupChat);
            }

            String currentUser = JXEntityFactory.getInstance().getSession().getCurrentUsername();
            // The creator is stored with role 1, the role syncGroupChatMembers gives owners and
            // admins.
            JXMember jxMember = new JXMember(0, room, currentUser, currentUser,
                    1, System.currentTimeMillis());
            JXEntityFactory.getInstance().getMemberDao().insert(jxMember);

            return room;
        } catch (Exception e) {
            e.printStackTrace();
            // The failure path detaches the listeners added above before rethrowing.
            if (multiUserChat != null && listenersAdded) {
                multiUserChat.removeParticipantListener(participantPresenceListener);
                multiUserChat.removeParticipantStatusListener(participantStatusListener);
                multiUserChat.removeSubjectUpdatedListener(subjectUpdatedListener);
                if (userStatusListener != null) {
                    multiUserChat.removeUserStatusListener(userStatusListener);
                }
            }
            JXLog.e(JXLog.Module.groupchat, TAG, "createPrivateGroupChat", e.toString());
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * Null and already registered listeners are ignored.
     */
    public final void addGroupEventListener(GroupEventListener listener) {
        if (null != listener && !groupEventListeners.contains(listener)) {
            groupEventListeners.add(listener);
        }
    }

    public final void addGroupMemberEventListener(GroupMemberEventListener listener) {
        if (listener != null && !groupMemberEventListeners.contains(listener)) {
            groupMemberEventListeners.add(listener);
        }
    }

    /**
     * Only null is filtered here; a listener added twice receives each subject change twice.
     */
    public final void addGroupSubjectEventListener(GroupSubjectEventListener groupSubjectEventListener) {
        if (groupSubjectEventListener != null) {
            this.groupSubjectEventListeners.add(groupSubjectEventListener);
        }
    }

    /**
     * Must run once the connection exists and before any other method. It registers the six notice
     * stanza listeners with their filters, binds chatManager to the connection, and adds the
     * invitation and apply listeners.
     */
    final void initWithConnection(ConnectionManager connectionManager) {
        connection = connectionManager.getConnection();
        connection.addAsyncStanzaListener(inviteStanzaListener, inviteFilter);
        connection.addAsyncStanzaListener(leaveStanzaListener, leaveFilter);
        connection.addAsyncStanzaListener(destroyStanzaListener, destroyFilter);
        connection.addAsyncStanzaListener(kickStanzaListener, kickFilter);
        connection.addAsyncStanzaListener(outCastStanzaListener, outCastFilter);
        connection.addAsyncStanzaListener(nicknameStanzaListener, nicknameFilter);

        chatManager = MultiUserChatManager.getInstanceFor(connection);
        chatManager.addInvitationListener(invitationListener);
        chatManager.addApplyListenter(applyListener);
        initialized = true;
    }

    /**
     * Joins with the user's own username as nickname; unlike joinGroupChat it attaches no room
     * listeners and writes nothing to cache or tables.
     */
    public final void acceptInvitation(String groupId) throws JXException {
        try {
            checkConnection();
            String jid = toRoomJid(groupId);
            MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
            multiUserChat.join(ContactManager.toUsername(connection.getUser()));
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "acceptInvatation", " error,groupId = "
                    + groupId + " , " + e.toString());
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * Checks the subject with the same rule as group creation, regex and 20 characters, before any
     * server call. It then changes the subject on the server and updates the table and cache. When
     * the group is not cached, the table row, which already has the new subject, is cached
     * instead.
     */
    public final void setSubject(String groupId, String subject) throws JXException {
        try {
            String subjectRegex = "^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$";
            Pattern pattern = Pattern.compile(subjectRegex);
            Matcher matcher = pattern.matcher(subject);
            if (!matcher.find()) {
                throw new JXException(1015, "illegal_character");
            }
            if (subject.length() > 20) {
                throw new JXException(1017, "subject length over 20 character");
            }
            checkConnection();
            String jid = toRoomJid(groupId);
            MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
            multiUserChat.changeSubject(subject);

            JXEntityFactory.getInstance().getGroupChatDao().updateSubject(groupId, subject);
            JXGroupChat groupChat = groupChatCache.get(groupId);
            if (groupChat != null) {
                groupChat.setSubject(subject);
                groupChatCache.put(groupId, groupChat);
            } else {
                JXGroupChat chat = JXEntityFactory.getInstance().getGroupChatDao().findById(groupId);
                if (chat != null) {
                    groupChatCache.put(groupId, chat);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "setSubject", " error,groupId = "
                    + groupId + " , " + e.toString());
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * Sends a MUC admin IQ with a block item for the member's nickname: policy 1 sends N, 2 sends
     * C, 3 sends Y, and any other value sends the item without a block value. The nickname comes
     * from the member table, or from a member sync when there is no row; no match there fails with
     * a plain JXException. After the server's result the policy is stored only if the group row
     * exists.
     */
    public final void setMessagePolicy(String groupId, String username, int policy) throws JXException {
        try {
            MUCAdmin mucAdmin = new MUCAdmin();
            mucAdmin.setTo(toRoomJid(groupId));
            mucAdmin.setType(IQ.Type.set);
            MUCBlockItem blockItem = new MUCBlockItem();
            JXMember localMember = JXEntityFactory.getInstance().getMemberDao().findMember(groupId, username);
            String nick = null;
            if (localMember == null) {
                List<JXMember> groupChatMembers = syncGroupChatMembers(groupId);
                for (JXMember member : groupChatMembers) {
                    if (username.equals(member.getUserName())) {
                        // In both branches the nickname goes through toJid before being placed in
                        // the block item.
                        nick = ContactManager.toJid(member.getNickName());
                        break;
                    }
                }
                if (TextUtils.isEmpty(nick)) {
                    throw new JXException("setMessagePolicy failed!");
                }
            } else {
                nick = ContactManager.toJid(localMember.getNickName());
            }
            blockItem.setNick(nick);
            switch (policy) {
                case 1:
                    blockItem.setxBlock("N");
                    break;
                case 2:
                    blockItem.setxBlock("C");
                    break;
                case 3:
                    blockItem.setxBlock("Y");
                    break;
                default:
                    break;
            }
            mucAdmin.addExtension(blockItem);
            // Waits for the IQ result; an error reply or no reply within the collector's timeout
            // throws and skips the local update.
            PacketCollector collector = connection.createPacketCollectorAndSend(mucAdmin);
            // Wait up to a certain number of seconds for a reply.
            collector.nextResultOrThrow();

            JXGroupChat groupChat = JXEntityFactory.getInstance().getGroupChatDao().findById(groupId);
            if (groupChat != null) {
                groupChat.setPolicy(policy);
                JXEntityFactory.getInstance().getGroupChatDao().updatePolicy(groupId, policy);
                groupChatCache.put(groupId, groupChat);
            }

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
     * Sends a decline for the room to the inviter's JID; nothing local changes.
     */
    public final void refuseInvitation(String groupId, String inviter, String reason) throws JXException {
        try {
            checkConnection();
            String jid = toRoomJid(groupId);
            MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
            multiUserChatManager.decline(jid, ContactManager.toJid(inviter), reason);
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "refuseInvatation", " error,groupId = "
                    + groupId + " , " + e.toString());
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * Sends one mediated invitation per member through the room, tagged publicInvite or
     * privateInvite from the group's public flag. The group comes from cache, then the table, then
     * the server. Each send waits for a reply matched by stanza id, so members are invited one
     * after another and the first failure stops the rest. not_acceptable from the server becomes
     * 1400.
     */
    public final void inviteMembers(String id, List<String> members) throws JXException {
        try {
            checkConnection();
            boolean isPublic;
            JXGroupChat groupChat = groupChatCache.get(id);
            if (groupChat != null) {
                isPublic = groupChat.isPublic();
            } else {
                groupChat = JXEntityFactory.getInstance().getGroupChatDao().findById(id);
                if (groupChat != null) {
                    isPublic = groupChat.isPublic();
                } else {
                    groupChat = loadGroupChatInfo(id, true);
                    if(groupChat == null){
                        throw new JXException("unKown the group type!");
                    }
                    isPublic = groupChat.isPublic();

                    JXEntityFactory.getInstance().getGroupChatDao().insert(groupChat);
                    groupChatCache.put(id, groupChat);
                }
            }
            // This tag decides, in the invitee's invitation listener, which branch joins the room.
            String inviteType = isPublic ? "publicInvite" : "privateInvite";

            String roomJid = toRoomJid(id);
            for (String member : members) {
                String userJid = ContactManager.toJid(member);
                Message msg = new Message();
                msg.setTo(roomJid);
                MUCUser mucUser = new MUCUser();
                MUCUser.Invite invite = new MUCUser.Invite();
                invite.setTo(userJid);
                invite.setReason("I want invite you.");
                mucUser.setInvite(invite);
                msg.addExtension(mucUser);

                MUCInvite mucInvite = new MUCInvite();
                mucInvite.setType(inviteType);
                msg.addExtension(mucInvite);

                final String stanzaId = msg.getStanzaId();
                // Accepts only messages with this invitation's stanza id that are errors or of
                // normal type; other traffic on the connection passes this collector by.
                StanzaFilter collectorFilter = new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza packet) {
                        if (packet instanceof Message) {
                            Message message = (Message) packet;
                            if (message.getError() != null && stanzaId.equals(message.getStanzaId())) {
                                return true;
                            }
                            if (message.getType() == Message.Type.normal && message.getStanzaId().equals(stanzaId)) {
                                JXLog.e("rec message =" + message);
                                return true;
                            }
                        }
                        return false;
                    }
                };

                // Each invitation gets its own collector because the filter captures that
                // message's stanza id.
                PacketCollector collector = connection.createPacketCollectorAndSend(collectorFilter, msg);
                // Wait up to a certain number of seconds for a reply.
                collector.nextResultOrThrow();
            }
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "invite", e.toString());
            if (e instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException e1 = (XMPPException.XMPPErrorException) e;
                if (e1.getXMPPError() == null) {
                    throw new JXException(e.getMessage());
                }
                if (e1.getXMPPError().getCondition() == XMPPError.Condition.not_acceptable) {
                    throw new JXException(1400, "You can not invite outcast.");
                }
                throw new JXException(e.getMessage());
            } else {
                if (e instanceof JXException) {
                    throw (JXException) e;
                } else {
                    throw new JXException(e.getMessage());
                }
            }
        }
    }

    /**
     * Same flow as createPrivateGroupChat, but the room is public and allows invites. needApply
     * decides members-only: when true, users must apply, and the owner admits them with
     * acceptApplication. The group is stored with the public flag and needApply.
     */
    public final String createPublicGroupChat(String subject, String description, final List<String> members, boolean needApply, boolean canChangeSubject, int maxCount)
            throws JXException {
        checkConnection();

        String subjectRegex = "^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$";
        Pattern pattern = Pattern.compile(subjectRegex);
        Matcher matcher = pattern.matcher(subject);
        if (!matcher.find()) {
            throw new JXException(1015, "illegal_character");
        }
        if (subject.length() > 20) {
            throw new JXException(1017, "subject length over 20 character");
        }
        if (maxCount > 100) {
            throw new JXException(1016, "group member over max count");
        }

        String room = String.valueOf(System.nanoTime());

        boolean listenersAdded = false;
        String jid = toRoomJid(room);
        final MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
        GroupUserStatusAdapter userStatusListener = null;
        try {
            checkConnection();
            listenersAdded = true;
            String creator = ContactManager.toUsername(connection.getUser());

            multiUserChat.addParticipantListener(participantPresenceListener);
            multiUserChat.addParticipantStatusListener(participantStatusListener);
            userStatusListener = new GroupUserStatusAdapter(room);
            multiUserChat.addUserStatusListener(userStatusListener);
            multiUserChat.addSubjectUpdatedListener(subjectUpdatedListener);

            multiUserChat.create(creator);

            Form submitForm = multiUserChat.getConfigurationForm();
            Form answerForm = submitForm.createAnswerForm();

            for (FormField field : submitForm.getFields()) {
                if (!FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null) {
                    answerForm.setDefaultAnswer(field.getVariable());
                }
            }

            answerForm.setAnswer("muc#roomconfig_roomname", subject);
            answerForm.setAnswer("muc#roomconfig_roomdesc", description);
            answerForm.setAnswer("muc#roomconfig_persistentroom", true);
            answerForm.setAnswer("muc#roomconfig_publicroom", true);
            answerForm.setAnswer("muc#roomconfig_allowinvites", true);

            // Members-only follows needApply directly, the same rule loadGroupChatInfo uses to
            // derive ifNeedApply when it reads the room back.
            if (needApply) {
                answerForm.setAnswer("muc#roomconfig_membersonly", true);
            } else {
                answerForm.setAnswer("muc#roomconfig_membersonly", false);
            }

            if (maxCount > 0) {
                List<String> count = new ArrayList<String>();
                if (maxCount > 100) {
                    count.add(String.valueOf(100));
                    answerForm.setAnswer("muc#roomconfig_maxusers", count);
                } else {
                    count.add(String.valueOf(maxCount));
                    answerForm.setAnswer("muc#roomconfig_maxusers", count);
                }
            }

            List<String> who = new ArrayList<String>();
            who.add("anyone");
            answerForm.setAnswer("muc#roomconfig_whois", who);
            answerForm.setAnswer("muc#roomconfig_enablelogging", false);
            answerForm.setAnswer("x-muc#roomconfig_reservednick", false);
            answerForm.setAnswer("x-muc#roomconfig_canchangenick", true);
            answerForm.setAnswer("x-muc#roomconfig_registration", true);
            answerForm.setAnswer("muc#roomconfig_changesubject", canChangeSubject);
            multiUserChat.sendConfigurationForm(answerForm);

            multiUserChat.changeSubject(subject);

            if (members != null && !members.isEmpty()) {
                members.remove(creator);
                for (String member : members) {
                    multiUserChat.invite(ContactManager.toJid(member), "invite reason.");
                }
            }
            JXGroupChat groupChat = new JXGroupChat(null, room, subject, description, maxCount, 1, true, true, canChangeSubject, System.currentTimeMillis(), ContactManager.toUsername(connection.getUser()), 2, jid, subject, needApply);
            groupChat.setNickName(creator);
            groupChatCache.put(room, groupChat);

            if (JXEntityFactory.getInstance().getGroupChatDao().findById(room) == null) {
                JXEntityFactory.getInstance().getGroupChatDao().insert(groupChat);
            } else {
                JXEntityFactory.getInstance().getGroupChatDao().update(groupChat);
            }

            String currentUser = JXEntityFactory.getInstance().getSession().getCurrentUsername();
            JXMember jxMember = new JXMember(0, room, currentUser, currentUser,
                    1, System.currentTimeMillis());
            JXEntityFactory.getInstance().getMemberDao().insert(jxMember);

            return room;
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "createPublicGroupChat", e.toString());
            if (multiUserChat != null && listenersAdded) {
                multiUserChat.removeParticipantListener(participantPresenceListener);
                multiUserChat.removeParticipantStatusListener(participantStatusListener);
                multiUserChat.removeSubjectUpdatedListener(subjectUpdatedListener);
                if (userStatusListener != null) {
                    multiUserChat.removeUserStatusListener(userStatusListener);
                }
            }
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }

        }
    }

    /**
     * Fills the group cache from the group table once; later calls do nothing until resetCache
     * clears cacheLoaded. The cache is cleared first, and a table failure is logged but still
     * marks the cache as loaded.
     */
    final synchronized void loadAllGroupChat() {
        if (!cacheLoaded) {
            groupChatCache.clear();
            try {
                // Writes happen under the cache object's own lock as well as this method's lock.
                synchronized (groupChatCache) {
                    allGroupChats = JXEntityFactory.getInstance().getGroupChatDao().findAll();
                    for (JXGroupChat groupChat : allGroupChats) {
                        groupChatCache.put(groupChat.getGroupId(), groupChat);
                    }
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "loadAllGroupChat", e.toString());
            }
            cacheLoaded = true;
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public final void removeGroupEventListener(GroupEventListener listener) {
        if (null != listener) {
            groupEventListeners.remove(listener);
        }
    }

    public final void removeGroupMemberEventListener(GroupMemberEventListener listener) {
        if (null != listener) {
            groupMemberEventListeners.remove(listener);
        }
    }

    public final void removeGroupSubjectEventListener(GroupSubjectEventListener groupSubjectEventListener) {
        if (groupSubjectEventListener != null) {
            this.groupSubjectEventListeners.remove(groupSubjectEventListener);
        }
    }

    /**
     * Leaves the room on the server with leaveOut, then removes the group from cache, table and
     * conversation store. If leaving fails, nothing local is removed and the error is rethrown.
     */
    public final void quitGroupChat(String groupId) throws JXException {
        try {
            checkConnection();
            String jid = toRoomJid(groupId);
            MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
            multiUserChat.leaveOut();

            groupChatCache.remove(groupId);
            JXLog.d(JXLog.Module.groupchat, TAG, "quit", " group cache remove ,group id = " + groupId);
            JXEntityFactory.getInstance().getGroupChatDao().deleteById(groupId);

            JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getMucConversation(groupId, JXMessage.ChatType.GROUP_CHAT);
            if (conversation != null) {
                conversation.removeAllMessages();
                JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "quit", " error,groupId = "
                    + groupId + " , " + e.toString());
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * Nicknames over 20 characters fail with 1405 before any server call. After the server change,
     * the current user's member row and the cached group get the new nickname.
     */
    public final void setNickname(String groupId, String nickname) throws JXException {
        try {
            if (nickname.length() > 20) {
                throw new JXException(1405, "nickname text's length over 20 character");
            }
            checkConnection();
            String jid = toRoomJid(groupId);
            MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
            multiUserChat.changeNickname(nickname);

            String currentUser = ContactManager.toUsername(connection.getUser());
            // The current user is taken from the connection's JID, not the session, for the member
            // table update.
            JXEntityFactory.getInstance().getMemberDao().updateNickname(groupId, currentUser, nickname);

            JXGroupChat chat = groupChatCache.get(groupId);
            if (chat != null) {
                chat.setNickName(nickname);
                groupChatCache.put(groupId, chat);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "setNickname", " error,groupId = "
                    + groupId + " , " + e.toString());
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * Sends a chat message to the applicant whose apply element names the room with type unapply;
     * on the applicant's side the apply listener turns it into onApplicationRefused with this
     * reason.
     */
    public final void rejectApplication(String id, String member, String reason) throws JXException {
        try {
            checkConnection();
            Message rejectMsg = new Message();
            rejectMsg.setType(Message.Type.chat);
            rejectMsg.setTo(ContactManager.toJid(member));
            MUCUser mucUser = new MUCUser();
            MUCUser.Apply apply = new MUCUser.Apply();
            apply.setTo(toRoomJid(id));
            apply.setReason(reason);
            apply.setApplyType("unapply");

            mucUser.setApply(apply);
            rejectMsg.addExtension(mucUser);
            connection.sendStanza(rejectMsg);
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
     * Database-backed reload: prefers cached or stored groups, asks the server only for unknown
     * rooms, and joins any room not yet joined.
     */
    public final List<JXGroupChat> getAllGroupChats() throws JXException {
        return loadGroupChats(true);
    }

    /**
     * Destroys the room with a fixed reason and the caller's occupant JID (room JID, slash,
     * current nickname) as the alternate address, then removes the cache entry, group row and
     * conversation. forbidden maps to 1400.
     */
    public final void disbandGroupChat(String id) throws JXException {
        try {
            checkConnection();
            String jid = toRoomJid(id);
            MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
            multiUserChat.destroy("admin destroy room", jid + "/" + multiUserChat.getNickname());

            groupChatCache.remove(id);
            JXLog.d(JXLog.Module.groupchat, TAG, "disband", "group cache remove ,group id =" + id);
            JXEntityFactory.getInstance().getGroupChatDao().deleteById(id);

            JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getMucConversation(id, JXMessage.ChatType.GROUP_CHAT);
            if (conversation != null) {
                conversation.removeAllMessages();
                JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "disband", "disband error,groupId:" + id, e);

            if (e instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException e1 = (XMPPException.XMPPErrorException) e;
                if (e1.getXMPPError() == null) {
                    throw new JXException(e.getMessage());
                }
                if (e1.getXMPPError().getCondition() == XMPPError.Condition.forbidden) {
                    throw new JXException(1400, e.getMessage());
                }
                throw new JXException(e.getMessage());
            } else {
                if (e instanceof JXException) {
                    throw (JXException) e;
                } else {
                    throw new JXException(e.getMessage());
                }
            }
        }
    }

    /**
     * Revokes the user's membership in the room and removes their member row by nickname. The
     * nickname comes from the member table or from a member sync; if neither gives one, the call
     * fails before reaching the server. forbidden maps to 1400 and bad_request to 1401.
     */
    public final void kickOutMember(String groupId, String username) throws JXException {
        try {
            checkConnection();
            String room = toRoomJid(groupId);
            String jid = ContactManager.toJid(username);
            JXMember localMember = JXEntityFactory.getInstance().getMemberDao().findMember(groupId, username);
            String nick = null;
            if (localMember == null) {
                List<JXMember> groupChatMembers = syncGroupChatMembers(groupId);
                for (JXMember member : groupChatMembers) {
                    if (username.equals(member.getUserName())) {
                        nick = member.getNickName();
                        break;
                    }
                }
                if (TextUtils.isEmpty(nick)) {
                    throw new JXException("kickOut member failed!");
                }
            } else {
                nick = localMember.getNickName();
            }

            MultiUserChat multiUserChat = chatManager.getMultiUserChat(room);
            multiUserChat.revokeMembership(jid);
            // The row is removed by nickname, the key the participant ban callback also uses.
            JXEntityFactory.getInstance().getMemberDao().removeMember(groupId, nick);
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "kickOut", "kickOut error,groupId:" + groupId + ",username:" + username, e);
            if (e instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException e1 = (XMPPException.XMPPErrorException) e;
                if (e1.getXMPPError() == null) {
                    throw new JXException(e.getMessage());
                }
                if (e1.getXMPPError().getCondition() == XMPPError.Condition.forbidden) {
                    throw new JXException(1400, e.getMessage());
                }
                if (e1.getXMPPError().getCondition() == XMPPError.Condition.bad_request) {
                    throw new JXException(1401, e.getMessage());
                }
                throw new JXException(e.getMessage());
            } else {
                if (e instanceof JXException) {
                    throw (JXException) e;
                } else {
                    throw new JXException(e.getMessage());
                }
            }
        }
    }

    /**
     * Server-first reload: room info is fetched again for every hosted room, and no room is
     * joined.
     */
    final List<JXGroupChat> refreshGroupChats() throws JXException {
        return loadGroupChats(false);
    }

    /**
     * Main join path. It attaches the participant, user status and subject listeners and takes the
     * group from cache, table or server. The nickname is the stored nickname's local part, or else
     * the session username, and the room is joined if not already. The group is then cached and
     * written to the table. A conflict is handed to reJoinIfConflict, and if that succeeds this
     * method returns normally; forbidden or registration_required gives 1400,
     * recipient_unavailable 1404.
     */
    public final synchronized void joinGroupChat(String id) throws JXException {
        boolean listenersAdded = false;
        String jid = toRoomJid(id);
        MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
        GroupUserStatusAdapter userStatusListener = null;

        try {
            checkConnection();
            listenersAdded = true;

            multiUserChat.addParticipantListener(participantPresenceListener);
            multiUserChat.addParticipantStatusListener(participantStatusListener);
            userStatusListener = new GroupUserStatusAdapter(id);

            multiUserChat.addUserStatusListener(userStatusListener);
            multiUserChat.addSubjectUpdatedListener(subjectUpdatedListener);

            JXGroupChat groupChat = groupChatCache.get(id);
            if (groupChat == null) {
                groupChat = getGroupChatFromLocal(id);
            }
            if (groupChat == null) {
                groupChat = loadGroupChatInfo(id, true);
            }

            String nickname;
            if (groupChat.getNickName() != null) {
                nickname = JIDUtil.getUsernameFromJid(groupChat.getNickName());
            } else {
                JXLog.d(JXLog.Module.groupchat, TAG, "join", "nick name  = null");
                nickname = JXEntityFactory.getInstance().getSession().getCurrentUsername();
            }
            // The plain nickname is written back to the group record so cache and table hold it
            // after the join.
            groupChat.setNickName(nickname);
            if (!multiUserChat.isJoined()) {
                JXLog.d(JXLog.Module.groupchat, TAG, "join", "join roomJid:" + jid + " , nickname = " + nickname);

                multiUserChat.join(nickname);
            }

            // Caching happens only after a successful join; the invitation listener uses the cache
            // to skip rooms it already knows.
            groupChatCache.put(id, groupChat);

            if (JXEntityFactory.getInstance().getGroupChatDao().findById(id) == null) {
                JXEntityFactory.getInstance().getGroupChatDao().insert(groupChat);
            } else {
                JXEntityFactory.getInstance().getGroupChatDao().update(groupChat);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "join", "join error,groupId:" + id, e);
            if (multiUserChat != null && listenersAdded) {
                multiUserChat.removeParticipantListener(participantPresenceListener);
                multiUserChat.removeParticipantStatusListener(participantStatusListener);
                multiUserChat.removeSubjectUpdatedListener(subjectUpdatedListener);
                if (userStatusListener != null) {
                    multiUserChat.removeUserStatusListener(userStatusListener);
                }
            }

            if (e instanceof XMPPException.XMPPErrorException) {
                XMPPException.XMPPErrorException e1 = (XMPPException.XMPPErrorException) e;
                if (e1.getXMPPError() == null) {
                    throw new JXException(e.getMessage());
                }
                if (e1.getXMPPError().getCondition() == XMPPError.Condition.forbidden
                        || e1.getXMPPError().getCondition() == XMPPError.Condition.registration_required) {
                    throw new JXException(1400, "You have been banned from this room.");
                }
                if (e1.getXMPPError().getCondition() == XMPPError.Condition.conflict) {
                    reJoinIfConflict(id);
                } else if (XMPPError.Condition.recipient_unavailable == e1.getXMPPError().getCondition()) {
                    throw new JXException(1404, "The room you are trying to enter does not exist.");
                } else {
                    throw new JXException(e.getMessage());
                }
            } else {
                if (e instanceof JXException) {
                    throw (JXException) e;
                } else {
                    throw new JXException(e.getMessage());
                }
            }
        }
    }

    /**
     * Sends a join application for a public group to its owner as a chat message whose apply
     * element has type apply; the owner's apply listener reports onApplicationReceived. Private
     * groups fail with 1403. Group info comes from groupInfoCache, or from a room-info query that
     * stores nothing.
     */
    public final void applyJoinGroupChat(String id, String reason) throws JXException {
        try {
            checkConnection();
            JXGroupChat groupChat = groupInfoCache.get(id);
            boolean isPublic;
            if (groupChat != null) {
                isPublic = groupChat.isPublic();
            } else {
                groupChat = loadGroupChatInfo(id, false);
                isPublic = groupChat.isPublic();
            }
            if (!isPublic) {
                throw new JXException(1403, "private group can't applyJoin!");
            }

            Message applyMsg = new Message();
            applyMsg.setType(Message.Type.chat);
            // The recipient is the owner read from the room info's owner field, turned into a JID.
            applyMsg.setTo(ContactManager.toJid(groupChat.getOwner()));
            MUCUser mucUser = new MUCUser();
            MUCUser.Apply apply = new MUCUser.Apply();
            apply.setTo(toRoomJid(id));
            apply.setReason(reason);
            apply.setApplyType("apply");

            mucUser.setApply(apply);
            applyMsg.addExtension(mucUser);
            connection.sendStanza(applyMsg);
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
     * Returns the cached groups, or the group table's rows when the cache is empty. A failure is
     * logged and the list built so far is returned, at worst empty.
     */
    public final List<JXGroupChat> getGroupChatsFromLocal() {
        List<JXGroupChat> jxGroupChatList = new ArrayList<JXGroupChat>();
        try {
            Collection<JXGroupChat> chats = groupChatCache.values();
            JXLog.d(JXLog.Module.groupchat, TAG, "getGroupsFromLocal",
                    "chats cache size = " + chats.size() + " , chat = " + chats.toString());
            if (chats == null || chats.isEmpty()) {
                jxGroupChatList = JXEntityFactory.getInstance().getGroupChatDao().findAll();
            } else {
                for (JXGroupChat chat : chats) {
                    jxGroupChatList.add(chat);
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "getGroupsFromLocal", e.getMessage(), e);
        }
        return jxGroupChatList;
    }

    /**
     * Queries the room's outcast list and turns each affiliate into a role 2 member stamped with
     * the current time. The members are written with replaceAll and returned. An XMPP error reply
     * maps to 1400.
     */
    public final synchronized List<JXMember> getBlacklist(String id) throws JXException {
        List<String> outcasted = new ArrayList<String>();
        List<JXMember> members = new ArrayList<JXMember>();
        try {
            checkConnection();
            String jid = toRoomJid(id);
            MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
            List<Affiliate> affiliates = multiUserChat.getOutcasts();
            for (Affiliate affiliate : affiliates) {
                outcasted.add(ContactManager.toUsername(affiliate.getJid()));
                JXMember member = new JXMember();
                member.setDate(System.currentTimeMillis());
                member.setGroupId(id);
                member.setNickName(ContactManager.toUsername(affiliate.getNick()));
                member.setUserName(ContactManager.toUsername(affiliate.getJid()));
                member.setRole(2);
                members.add(member);
            }
            JXEntityFactory.getInstance().getMemberDao().replaceAll(members);
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "getBlacklist", "removeFromBlacklist error,groupId:" + id, e);
            if (e instanceof JXException) {
                throw (JXException) e;
            } else if (e instanceof XMPPException.XMPPErrorException) {
                throw new JXException(1400, e.getMessage());
            } else {
                throw new JXException(e.getMessage());
            }
        }
        return members;
    }

    /**
     * Accepts an application by sending a mediated invitation through the room tagged
     * publicInviteAccept; on the applicant's side the invitation listener joins and reports
     * onApplicationApproved.
     */
    public final void acceptApplication(String id, String member) throws JXException {
        try {
            checkConnection();
            Message msg = new Message();
            msg.setTo(toRoomJid(id));

            MUCUser mucUser = new MUCUser();
            MUCUser.Invite invite = new MUCUser.Invite();
            invite.setTo(ContactManager.toJid(member));
            invite.setReason("I agree your application.");
            mucUser.setInvite(invite);

            msg.addExtension(mucUser);

            MUCInvite mucInvite = new MUCInvite();
            mucInvite.setType("publicInviteAccept");
            msg.addExtension(mucInvite);

            connection.sendStanza(msg);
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
     * Drops the named group cache from CacheManager and marks it unloaded so the next
     * loadAllGroupChat refills the cache from the table.
     */
    final void resetCache() {
        CacheManager.removeCache("group_cache");
        if (allGroupChats != null) {
            allGroupChats.clear();
        }
        cacheLoaded = false;
    }

    /**
     * Bans the user in the room, then marks their local member row as role 2 and saves it through
     * saveBlacklist; with no local row an empty list is saved.
     */
    public final void addToBlacklist(String groupId, String username) throws JXException {
        try {
            checkConnection();
            String jid = toRoomJid(groupId);
            String userjid = ContactManager.toJid(username);
            MultiUserChat groupChat = chatManager.getMultiUserChat(jid);
            groupChat.banUser(userjid, "admin ban you");
            JXMember member = JXEntityFactory.getInstance().getMemberDao().findMember(groupId, username);
            if(member != null){
                member.setRole(2);
            }
            MemberDao memberDao = JXEntityFactory.getInstance().getMemberDao();
            List<JXMember> blacklist = new ArrayList<JXMember>();
            if (member != null) {
                blacklist.add(member);
            }
            memberDao.saveBlacklist(blacklist);
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, TAG, "addToBlacklist", "addToBlacklist error,groupId:"
                    + groupId + ",username:" + username, e);
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * Cache first, then the group table; a table error is logged and null is returned.
     */
    public final JXGroupChat getGroupChatFromLocal(String groupId) {
        JXGroupChat groupChat = groupChatCache.get(groupId);
        if (groupChat == null) {
            try {
                Collection<JXGroupChat> chats = groupChatCache.values();
                JXLog.e(JXLog.Module.groupchat, TAG, "getGroupChatInfoFromLocal", "groupcache = " + chats);
                groupChat = JXEntityFactory.getInstance().getGroupChatDao().findById(groupId);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.groupchat, TAG, "getGroupChatInfoFromLocal", e.getMessage(), e);
            }
        }
        return groupChat;
    }

    /**
     * Clears the three app listener lists and removes the room listeners for every cached group.
     * It drops both named caches, detaches the invite stanza listener and the invitation and apply
     * listeners, and clears initialized.
     */
    final void release() {
        if (null != groupEventListeners) {
            groupEventListeners.clear();
        }
        if (null != groupMemberEventListeners) {
            groupMemberEventListeners.clear();
        }
        if (null != groupSubjectEventListeners) {
            groupSubjectEventListeners.clear();
        }
        if (null != groupChatCache) {
            if (null != chatManager) {
                // Room listeners are removed before the caches are dropped, because the cached ids
                // are the list of rooms whose handles to clean up.
                Set<String> ids = groupChatCache.keySet();
                if (null != ids && !ids.isEmpty()) {
                    for (String id : ids) {
                        String room = toRoomJid(id);
                        MultiUserChat multiUserChat = chatManager.getMultiUserChat(room);
                        if (multiUserChat != null) {
                            multiUserChat.removeListeners();
                        }
                    }
                }
            }
            CacheManager.removeCache("group_cache");
            CacheManager.removeCache("groupinfo_cache");
        }
        if (connection != null) {
            connection.removeAsyncStanzaListener(inviteStanzaListener);
        }
        if (null != chatManager) {
            chatManager.removeInvitationListener(invitationListener);
            chatManager.removeApplyListenter(applyListener);
        }

        initialized = false;
    }

    /**
     * Revokes the user's membership on the server, which sets their affiliation to none and so
     * lifts an outcast ban, then deletes the local member row.
     */
    public final void removeFromBlacklist(String groupId, String username) throws JXException {
        try {
            checkConnection();
            String jid = toRoomJid(groupId);
            String userjid = ContactManager.toJid(username);
            MultiUserChat groupChat = chatManager.getMultiUserChat(jid);
            groupChat.revokeMembership(userjid);
            JXMember member = JXEntityFactory.getInstance().getMemberDao().findMember(groupId, username);
            if (member != null) {
                JXEntityFactory.getInstance().getMemberDao().delete(member);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat,TAG, "removeBlacklist","removeFromBlacklist error," +
                    "groupId:"+groupId+",username:"+username, e);
            if (e instanceof JXException) {
                throw (JXException) e;
            }else {
                throw new JXException(e.getMessage());
            }
        }
    }

    /**
     * Brings the member table in line with the room's affiliation list minus outcasts and returns
     * the remote list. It joins first when needed and maps owner and admin to role 1, member to 0
     * and outcast to 2. Local rows that are neither blacklisted nor in the remote list are written
     * with insertAll before replaceAll writes the remote list. Any failure is logged and rethrown
     * as a JXException without a message.
     */
    public final synchronized List<JXMember> syncGroupChatMembers(String groupId) throws JXException {
        List<JXMember> localJXMembers;
        List<JXMember> remoteJXMembers = new ArrayList<JXMember>();
        try {
            checkConnection();
            String jid = toRoomJid(groupId);
            MultiUserChat multiUserChat = chatManager.getMultiUserChat(jid);
            // joinGroupChat takes the same object lock this method holds; Java monitors are
            // reentrant, so the call does not block.
            if (!multiUserChat.isJoined()) {
                joinGroupChat(groupId);
            }
            // Affiliations outside the four cases keep the member's default role.
            List<Affiliate> affiliates = multiUserChat.getAllWithoutOutcast();
            for (Affiliate affiliate : affiliates) {
                JXMember member = new JXMember();
                member.setDate(System.currentTimeMillis());
                member.setGroupId(groupId);
                member.setNickName(ContactManager.toUsername(affiliate.getNick()));
                member.setUserName(ContactManager.toUsername(affiliate.getJid()));
                MUCAffiliation memberAffiliation = affiliate.getAffiliation();
                // roles: 1 admin, 0 normal member, 2 blacklisted
                switch (memberAffiliation) {
                    case owner:
                    case admin:
                        member.setRole(1);
                        break;
                    case member:
                        member.setRole(0);
                        break;
                    case outcast:
                        member.setRole(2);
                        break;
                    default:
                        break;
                }
                remoteJXMembers.add(member);
            }
            JXLog.d(JXLog.Module.groupchat, TAG, "getGroupChatMembers", "remote jxmembers = " + remoteJXMembers);

            localJXMembers = JXEntityFactory.getInstance().getMemberDao().findByGroupId(groupId);
            List<JXMember> banList = JXEntityFactory.getInstance().getMemberDao().findBlacklist(groupId);
            // removeAll compares with JXMember.equals, so blacklist rows are dropped only where
            // they are equal to rows in this list.
            localJXMembers.removeAll(banList);

            JXLog.d(JXLog.Module.groupchat, TAG, "getGroupChatMembers", "local  jxmembers without outcast = " + localJXMembers);

            if (localJXMembers == null || localJXMembers.isEmpty()) {
                JXEntityFactory.getInstance().getMemberDao().replaceAll(remoteJXMembers);
            } else {
                // Rows left after this subtraction exist only locally.
                localJXMembers.removeAll(remoteJXMembers);
                if (!localJXMembers.isEmpty()) {
                    JXEntityFactory.getInstance().getMemberDao().insertAll(localJXMembers);
                }
                // The remote list is always written last, whichever branch runs.
                JXEntityFactory.getInstance().getMemberDao().replaceAll(remoteJXMembers);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "getGroupChatMembers", e.getMessage(), e);
            JXLog.e(JXLog.Module.groupchat, TAG, "getGroupChatMembers", "getGroupChatMembers, you don't have enough privileges to get this information", e);
            throw new JXException();
        }
        return remoteJXMembers;
    }

    /**
     * Removes room listeners from every cached group's room handle without dropping caches or app
     * listeners, unlike release.
     */
    final void disconnectRoomListeners() {
        if (null != groupChatCache && null != chatManager) {
            Set<String> ids = groupChatCache.keySet();
            if (null != ids && !ids.isEmpty()) {
                for (String id : ids) {
                    String room = toRoomJid(id);
                    MultiUserChat multiUserChat = chatManager.getMultiUserChat(room);
                    if (multiUserChat != null) {
                        multiUserChat.removeListeners();
                    }
                }
            }
        }
    }

    /**
     * Room handle for a group id or room JID, going through toRoomJid.
     */
    final MultiUserChat getMultiUserChat(String id) {
        String room = toRoomJid(id);
        return chatManager.getMultiUserChat(room);
    }

    /**
     * Reads only the cache; a group that is not cached yields null even if its table row has a
     * nickname.
     */
    public final String getGroupNickname(String groupId) {
        String nickname = null;
        JXGroupChat groupChat = groupChatCache.get(groupId);
        if (groupChat != null) {
            nickname = groupChat.getNickName();
        }
        return nickname;
    }

    /**
     * When the cache exists, cache membership alone is the answer; the group table is read only
     * when no cache object is set. The invitation listener relies on this to ignore rooms it
     * already knows.
     */
    public final boolean isGroupChatCached(String groupId) {
        boolean isGroupChatCached = true;
        if (groupChatCache == null) {
            JXGroupChat groupChat = JXEntityFactory.getInstance().getGroupChatDao().findById(groupId);
            if (groupChat == null) {
                isGroupChatCached = false;
            }
        } else {
            if (!groupChatCache.containsKey(groupId)) {
                isGroupChatCached = false;
            }
        }
        return isGroupChatCached;
    }
}
