/*
 * Handles incoming group and discussion-group messages through a fixed chain of filters. Each
 * groupchat packet goes first to ChatroomExtension.process, then is checked for a conference
 * invite and then for a conference termination. Both kinds go to the call handler from
 * JXEntityFactory and end handling there. Any other packet is treated as a chat message: own
 * echoes, empty bodies and duplicates are dropped, and the body is parsed by MessageJsonUtil and
 * passed to dispatchMessage.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.GroupChatManager;
import com.quavenia.im.chat.manager.MessageManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Message;

import java.util.List;

/**
 * 群组、讨论组消息处理
 */
public final class GroupMessageHandler extends ChatMessageListener {

    private final String logTag = "groupmsglst";

    public GroupMessageHandler(MessageManager chatManager) {
        super(chatManager);
    }

    /**
     * The order of early returns matters: a packet carrying a conference extension never reaches
     * the echo, empty-body or duplicate checks.
     */
    @Override
    protected boolean handleChatMessage(Message packet) throws SmackException.NotConnectedException {
        
        if (Message.Type.groupchat != packet.getType()) {
            JXLog.w(JXLog.Module.message, logTag, "process", "message type is not groupchat");
            return true;
        }

        // This runs on every groupchat packet before any filter, so it also sees packets that are
        // later dropped.
        ChatroomExtension.process(packet);
        String from = packet.getFrom();
        String msgId = packet.getStanzaId();
        // The id is used only in the log line below, where a missing id shows as an empty string
        // instead of "null".
        if (msgId == null) {
            msgId = "";
        }

        JXLog.d(JXLog.Module.message, logTag, "process", "receive group chat" + "(" + from + ") body=" + packet.getBody()+",messgeId="+msgId);
        JXConferenceExtension confExt = packet.getExtension(
                "participants", "jx:groupchat:conference");

        if (confExt != null) {
            handleConferenceInvite(packet, confExt);
            return true;
        }

        JXConferenceTerminationExtension confTerminationExt = packet
                .getExtension("termination", "jx:groupchat:conference");

        if (confTerminationExt != null) {

            // A termination that isDelayed reports as delayed is dropped without telling the call
            // handler.
            if (isDelayed(packet)) {
                JXLog.w(JXLog.Module.message, logTag,"confterminate", "Conference Termination is delayed");
                return true;
            }

            // terminator comes from the body when it parses, otherwise from the resource part of the sender
            String caller = packet.getFrom();
            JXMessage terminationMsg = packet.getBody() == null ? null : MessageJsonUtil.parseFromXmpp(packet);
            // Example of the fallback: a sender ending in "/alice" gives "alice". With no "/",
            // lastIndexOf returns -1, so substring(0) keeps the whole sender.
            String terminator  = terminationMsg == null ? caller.substring(caller.lastIndexOf("/") + 1) : terminationMsg.getFrom();
            String groupId = JIDUtil.getGroupIdFromJid(caller);
            String conferenceId = confTerminationExt.getConferenceId();
            // A null conference id stays null and is passed to onTermination as null.
            if (conferenceId != null)
                conferenceId = JIDUtil.getUsernameFromJid(conferenceId);

            JXLog.d(JXLog.Module.message, logTag,"confterminate", "receive conference termination groupId=" + groupId + ", " + conferenceId);
            String reason = confTerminationExt.getReason();

            // With no call handler, the termination is consumed and nothing else happens.
            if (JXEntityFactory.getInstance().getCall() != null) {
                JXEntityFactory.getInstance().getCall().onTermination(terminator, groupId, conferenceId, reason);
            }

            return true;
        }

        String senderJid = packet.getFrom();
        String sender = senderJid.substring(senderJid.lastIndexOf("/") + 1);

        boolean isTempGroup = JXMessageUtil.isChatroom(packet);

        boolean isCustomerService = JXMessageUtil.isCustomerService(senderJid);

        // An echo of our own message is recognised in two ways: chatroom and customer-service
        // senders are compared with the session's XMPP username, and other groups with our
        // nickname in that group.
        boolean isSelf = false;
        if(isTempGroup || isCustomerService){
            String currentUsername = JXEntityFactory.getInstance().getSession()
                    .getCurrentXmppUsername();

            if(isCustomerService && sender != null){
                // For customer service, the resource is itself read as a JID and cut down to its
                // username before the comparison.
                sender = JIDUtil.getUsernameFromJid(sender);
            }


            if (currentUsername != null && currentUsername.equals(sender)) {
                isSelf = true;
            }

        }else {
            String jidMUC = JIDUtil.getMUCIdFromJid(senderJid);
            String nickName = GroupChatManager.getInstance().getGroupNickname(jidMUC);
            if (sender != null && sender.equals(nickName)) {
                isSelf = true;
            }

        }

        if (isSelf) {
            JXLog.d(JXLog.Module.message, logTag,"process", "message is from myself " + packet.toString());
            return true;
        }

        if (TextUtils.isEmpty(packet.getBody())) {
            JXLog.w(JXLog.Module.message, logTag,"process", "message body is empty");
            return true;
        }

        // This check comes before parsing, so a duplicate costs no JSON work.
        if (isDuplicate(packet)) {
            JXLog.w(JXLog.Module.message, logTag,"process", "message is duplicated");
            return true;
        }

        // Any exception from parsing or dispatch is logged and swallowed, so the method still
        // returns true.
        try {
            JXMessage msg = MessageJsonUtil.parseFromXmpp(packet);
            if (msg == null) {
                JXLog.w(JXLog.Module.message, logTag,"process", "jxmessage is null");
                return true;
            }

            // The cast relies on parseFromXmpp returning a TextMessage for the TEXT type. A text
            // message whose parsed content is empty is dropped even when the raw body was not
            // empty.
            if (JXMessage.Type.TEXT == msg.getType() && TextUtils.isEmpty(((TextMessage) msg).getContent())) {
                JXLog.w(JXLog.Module.message, logTag, "process", "text message content is empty");
                return true;
            }

            dispatchMessage(packet, msg);

        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, logTag, "process", "save group chat message failed msg=" + packet.toString());
            JXLog.e(JXLog.Module.message, logTag, "process", e.getMessage(), e);
        }


        return true;
    }

    /**
     * The caller's own echo is ignored, and the invite is acted on only if the current user is a
     * participant. Delayed invites first ask the call handler whether the conference has ended and
     * become onMissed if it has. Fresh invites go straight to onConferenceIncoming.
     */
    private static void handleConferenceInvite(Message packet, JXConferenceExtension confInviteExt) {
        try {
            // The group echoes the caller's own invite back to it: that is no invitation.
            if (JXEntityFactory.getInstance().getSession().getCurrentXmppUsername().equals(confInviteExt.getCaller())) {
                return;
            }
            String from = packet.getFrom();
            String groupId = JIDUtil.getGroupIdFromJid(from);

            if (isDelayed(packet)) {
                JXLog.w(JXLog.Module.message, "groupmsglst", "confinvite", "Conference Invite is delayed");
                try {
                    String fromXM = packet.getFrom();
                    // This value comes from the same sender as groupId, so the two are equal.
                    String groupId2 = JIDUtil.getGroupIdFromJid(fromXM);
                    JXLog.w(JXLog.Module.message, "groupmsglst", "delayConfInvite", "delayed conference invite groupId="
                            + groupId2);

                    String conferenceId = confInviteExt.getConferenceId();
                    List<String> members = confInviteExt.getMembers();
                    List<String> participates = confInviteExt.getParticipants();

                    JXLog.d(JXLog.Module.message, "groupmsglst", "delayConfInvite", "receive conference invite groupId:"
                                    + groupId2 + ", " + conferenceId);

                    // 当前用户没有收到呼叫，不做处理
                    String currentUsername = JXEntityFactory.getInstance().getSession()
                            .getCurrentXmppUsername();
                    // A missing participants list is treated the same as a list without the
                    // current user.
                    if (participates == null || !participates.contains(currentUsername)) {
                        JXLog.d(JXLog.Module.message, "groupmsglst", "delayConfInvite",
                                "participants not contains me participants=" + participates);
                        return;
                    }

                    String callType = confInviteExt.getCallType();
                    String caller = confInviteExt.getCaller();
                    // Without a call handler, a delayed invite is logged and then dropped.
                    if (JXEntityFactory.getInstance().getCall() != null) {

                        // A delayed invite for a conference that has already ended is reported as
                        // a missed call for the group, not as an incoming one.
                        if (JXEntityFactory.getInstance().getCall().isConferenceEnded(conferenceId)) {
                            JXLog.d(JXLog.Module.message, "groupmsglst", "delayConfInvite",
                                    "conference has ended onMiss conferenceId=" + conferenceId);
                            JXEntityFactory.getInstance().getCall().onMissed(groupId2);
                            return;
                        }

                        JXLog.d(JXLog.Module.message, "groupmsglst", "delayConfInvite",
                                "conference not end incoming conferenceId=" + conferenceId);

                        // Members not already listed are appended to the participants list the
                        // extension returned, keeping its order and skipping repeats. For example,
                        // participants [a, b] and members [b, c] give [a, b, c].
                        if (members != null && !members.isEmpty()) {
                            for (String memberId : members) {
                                if (!participates.contains(memberId))
                                    participates.add(memberId);
                            }
                        }

                        JXEntityFactory.getInstance().getCall()
                                .onConferenceIncoming(groupId2, conferenceId, callType, caller, participates);
                    }

                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, "groupmsglst", "delayConfInvite", "message=" + packet.toString());
                    JXLog.e(JXLog.Module.message, "groupmsglst", "delayConfInvite", e.getMessage(), e);
                }

                return;
            }

            // A fresh invite gets the same participant check and member merge as the delayed path,
            // but no check for an ended conference, and its drop below is not logged.
            String conferenceId = confInviteExt.getConferenceId();
            List<String> members = confInviteExt.getMembers();
            List<String> participates = confInviteExt.getParticipants();

            JXLog.d(JXLog.Module.message, "groupmsglst", "confinvite", "receive conference invite groupId:" + groupId + ", "
                    + conferenceId);

            // 当前用户没有收到呼叫，不做处理
            String currentUsername = JXEntityFactory.getInstance().getSession()
                    .getCurrentXmppUsername();
            if (participates == null || !participates.contains(currentUsername)) {
                return;
            }

            if (members != null && !members.isEmpty()) {
                for (String memberId : members) {
                    if (!participates.contains(memberId))
                        participates.add(memberId);
                }
            }

            String callType = confInviteExt.getCallType();
            String caller = confInviteExt.getCaller();
            if (JXEntityFactory.getInstance().getCall() != null) {
                JXEntityFactory.getInstance().getCall()
                        .onConferenceIncoming(groupId, conferenceId, callType, caller, participates);
            }

        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "groupmsglst", "confinvite", "receive message=" + packet.toString());
            JXLog.e(JXLog.Module.message, "groupmsglst", "confinvite", e.getMessage(), e);
        }
    }


}
