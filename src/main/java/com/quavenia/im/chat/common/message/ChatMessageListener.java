/*
 * Takes incoming XMPP stanzas and handles only chat-type messages. Each one is acknowledged
 * through sendReceipt first. It is then screened: work group transfer notices, empty bodies,
 * recently seen stanza ids, receipts and robot chat-end messages are dropped before the body is
 * parsed into a JXMessage. dispatchMessage drops offline customer service messages already stored
 * in the MessageDao, stamps the local receive time, and branches on message type to attach the
 * message, start a MessageFileReceiver on the shared cached thread pool, send delivery receipts
 * and raise new or offline events. The bounded queue of recent stanza ids is the state kept
 * between calls.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXEventNotifierManager;
import com.quavenia.im.chat.manager.MessageFileReceiver;
import com.quavenia.im.chat.manager.MessageManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.delay.packet.DelayInformation;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatMessageListener implements StanzaListener {
    private final String tag = "msglst";
    /**
     * Holds up to 50 of the most recent chat stanza ids, oldest at the head. The capacity must
     * match the 50 tested in isDuplicate.
     */
    protected ArrayBlockingQueue<String> recentStanzaIds;
    protected ExecutorService executor;
    protected MessageManager chatManager;

    public ChatMessageListener(MessageManager chatManager) {
        this.chatManager = chatManager;
        // A cached pool creates threads on demand, so a new MessageFileReceiver does not wait
        // behind ones still running.
        this.executor = Executors.newCachedThreadPool();
        this.recentStanzaIds = new ArrayBlockingQueue<String>(50);
    }

    /**
     * Checking and recording happen in one call: an unseen id is added to the queue, and a later
     * call with the same id returns true. Chatroom messages and messages without an id are never
     * recorded. After 50 other distinct ids, the first has been evicted, so a repeat of it is no
     * longer caught.
     */
    protected final boolean isDuplicate(Message message) {
        if (JXMessageUtil.isChatroom(message)) {
            // Chatroom messages are not checked for duplicates
            return false;
        }

        final String stanzaId = message.getStanzaId();
        if (TextUtils.isEmpty(stanzaId)) {
            return false;
        }

        try {
            for (Iterator<String> iterator = recentStanzaIds.iterator(); iterator.hasNext(); ) {
                String stanzaIdFromQueue = iterator.next();
                if (stanzaIdFromQueue.equals(stanzaId)) {
                    return true;
                }
            }

            // Evicting before adding is needed because add on a full ArrayBlockingQueue throws
            // IllegalStateException. That exception would land in the catch, and the id would not
            // be stored.
            if (recentStanzaIds.size() == 50) {
                recentStanzaIds.poll();
            }

            recentStanzaIds.add(stanzaId);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, tag, "duplicate", "id=" + stanzaId);
            JXLog.e(JXLog.Module.message, tag, "duplicate", e.getMessage(), e);
        }

        return false;
    }

    /**
     * clear the list of id's used for detecting duplicate messages
     */
    public final void clearRecentStanzaIds() {
        // After clearing, ids seen earlier pass the duplicate check again.
        if (this.recentStanzaIds != null) {
            this.recentStanzaIds.clear();
        }
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        // Non-message stanzas are logged and dropped. The boolean from handleChatMessage is not
        // used here.
        if (!(packet instanceof Message)) {
            JXLog.w(JXLog.Module.message, tag, "process", "packet is not message");
            return;
        }
        handleChatMessage((Message) packet);
    }

    /**
     * 处理聊天消息
     */
    protected boolean handleChatMessage(Message message) throws SmackException.NotConnectedException {
        // Returns false for non-chat messages, receipts and robot chat-end messages. Returns true
        // for everything else, including filtered messages and those whose parsing or dispatch
        // threw.
        if (Message.Type.chat != message.getType()) {
            JXLog.w(JXLog.Module.message, tag, "process", "message type is not chat");
            return false;
        }

        // The receipt is sent before any filtering, so transfer notices, empty bodies and
        // duplicates are still acknowledged.
        chatManager.sendReceipt(message);

        String body = message.getBody();
        String smackMessageId = message.getStanzaId();
        // A null stanza id becomes "" only for the log line.
        String messageId = smackMessageId == null ? "" : smackMessageId;
        JXLog.d(JXLog.Module.message, tag, "process", "receive message body=" + body + ",messageId=" + messageId);
        // work group name
        WorkGroupNameExtension workGroupNameExtension = message.getExtension("ts", "urn:xmpp:xWorkGroupName");
        // A work group name extension means a transfer. The session id from the sender JID,
        // together with the work group id and display name, goes to afterTransfer, and the message
        // is not parsed or dispatched whatever its body.
        if (null != workGroupNameExtension) {
            String workgroupId = workGroupNameExtension.getWorkGroupName();
            String sessionId = JIDUtil.getSessionId(message.getFrom());
            String workgroupName = workGroupNameExtension.getWorkGroupDisplayName();
            JXEntityFactory.getInstance().getConversationManager().afterTransfer(sessionId, workgroupId, workgroupName);
            return true;
        } else if (TextUtils.isEmpty(body)) {
            JXLog.w(JXLog.Module.message, tag, "process", "message body is empty");
            return true;
        } else if (isDuplicate(message)) {
            JXLog.w(JXLog.Module.message, tag, "process", "message is duplicated");
            return true;
        } else if (JXMessageUtil.isReceiptMessage(message)) {
            JXLog.w(JXLog.Module.message, tag, "process", "receipt message not handle in message listener");
            return false;
        } else if (null != JXMessageUtil.isRobotChatEndMessage(message)) {
            JXLog.w(JXLog.Module.message, tag, "process", "isRobotChatEndMessage not handle in message listener");
            return false;
        }

        try {
            JXMessage msg = MessageJsonUtil.parseFromXmpp(message);

            // A body that parses to nothing counts as handled and is not dispatched.
            if (null == msg) {
                JXLog.w(JXLog.Module.message, tag, "process", "jxmessage is null");
                return true;
            }

            dispatchMessage(message, msg);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, tag, "process", "save message failed msg=" + message.toString());
            JXLog.e(JXLog.Module.message, tag, "process", e.getMessage(), e);
        }

        return true;
    }

    /**
     * A delay extension (XEP-0203) means the server stored the message and delivered it later.
     * Callers treat such messages as offline.
     */
    protected static boolean isDelayed(Message message) {
        DelayInformation delayInformation = message.getExtension("delay", "urn:xmpp:delay");
        return delayInformation != null;
    }

    protected final void dispatchMessage(Message message, JXMessage msg) throws Exception {
        // This reclassification happens before the offline check, so offline leave-welcome
        // messages also go through the database existence test.
        if (JXMessageUtil.isLeaveWelMessage(message, msg)) {
            msg.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
        }

        boolean isSave = true;
        boolean offlineMessage = isDelayed(message);
        // Only offline customer service messages are checked against stored messages, by JXMessage
        // id. Other messages rely on the stanza id queue alone.
        if (offlineMessage && JXMessage.ChatType.CUSTOMER_SERVICE == msg.getChatType()) {
            // 离线客服消息根据消息id去重
            String messageId = msg.getMessageId();
            MessageDao messageDao = JXEntityFactory.getInstance().getMessageDao();
            if (messageDao.exists(messageId)) {
                JXLog.w(JXLog.Module.message, tag, "save", "message(" + messageId + ") has exist");
                return;
            }
        }
        // The date is replaced with the local receive time, so the delay timestamp is not used
        // here.
        msg.setDate(System.currentTimeMillis());

        if (JXMessageUtil.isRobotMessage(message)) {
            msg.setAttributes(JXMessageAttribute.ROBOT.value(), true);
        }

        // 消息派发
        switch (msg.getType()) {
            // Image and rich text messages are marked DOWNLOADING and attached. A
            // MessageFileReceiver then runs on the pool alongside the receipt and event that
            // follow. The result of attachMessage decides whether an event is sent.
            case IMAGE:
            case RICHTEXT:
                MessageManager.getInstance().fillLocalUrls(msg);
                msg.setStatus(JXMessage.Status.DOWNLOADING);
                isSave = chatManager.attachMessage(msg, message);
                MessageFileReceiver imageAudioFileReceiver = new MessageFileReceiver(chatManager, msg, message, offlineMessage);
                executor.execute(imageAudioFileReceiver);
                if (JXMessage.DELIVERY_REQUIRED == msg.getDeliveryRequired()) {
                    chatManager.sendDeliveryReceipt(msg);
                }
                if (isSave) {
                    // 消息通知
                    if (offlineMessage) {
                        JXEventNotifierManager.getInstance().sendOfflineMessageEvent(msg);
                    } else {
                        JXEventNotifierManager.getInstance().sendNewMessageEvent(msg);
                    }
                }
                break;
            // Files are attached without a status change or a MessageFileReceiver.
            case FILE:
                MessageManager.getInstance().fillLocalUrls(msg);
                isSave = chatManager.attachMessage(msg, message);
                if (JXMessage.DELIVERY_REQUIRED == msg.getDeliveryRequired()) {
                    chatManager.sendDeliveryReceipt(msg);
                }
                if (isSave) {
                    // 消息通知
                    if (offlineMessage) {
                        JXEventNotifierManager.getInstance().sendOfflineMessageEvent(msg);
                    } else {
                        JXEventNotifierManager.getInstance().sendNewMessageEvent(msg);
                    }
                }
                break;
            // Voice, video and vcard messages only get local urls and a MessageFileReceiver on the
            // pool. No attach, delivery receipt or event happens in this method.
            case VOICE:
            case VIDEO:
            case VCARD:
                MessageManager.getInstance().fillLocalUrls(msg);
                MessageFileReceiver audioVideoFileReceiver = new MessageFileReceiver(chatManager, msg, message, offlineMessage);
                executor.execute(audioVideoFileReceiver);
                break;
            default:
                // Evaluation notices go through notifyEvaluatedMessage instead of attachMessage
                // and get no delivery receipt. Its boolean result decides whether the event is
                // sent.
                if (JXMessageUtil.isEvaluatedNotifyMessage(msg)) {
                    isSave = JXMessageUtil.notifyEvaluatedMessage(msg);
                } else {
                    isSave = chatManager.attachMessage(msg, message);
                    if (JXMessage.DELIVERY_REQUIRED == msg.getDeliveryRequired()) {
                        chatManager.sendDeliveryReceipt(msg);
                    }
                }
                if (isSave) {
                    // 消息通知
                    if (offlineMessage) {
                        JXEventNotifierManager.getInstance().sendOfflineMessageEvent(msg);
                    } else {
                        JXEventNotifierManager.getInstance().sendNewMessageEvent(msg);
                    }
                }
        }
    }
}
