/*
 * Describes one chat room as a mutable value: ids, subject, description, size limits, owner,
 * status, member usernames and creation time. It also carries the table and column names used to
 * store it. getCachedSize lets a size-aware cache charge each room by its string and array fields
 * plus a fixed amount for the two counts.
 */
package com.quavenia.im.chat.common.entity;

import com.quavenia.im.util.cache.CacheSizeUtil;
import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.Cacheable;

public class JXChatroom implements Cacheable {

	public static final String TABLE_NAME = "chatroom";
	
	/**
	 * Column names for the chatroom table, one for each field of the entity.
	 */
	public static class Columns{
		public static final String ID = "_id";
		
		public static final String JID= "jid";
		
		public static final String CHATROOM_ID = "chatroom_id";
		
		public static final String SUBJECT = "subject";

		public static final String DESCRIPTION = "description";
		
		public static final String MAX_SIZE = "max_size";
		
		public static final String MEMBER_SIZE = "member_size";

		public static final String DATE = "date";
		
		public static final String OWNER = "owner";

		public static final String STATUS = "status";
		
		public static final String MEMBERS = "members";
	}
	
	private String id;

	/**
	 * 群ID
	 */
	private String chatroomId;

	/**
	 * muc jid
	 */
	private String jid;
	
	/**
	 * 群主题
	 */
	private String subject;

	/**
	 * 群描述
	 */
	private String description;

	/**
	 * 最大人数
	 */
	private int maxSize;

	/**
	 * 群人数
	 */
	private int memberSize;

	/**
	 * 创建时间
	 */
	private long date;

	/**
	 * 群主
	 */
	private String owner;
	
	/**
	 * 状态
	 */
	private String status;
	
	/**
	 * 群成员
	 */
	private String[] members;

	
	/**
	 * Leaves every field null or zero; the setters fill it in afterwards.
	 */
	public JXChatroom() {
	}

	/**
	 * The parameter order differs from the field order: jid comes after description, and the two
	 * counts come after owner. Positional calls must follow this list. The members array reference
	 * is stored as passed, so later writes by the caller to that array show up here.
	 */
	public JXChatroom(String id, String chatroomId, String subject, String description, String jid,
                      String status, String owner, int maxSize, int memberSize, String[] members, long date) {
		super();
		this.id = id;
		this.chatroomId = chatroomId;
		this.subject = subject;
		this.description = description;
		this.jid = jid;
		this.status = status;
		this.owner = owner;
		this.maxSize = maxSize;
		this.memberSize = memberSize;
		this.members = members;
		this.date = date;
	}
	
	/**
	 * Sums CacheSizeUtil.sizeOf over the six strings, the owner and the members array, then adds 8
	 * apiece for the two ints regardless of their values. A CachedSizeException from sizeOf
	 * propagates to the caller.
	 */
	@Override
	public int getCachedSize() throws CachedSizeException {
		int size = 0;
		size += CacheSizeUtil.sizeOf(id);
		size += CacheSizeUtil.sizeOf(chatroomId);
		size += CacheSizeUtil.sizeOf(subject);
		size += CacheSizeUtil.sizeOf(description);
		size += CacheSizeUtil.sizeOf(jid);
		size += CacheSizeUtil.sizeOf(status);
		// fixed sizes for maxSize and memberSize
		size += 8;
		size += 8;
		size += CacheSizeUtil.sizeOf(owner);
		size += CacheSizeUtil.sizeOf(members);
		return size;
	}


	public String getChatroomId() {
		return chatroomId;
	}

	public long getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getJid() {
		return jid;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getMemberSize() {
		return memberSize;
	}

	public String getOwner() {
		return owner;
	}

	public String getStatus() {
		return status;
	}

	public String getSubject() {
		return subject;
	}

	public void setChatroomId(String chatroomId) {
		this.chatroomId = chatroomId;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void setMemberSize(int memberSize) {
		this.memberSize = memberSize;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

}
