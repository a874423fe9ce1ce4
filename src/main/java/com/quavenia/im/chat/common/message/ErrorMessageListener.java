/*
 * Listens for incoming stanzas and hands error-type messages to the callback given at
 * construction, passing the stanza id and the error element. Other stanzas are ignored, and a
 * warning is logged only for those that are not messages.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.manager.MessageManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.packet.XMPPError;

public final class ErrorMessageListener implements StanzaListener {

    protected MessageManager chatManager;

    protected MessageManager.MessageCallback errorCallback;

    private final String logTag = "msgerrorlst";

    public ErrorMessageListener(MessageManager chatManager, MessageManager.MessageCallback errorCallback) {
        this.chatManager = chatManager;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void processPacket(Stanza packet) throws SmackException.NotConnectedException {

        if (!(packet instanceof Message)){
            JXLog.w(JXLog.Module.message, logTag, "process", "packet is not message");
            return;
        }

        Message packetErr = (Message) packet;
        // Messages of any type other than error pass without a log line.
        if (Message.Type.error == packetErr.getType()) {
            String msgId = packetErr.getStanzaId();
            XMPPError err = packetErr.getError();
            // The error XML is logged before the callback runs, so the raw reply is recorded even
            // if the callback throws.
            JXLog.w(JXLog.Module.message, logTag, "process", "message error messageId=" + msgId + "\r\n" + err.toXML());
            errorCallback.onError(msgId, err);
        }
    }


}
