package com.quavenia.jivesoftware.smackx.muc;

import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.packet.Message;

/**
 * Receives requests to join a room ("apply") and their refusals ("unapply"), sent user to user as a
 * muc#user apply element. chat is the room named by the apply's "to", from the sender's JID.
 */
public interface ApplyListenter {

    void applyReceived(XMPPConnection connection, MultiUserChat chat, String from, String action, String reason, Message message);
}
