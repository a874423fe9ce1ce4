/*
 * Defines how a message is sent: one-to-one over a Chat, to a group over a MultiUserChat, and how
 * the group chat for a message is found; subclasses supply all three.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.jivesoftware.smack.chat.Chat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

public abstract class MessageSender {
	
    protected final String chatTag = "chat";
	
	abstract void sendChatMessage(Chat chat, JXMessage message);
	
	abstract void sendGroupMessage(final MultiUserChat groupChat, final JXMessage message);
	
	abstract MultiUserChat getMultiUserChat(JXMessage message);

}
