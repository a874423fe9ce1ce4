/*
 * Turns a JXMessage into an XMPP stanza for MessageSender, with the message serialized to JSON by
 * MessageJsonUtil as the body and the message id as the stanza id. One-to-one messages go through
 * a Chat, created on demand, while group, chatroom and customer service messages go through a
 * MultiUserChat. For customer service, the room is found from the skill conversation's session id.
 * Failures are logged, not thrown.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.ChatroomExtension;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.chat.Chat;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

public class JXChatImpl extends MessageSender{
	
	/**
	 * Look up the customer service room chat for the message's skills id
	 */
	@Override
	final MultiUserChat getMultiUserChat(JXMessage message) {
		String jid;
		// For a sent message the recipient is the skills id; for a received one it comes from the
		// SKILLS_ID attribute.
		if (message.isSend()) {
			jid = message.getTo();
		} else {
			jid = (String) message.getAttributes().get(JXMessageAttribute.SKILLS_ID.value());
		}

		String sessionId = JXEntityFactory.getInstance().getConversationManager()
				.getSkillConversation(jid).getSessionId();
		JXLog.d(JXLog.Module.message, "chat",
				"getcschat",
				"send message to customer service skillsId(" + jid
						+ ") " + message.toString());
		return McsUserManager.getInstance().getRoomChat(sessionId);
	}

	/**
	 * Send xmpp packet
	 */
	@Override
	final void sendChatMessage(Chat chat, JXMessage message) {
		try {
			// The robot flag is read and then removed from the attributes before serializing, so
			// the JSON body does not carry it.
			boolean isRobot = message.getBooleanAttribute(JXMessageAttribute.ROBOT.value(),false);
			message.getAttributes().remove(JXMessageAttribute.ROBOT.value());
			String receiver = message.getTo();
			String body = MessageJsonUtil.getJson(message, true);
			Message msg = new Message();
			msg.setStanzaId(message.getMessageId());
			msg.setBody(body);
			msg.setTo(JIDUtil.getJidFromUsername(receiver));
			msg.setType(Message.Type.chat);
			if(isRobot){
				msg.addExtension(new RobotExtension());
			}
			// With no chat supplied, a robot message opens a chat with the robot username, and any
			// other message opens one with the recipient's JID.
			if (chat == null) {
				String jid = null;
				if(isRobot){
					jid = MessageManager.getInstance().getRobotUsername();
				}else{
					jid = JIDUtil.getJidFromUsername(receiver);
				}
				chat = MessageManager.getInstance().createChat(jid);
			}
			chat.sendMessage(msg);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "chat",
					"sendchatxmpp", "message=" + message);
			JXLog.e(JXLog.Module.message, "chat",
					"sendchatxmpp", e.getMessage(), e);
		}

	}

	/**
	 * Send group xmpp packet
	 */
	@Override
	final void sendGroupMessage(MultiUserChat muc, JXMessage message) {
		try {
			String packetBody = MessageJsonUtil.getJson(message, true);
			Message msg = new Message();
			msg.setStanzaId(message.getMessageId());
			msg.setBody(packetBody);
			JXMessage.ChatType chatType = message.getChatType();
			// GROUP_CHAT and CUSTOMER_SERVICE send the same plain groupchat stanza, CHATROOM adds
			// a ChatroomExtension, and any other chat type sends nothing.
			switch (chatType) {
			case GROUP_CHAT:
			case CUSTOMER_SERVICE:
				msg.setType(Message.Type.groupchat);
				msg.setTo(muc.getRoom());
				muc.sendMessage(msg);
				break;
			case CHATROOM:
				msg.setType(Message.Type.groupchat);
				msg.setTo(muc.getRoom());
				msg.addExtension(
						new ChatroomExtension());
				muc.sendMessage(msg);
				
				break;
			default:
				break;
			}

		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "chat",
					"sendmucxmpp", "message=" + message);
			JXLog.e(JXLog.Module.message, "chat",
					"sendmucxmpp", e.getMessage(), e);
		}
	}
}
