/*
 * Handles normal-type messages that JXMessageUtil recognises as receipts. It extracts the
 * referenced message id and a status and reports them to the MessageCallback as received,
 * delivered or displayed. The XEP-0184 receipt extension is tried first, and the jabber:x:event
 * extension only when that yields no id. Other message types, and receipts missing an id or a
 * status, are logged and dropped.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.manager.MessageManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.receipts.DeliveryReceipt;
import com.quavenia.jivesoftware.smackx.xevent.packet.MessageEvent;

public final class ReceiptListener implements StanzaListener {

    private final String tag = "receiptlst";

    private MessageManager.MessageCallback callback;

    public ReceiptListener(MessageManager.MessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        if (!(packet instanceof Message)) {
            JXLog.w(JXLog.Module.message, tag, "process", "packet is not message");
            return;
        }
        Message message = (Message) packet;
        if(Message.Type.normal == message.getType()){
            if (!JXMessageUtil.isReceiptMessage(message)){
                JXLog.w(JXLog.Module.message, tag, "process", "normal message is not receipt");
                return;
            }

            String messageId = null;
            String status = null;
            // A receipt extension always sets status to received, even if its id is null. In that
            // case the event lookup below can supply the id, and status stays received unless the
            // event is delivered or displayed.
            DeliveryReceipt rec = message.getExtension("received", "urn:xmpp:receipts");
            if (rec != null) {
                messageId = rec.getId();
                status = "received";
            }

            if (messageId == null){
                MessageEvent event = message.getExtension("x", "jabber:x:event");
                if (event != null) {
                    messageId = event.getStanzaId();
                    // When an event reports both flags, delivered wins over displayed.
                    if (event.isDelivered()){
                        status = "delivered";
                    } else if (event.isDisplayed()) {
                        status = "displayed";
                    }
                }
            }

            // Reaching the callback requires both an id and a status. An event with neither flag
            // set, and no receipt extension, stops here.
            if(null == messageId || null == status){
                JXLog.w(JXLog.Module.message, tag, "process", "receipt lack of message=" + message.toString());
                return;
            }

            switch (status){
                case "received":
                    callback.onReceived(messageId);
                    break;
                case "delivered":
                    callback.onDelivered(messageId);
                    break;
                case "displayed":
                    callback.onDisplayed(messageId);
                    break;
                default:
                    JXLog.w(JXLog.Module.message, tag, "process", "message receipt not defined status:" + status);
                    break;
            }
        } else {
            JXLog.w(JXLog.Module.message, tag, "process", "message type is not normal");
        }
    }
}
