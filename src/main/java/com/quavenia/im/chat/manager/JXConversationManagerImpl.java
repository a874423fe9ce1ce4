/*
 * Keeps a single customer-service conversation under the fixed username "customer" and saves
 * incoming messages through the DAOs from JXEntityFactory. getSkillConversation returns the cached
 * conversation or lazily creates a temporary one. onConversationAdded checks a customer-service
 * conversation, saves it and adds it to the cache. load rebuilds conversationCache and
 * conversations from the database. processMessage stores each new message and updates its
 * conversation's id, date, type and preview body. The caches and lock come from ConversationCache.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import com.quavenia.jivesoftware.smack.packet.Message;

import java.util.List;

/**
 *
 * This manager mainly used to do add、save、get with cache for
 * customer service message.
 *
 */
public class JXConversationManagerImpl extends ConversationCache {
	
    /**
     * get skill conversation, add one if this skill conversation isn't in current cache.
     *
     * @param skillsId  skillsId
     *
     * @return JXConversation
     */
    @Override
    final JXConversation getSkillConversation(String skillsId){
        // Every customer-service conversation shares the key "customer", so the persisted cache is
        // checked first and the temporary cache only when nothing has been saved yet.
        JXConversation conversation  = conversationCache.get("customer");
        if(conversation == null) {
            // 从临时会话缓存中获取，没有则新建一个临时会话
            synchronized (lock) {
                conversation  = temporaryConversationCache.get("customer");
                // Checked again under the lock so two threads that both miss the first check still
                // create only one temporary conversation. skillsId is applied only at creation, so
                // a later call with another skillsId gets the existing conversation unchanged.
                if(conversation == null)  {
                    conversation = new JXConversation("customer", JXMessage.ChatType.CUSTOMER_SERVICE);
                    if(!TextUtils.isEmpty(skillsId)) {
                        conversation.setSkillsId(skillsId);
                    }
                    temporaryConversationCache.put("customer",conversation);
                }
            }
        }
        return conversation;
    }

	
	/**
	 * load conversation list from database
	 */
	@Override
	public final synchronized void load() {
		JXLog.d(Module.conversation,"conversation", "loadall", "loaded=" + dirty);
		// dirty becomes true only after a load that completes without an exception, so later calls
		// skip reloading. If loading throws, it stays false and the next call tries again.
		if(!dirty){
			try
			{
				int crows = 0;
				int mrows = 0;
				// The chat-room counts are only logged; if counting fails, the error is logged and
				// loading goes on with both counts at zero.
				try
				{
					crows = JXEntityFactory.getInstance().getConversationDao().countConversations(ChatType.CHATROOM);
					mrows = JXEntityFactory.getInstance().getMessageDao().countMessages(ChatType.CHATROOM);
				}
				catch(Exception e)
				{
					JXLog.e(Module.conversation, "conversation","beforeload", e.getMessage(), e);
				}
				JXLog.d(Module.conversation,"conversation", "beforeload", "crows=" + crows + ",mrows=" + mrows);
				// clear the cache
				conversationCache.clear();
				conversations.clear();
				
				List<JXConversation> storedConversations = null;
				synchronized(conversationCache){
					storedConversations = JXEntityFactory.getInstance().getConversationDao().getAllConversations();
					for(final JXConversation conversation : storedConversations){
						conversationCache.put(conversation.getUsername(), conversation);						
						conversations.add(conversation);
						// Each stored message is also cached in MessageManager, the same manager
						// whose hasMessage check processMessage uses.
						List<JXMessage> messages = conversation.getMessageList();
						for (JXMessage message : messages) {
							MessageManager.getInstance().cacheMessage(message);
						}
					}
				}
				
				dirty = true;
			}catch(Exception e){
				JXLog.e(Module.conversation,"conversation", "loadall", e.getMessage(), e);
			}
		}	
	}	
	

    /**
     * 新增客服会话
     * @param conversation 会话
     */
	@Override
	final void onConversationAdded(JXConversation conversation) {
        if(conversation != null) {
            // Only customer-service conversations are saved; others are logged and ignored. A null
            // sessionId is accepted only while the session status is ROBOT_Service.
            if (JXMessage.ChatType.CUSTOMER_SERVICE != conversation.getChatType()) {
                JXLog.w(Module.conversation, "conversation", "savecvs", "save failed chat type invalid");
                return;
            }
            if(conversation.getSessionId() == null && conversation.getSessionStatus() != JXConversation.SessionStatus.ROBOT_Service) {
                JXLog.w(Module.conversation, "conversation","savecvs", "save failed sessionId is empty");
                return;
            }
            // The username is forced to "customer" so the DAO id lookup and the cache key match
            // getSkillConversation; the setters below null out per-visitor details before
            // saveConversation.
            conversation.setUsername("customer");
            final long cvid = JXEntityFactory.getInstance().getConversationDao().getConversationId(conversation.getUsername(), conversation.getChatType());
            conversation.setId(cvid);
            conversation.setNickname(null);
            conversation.setIp(null);
            conversation.setIpLocator(null);
            conversation.setChannel(null);
            conversation.setSequence(null);
            JXEntityFactory.getInstance().getConversationDao().saveConversation(conversation);
            addToCache(conversation.getUsername(), conversation);
        }
	}

	@Override
	final boolean processMessage(JXMessage m, Message smackMsg) {
		try
		{
            // A message whose id MessageManager already has is logged and skipped, yet the method
            // still returns true. It returns false only when addMessage finds no conversation or
            // an exception is thrown.
            String msgId = m.getMessageId();
            boolean isAlreadyExist = MessageManager.getInstance().hasMessage(msgId);
			if(!isAlreadyExist){
				
                JXConversation cv = addMessage(m);
				if(cv != null){
					String sender = cv.getUsername();
					
					
					// The id is resolved by chat type. Single chats use the sender, group chats
					// and chat rooms use the sender plus the subject, and customer service uses
					// "customer" with the session id and status. Any other type keeps -1.
					long cid = -1;
                    switch (m.getChatType()) {
                        case SINGLE_CHAT: {
                            cid = JXEntityFactory.getInstance().getConversationDao().getConversationId(sender, m.getChatType());
                        }
                        break;
                        case GROUP_CHAT:
                        case CHATROOM: {
                            String mucSubject = cv.getSubject();
                            cid = JXEntityFactory.getInstance().getConversationDao().getMucConversationId(m.getChatType(), sender, mucSubject);
                        }
                        break;
                        case CUSTOMER_SERVICE:
                            cid = JXEntityFactory.getInstance().getConversationDao().getCustomerServiceConversationId("customer", cv.getSessionId(), cv.getSessionStatus());
                        default:
                        break;
                    }
					
					
					// The resolved id is set on both objects before insertMessage, whose returned
					// row id becomes the message id.
					cv.setId(cid );
					m.setConversationId(cid );
					m.setId(JXEntityFactory.getInstance().getMessageDao().insertMessage(m));
					cv.setBarCycle(m.getBarCycle());
					cv.setDate(m.getDate());
					cv.setMessageType(m.getType());
					
					// Only text and notification messages with barCycle -1 get a preview. For
					// example, a TEXT message with barCycle -1 shows its extracted text, while the
					// same message with any other barCycle, or an image message, gets an empty
					// body.
					if(-1 == m.getBarCycle() && (JXMessage.Type.TEXT == m.getType() || JXMessage.Type.NOTIFICATION == m.getType())){
						cv.setBody(MessageJsonUtil.getText(MessageJsonUtil.getJson(m, false)));
					}else{
						cv.setBody("");
					}
					
				}else{
					JXLog.e(Module.conversation,"conversation", "savemsg", "conversation not found.");
					return false;
				}

			}else{
				JXLog.w(Module.conversation,"conversation", "savemsg", "message has exist:" + msgId);
			}
			
		}
		catch(Exception e)
		{
			JXLog.e(Module.conversation,"conversation", "savemsg", "jxmessage=" + m + ",message=" + smackMsg);
			JXLog.e(Module.conversation,"conversation", "savemsg", e.getMessage(), e);
			
			return false;
		}
		
		return true;
	}

}
