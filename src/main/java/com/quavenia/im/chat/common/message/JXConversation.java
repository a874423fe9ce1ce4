package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.manager.ConversationCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 会话。Mirrors one row of the conversation table and holds its messages in memory. Sorts pinned
 * conversations first (latest pin first), then the others by date, newest first.
 */
public class JXConversation implements Comparable<JXConversation> {

	/**
	 * Customer service session state, stored as value() in session_status.
	 */
	public enum SessionStatus {
		Waiting(1), Actived(2), Deactived(3), Agent_Offline(4), ROBOT_Service(5);

		private int value;

		private SessionStatus(int value) {
			this.value = value;
		}

		/**
		 * This is the inverse of value(). An unknown code gives null.
		 */
		public static SessionStatus valueOf(int value) {
			for (SessionStatus status : values()) {
				if (status.value == value) {
					return status;
				}
			}
			return null;
		}

		public final int value() {
			return value;
		}
	}

	private long id;
	private String username;
	private JXMessage.ChatType chatType;
	private final List<JXMessage> messages;
	private int unreadCount;
	private long date;
	private String body;
	private int barCycle = JXMessage.NO_BURN_AFTER_READ;
	private JXMessage.Type messageType;
	private int top;
	private long topTime;
	private String subject;
	private String sessionId;
	private SessionStatus sessionStatus = SessionStatus.Deactived;
	private String skillsId;
	private boolean evaluated;
	// visitor details of a customer service session
	private String nickname;
	private String ip;
	private String ipLocator;
	private String channel;
	private String sequence;

	/**
	 * A conversation with no row yet (id -1) and no messages.
	 */
	public JXConversation(String username, JXMessage.ChatType chatType) {
		this(-1, username, new ArrayList<JXMessage>(), chatType, 0);
	}

	public JXConversation(long id, String username, List<JXMessage> messages, JXMessage.ChatType chatType, int unreadCount) {
		this.id = id;
		this.username = username;
		this.messages = new CopyOnWriteArrayList<JXMessage>(messages);
		this.chatType = chatType;
		this.unreadCount = unreadCount;
	}

	/**
	 * Memory only; the caller stores the message. A received unread message counts as unread.
	 */
	public void addMessage(JXMessage message) {
		messages.add(message);
		if (message.isReceive() && !message.isRead()) {
			unreadCount++;
		}
	}

	/**
	 * 删除消息：from this conversation, the message cache, the database and its files.
	 */
	public void removeMessage(String messageId) {
		ConversationCache.removeMessage(messageId);
		MessageDao.deleteMessage(messageId);
		for (JXMessage message : messages) {
			if (message.getMessageId().equals(messageId)) {
				messages.remove(message);
				message.deleteAttachment();
			}
		}
	}

	/**
	 * 清空会话中的所有消息, their rows and files; the conversation itself stays.
	 */
	public void removeAllMessages() {
		for (JXMessage message : messages) {
			ConversationCache.removeMessage(message.getMessageId());
			message.deleteAttachment();
		}
		messages.clear();
		unreadCount = 0;
		MessageDao.deleteMessages(this);
	}

	/**
	 * Drops the evaluation requests that were not answered.
	 */
	public void removeUnevaluatedMessage() {
		for (JXMessage message : messages) {
			if (message.isEvaluation() && !message.hasEvaluated()) {
				removeMessage(message.getMessageId());
			}
		}
	}

	/**
	 * 全部置为已读：received messages in memory send their display receipts; stored ones are marked
	 * in the database.
	 */
	public void markAllRead() {
		for (JXMessage message : messages) {
			if (message.isReceive() && !message.isRead()) {
				message.setAsRead();
			}
		}
		unreadCount = 0;
		MessageDao.markAllRead(id);
	}

	/**
	 * 置顶
	 */
	public void top() {
		top = 1;
		topTime = System.currentTimeMillis();
		MessageDao.updateTop(id, top, topTime);
	}

	/**
	 * 取消置顶
	 */
	public void cancelTop() {
		top = 0;
		topTime = 0;
		MessageDao.updateTop(id, top, topTime);
	}

	public boolean isTop() {
		return top == 1;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setTopTime(long topTime) {
		this.topTime = topTime;
	}

	@Override
	public int compareTo(JXConversation another) {
		if (isTop() != another.isTop()) {
			return isTop() ? -1 : 1;
		}
		if (isTop()) {
			return Long.compare(another.topTime, topTime);
		}
		return Long.compare(another.date, date);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The cache key of an agent's customer service conversation, after the skills id.
	 */
	public String getKey() {
		return username;
	}

	public JXMessage.ChatType getChatType() {
		return chatType;
	}

	/**
	 * The live list, oldest first.
	 */
	public List<JXMessage> getMessageList() {
		return messages;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * Preview text of the last message; empty for other types and burn-after-reading.
	 */
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getBarCycle() {
		return barCycle;
	}

	public void setBarCycle(int barCycle) {
		this.barCycle = barCycle;
	}

	public JXMessage.Type getMessageType() {
		return messageType;
	}

	public void setMessageType(JXMessage.Type messageType) {
		this.messageType = messageType;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public SessionStatus getSessionStatus() {
		return sessionStatus;
	}

	public void setSessionStatus(SessionStatus sessionStatus) {
		this.sessionStatus = sessionStatus;
	}

	public String getSkillsId() {
		return skillsId;
	}

	public void setSkillsId(String skillsId) {
		this.skillsId = skillsId;
	}

	public boolean hasEvaluated() {
		return evaluated;
	}

	public void setEvaluated(boolean evaluated) {
		this.evaluated = evaluated;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setIpLocator(String ipLocator) {
		this.ipLocator = ipLocator;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
}
