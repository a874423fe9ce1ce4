/*
 * Keeps conversations in memory in two maps keyed by user name or group id: one for listed
 * conversations, mirrored in a sortable list, and one for temporary conversations that were
 * created by a lookup but are not yet listed. Lookups check the listed map first, then the
 * temporary map under a lock, and create a temporary entry on a miss. addMessage promotes a
 * conversation into the listed map and list when a new message lands in it. Messages themselves
 * are stored through MessageManager, which addMessage also uses to drop duplicates by id.
 * Subclasses supply loading, packet handling, customer-service lookup and the reaction to an added
 * conversation; removal deletes both database rows and in-memory copies.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.factory.ClientTypeDetector;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.util.cache.Cache;
import com.quavenia.im.util.cache.CacheFactory;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.packet.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ConversationCache {
	protected final String tag = "conversation";
	/**
	 * Conversations that have received a message or were added through addToCache; the
	 * conversations list holds the same objects for ordered display.
	 */
	protected Cache<String, JXConversation> conversationCache;
	/**
	 * Conversations created by lookups; they stay here even after promotion, since lookups check
	 * conversationCache first.
	 */
	protected Cache<String, JXConversation> temporaryConversationCache;
	protected List<JXConversation> conversations = null;
	protected boolean dirty = false;
	/**
	 * Guards creation of temporary conversations, so two threads looking up the same key get one
	 * object; adding to the listed map locks conversationCache instead.
	 */
	protected final Object lock = new Object();

	protected ConversationCache() {
		this.conversationCache = CacheFactory.createCache("Conversation");
		conversationCache.setMaxLifetime(-1L);
		this.temporaryConversationCache = CacheFactory.createCache("TemporaryConversation");
		temporaryConversationCache.setMaxLifetime(-1L);
		// The synchronized wrapper makes single add and remove calls atomic; iteration still needs
		// a block on the list, as deleteConversation does.
		this.conversations = Collections.synchronizedList(new ArrayList<JXConversation>());
	}

	public abstract void load();

	/**
	 * Adds only when the key is new, so a repeated load does not put the same conversation into
	 * the list twice.
	 */
	protected final void addToCache(String username, JXConversation conversation) {
		synchronized (conversationCache) {
			if (!conversationCache.containsKey(username)) {
				JXLog.d(JXLog.Module.conversation, tag, "addtocache", "add conversation to list, key=" + username + ",conversation=" + conversation);
				conversationCache.put(username, conversation);
				conversations.add(conversation);
			}
		}
	}

	/**
	 * Clears memory only; database rows are untouched, unlike removeAllConversations.
	 */
	final void reset() {
		if (conversationCache != null) {
			conversationCache.clear();
		}
		if (temporaryConversationCache != null) {
			temporaryConversationCache.clear();
		}
		if (conversations != null) {
			conversations.clear();
		}
		this.dirty = false;
	}

	/**
	 * Locks this instance, not lock, so it is serialised only against other calls of this method.
	 */
	public final synchronized void afterTransfer(String sessionId, String skillsId, String subject) {
		JXLog.d(JXLog.Module.conversation, tag, "afterTransfered", "sessionId=" + sessionId + ",skillsId=" + skillsId);
		JXConversation conversation = getSkillConversation(skillsId);
		conversation.setSkillsId(skillsId);
		conversation.setSessionId(sessionId);
		if(!TextUtils.isEmpty(subject)) {
			conversation.setSubject(subject);
		}
		this.onConversationAdded(conversation);
	}

	final JXConversation addMessage(JXMessage message) {
		if (message == null) {
			JXLog.e(JXLog.Module.conversation, tag, "addmsg", "message is null");
			return null;
		}
		String messageId = message.getMessageId();
		String username = null;
		JXConversation conversation = null;
		// 查找会话：每种消息都是以to/from 作为用户名的，只有客服消息有相关的用户名
		switch (message.getChatType()) {
		// Chat rooms and groups are keyed by the group id in the to field.
		case CHATROOM:
		case GROUP_CHAT:
			conversation = this.getMucConversation(message.getTo(), message.getChatType());
			break;
		// In one-to-one chat the other party is from on received messages and to on sent ones.
		case SINGLE_CHAT:
			username = message.isReceive() ? message.getFrom() : message.getTo();
			conversation = this.getOrCreateConversation(username);
			break;
		// Sent customer-service messages are keyed by to and received ones by the SKILLS_ID
		// attribute; for example, a reply carrying skills id "s1" lands in the conversation for
		// "s1".
		case CUSTOMER_SERVICE:
			if (message.isSend()) {
				username = message.getTo();
			} else {
				username = (String) message.getAttributes().get(JXMessageAttribute.SKILLS_ID.value());
				JXLog.d(JXLog.Module.conversation, tag, "addmsg", "receive customer service message attr of skillsId=" + username);
			}
			conversation = getSkillConversation(username);
			break;
		default:
		}

		// An unknown chat type or a failed group or chatroom lookup leaves this null, and nothing
		// is stored.
		if (conversation == null) {
			return conversation;
		}

		// A message id already known to MessageManager is neither stored nor appended again, but
		// its conversation is still returned.
		if (MessageManager.getInstance().hasMessage(messageId)) {
			return conversation;
		}

		// 保存消息到内存并添加到会话中
		MessageManager.getInstance().cacheMessage(message);
		conversation.addMessage(message);

		// 如果当前会话不存在，则将其保存到内存缓存中
		synchronized (conversationCache) {
			// Promotes a temporary conversation into the listed map and list on its first new
			// message; checking inside the lock stops a second concurrent add.
			if (!conversationCache.containsKey(conversation.getUsername())) {
				conversationCache.put(conversation.getUsername(), conversation);
				// 保存到内存缓存中
				conversations.add(conversation);
			}
		}

		return conversation;
	}

	abstract boolean processMessage(JXMessage message, Message packet);

	abstract void onConversationAdded(JXConversation conversation);

	abstract JXConversation getSkillConversation(String skillsId);

	/**
	 * Updates both the in-memory subject and the stored one; errors are logged, not thrown.
	 */
	final void updateSubject(JXMessage.ChatType chatType, String id, String subject) {
		try {
			JXConversation conversation = this.getMucConversation(id, chatType);
			if (conversation != null) {
				conversation.setSubject(subject);
				JXEntityFactory.getInstance().getConversationDao().updateSubject(conversation.getId(), subject);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, tag, "uptsubject", "id=" + id + ",subject=" + subject + ",chatType=" + chatType);
			JXLog.e(JXLog.Module.conversation, tag, "uptsubject", e.getMessage(), e);
		}
	}

	/**
	 * @param id 群组ID
	 */
	final JXConversation getMucConversation(String id, JXMessage.ChatType chatType) {
		// Returns null when the group or chatroom is missing from its DAO or when a lookup throws;
		// for other chat types the subject stays null.
		JXConversation conversation = null;
		try {
			conversation = conversationCache.get(id);
			if (conversation == null) {
				synchronized (lock) {
					String subject = null;
					// The do-while(false) only gives break a target, so the method exits early
					// once a temporary entry is found.
					do {
						// 查找临时会话
						conversation = temporaryConversationCache.get(id);
						if (conversation != null) {
							break;
						}
						// 获取subject
						switch (chatType) {
						case GROUP_CHAT:
							// 获取群主题
							JXGroupChat groupChat = JXEntityFactory.getInstance().getGroupChatDao().findById(id);
							if (groupChat == null) {
								JXLog.e(JXLog.Module.conversation, tag, "getmuc", "not found group chat by id:" + id);
								return null;
							}
							subject = groupChat.getSubject();
							break;
						case CHATROOM:
							// 获取群主题
							JXChatroom chatroom = JXEntityFactory.getInstance().getChatroomDao().getChatroom(id);
							if (chatroom == null) {
								JXLog.e(JXLog.Module.conversation, tag, "getmuc", "not found chatroom by id:" + id);
								return null;
							}
							subject = chatroom.getSubject();
							break;
						default:
						}
						// 创建临时会话
						conversation = new JXConversation(id, chatType);
						conversation.setSubject(subject);
						temporaryConversationCache.put(id, conversation);
					} while (false);
				}
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, tag, "getmuc", "id=" + id + ",type=" + chatType);
			JXLog.e(JXLog.Module.conversation, tag, "getmuc", e.getMessage(), e);
		}
		return conversation;
	}

	public final JXConversation getConversation(long conversationId) {
		JXConversation conversation = null;
		// Linear scan by numeric id over listed conversations only, so temporary ones are not
		// found here.
		Collection<JXConversation> conversationItems = conversationCache.values();
		for (JXConversation conv : conversationItems) {
			if (conversationId == conv.getId()) {
				conversation = conv;
				break;
			}
		}
		return conversation;
	}

	public final int removeConversation(long conversationId) {
		return deleteConversation(conversationId);
	}

	/**
	 * Finds the conversation by id, listed map first and then temporary, deletes its stored
	 * messages and row, then drops its messages from MessageManager and removes it from both maps
	 * and the list. Returns 1 whenever no exception occurs, even if no in-memory conversation
	 * matched, and 0 otherwise.
	 */
	private int deleteConversation(long conversationId) {
		JXConversation conversation = null;
		try {
			// 查找会话
			synchronized (conversationCache) {
				Collection<JXConversation> conversationItems = conversationCache.values();
				for (JXConversation conv : conversationItems) {
					if (conversationId == conv.getId()) {
						conversation = conv;
						break;
					}
				}
			}
			if (conversation == null) {
				// 查找临时会话
				synchronized (temporaryConversationCache) {
					Collection<JXConversation> conversationItems = temporaryConversationCache.values();
					for (JXConversation conv : conversationItems) {
						if (conversationId == conv.getId()) {
							conversation = conv;
							break;
						}
					}
				}
			}
			// 删除会话(从数据库中）
			JXLog.d(JXLog.Module.conversation, tag, "remove", "remove conversation=" + conversation);
			JXEntityFactory.getInstance().getMessageDao().deleteMessages(conversation);
			JXEntityFactory.getInstance().getConversationDao().deleteConversation(conversationId);
			if (conversation != null) {
				// 删除会话下的所有消息记录
				for (JXMessage message : conversation.getMessageList()) {
					MessageManager.getInstance().removeMessage(message.getMessageId());
				}
				conversation.getMessageList().clear();
				// 删除会话(从内存中)
				if (ClientTypeDetector.isAgent()) {
					if (conversation.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE) {
						// On agent clients, customer-service conversations are keyed as skillsId +
						// '_' + key; for example, skillsId "s1" and key "u2" give "s1_u2". Every
						// other case is keyed by username.
						removeFromCache(conversation.getSkillsId() + '_' + conversation.getKey());
					} else {
						removeFromCache(conversation.getUsername());
					}
				} else {
					removeFromCache(conversation.getUsername());
				}
				synchronized (conversations) {
					Iterator<JXConversation> iterator = conversations.iterator();
					while (iterator.hasNext()) {
						JXConversation conv = iterator.next();
						if (conversationId == conv.getId()) {
							iterator.remove();
							break;
						}
					}
				}
				Collections.sort(conversations);
			}
			return 1;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, tag, "remove", "id=" + conversationId + ",db=true");
			JXLog.e(JXLog.Module.conversation, tag, "remove", e.getMessage(), e);
			return 0;
		}
	}

	private void removeFromCache(String key) {
		if (conversationCache.containsKey(key)) {
			conversationCache.remove(key);
		}
		if (temporaryConversationCache.containsKey(key)) {
			temporaryConversationCache.remove(key);
		}
	}

	/**
	 * Stores a message in MessageManager only when its id is new, without attaching it to any
	 * conversation.
	 */
	public static void saveMessage(JXMessage message) {
		if (message != null) {
			String messageId = message.getMessageId();
			if(!MessageManager.getInstance().hasMessage(messageId)) {
				MessageManager.getInstance().cacheMessage(message);
			}
		}
	}

	public static void removeMessage(String messageId) {
		MessageManager.getInstance().removeMessage(messageId);
	}

	/**
	 * Sorts in place by JXConversation's natural order and returns the shared list field itself.
	 */
	public final List<JXConversation> getConversations() {
		Collections.sort(conversations);
		return conversations;
	}

	public final void sortConversations() {
		Collections.sort(conversations);
	}

	/**
	 * Counts only listed conversations; unread messages in temporary ones are skipped.
	 */
	public final int getTotalUnreadCount() {
		int count = 0;
		synchronized (conversationCache) {
			Collection<JXConversation> conversationItems = conversationCache.values();
			for (JXConversation conversation : conversationItems) {
				count += conversation.getUnreadCount();
			}
		}
		return count;
	}

	/**
	 * Lower-cases the key first, so "Alice" and "alice" share one conversation. A miss creates a
	 * temporary single-chat conversation under the lock, rechecking the temporary map so that
	 * concurrent callers get the same object.
	 */
	final JXConversation getOrCreateConversation(String username) {
		if (username != null) {
			// 转小写
			username = username.toLowerCase();
		}
		JXConversation conversation = conversationCache.get(username);
		if (conversation == null) {
			synchronized (lock) {
				// 查找临时会话
				conversation = temporaryConversationCache.get(username);
				if (conversation == null) {
					// 创建临时会话
					conversation = new JXConversation(username, JXMessage.ChatType.SINGLE_CHAT);
					temporaryConversationCache.put(username, conversation);
				}
			}
		}
		return conversation;
	}


	/**
	 * Returns the list size taken before clearing; for example, 3 listed conversations give 3 even
	 * though temporary ones are also cleared. An exception part-way is logged and the count is
	 * still returned.
	 */
	public final int removeAllConversations() {
		int count = 0;
		try {
			if (conversations != null) {
				count = conversations.size();
			}
			JXEntityFactory.getInstance().getConversationDao().deleteAll();
			MessageManager.getInstance().clearMessages();
			conversationCache.clear();
			temporaryConversationCache.clear();
			if (conversations != null) {
				conversations.clear();
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, tag, "removeall", e.getMessage(), e);
		}
		return count;
	}
}
