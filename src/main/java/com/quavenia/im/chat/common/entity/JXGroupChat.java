/*
 * Models one group chat: its ids and jid, subject and description, member limits, join policy,
 * permission flags, owner and creation time. It also records how the current user came to be in
 * the group, plus a remark name and a nickname. The public int constants give 1/0 codes for the
 * public, apply, invite and subject-change options and two direction codes. The object itself
 * keeps those options as booleans and does no conversion between the two forms. Groups compare by
 * jid, and getCachedSize reports an estimated footprint to a size-aware cache.
 */
package com.quavenia.im.chat.common.entity;

import com.quavenia.im.util.cache.CacheSizeUtil;
import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.Cacheable;

public class JXGroupChat implements Cacheable {

	public static final String TABLE_NAME = "group_chat";

	private static final long serialVersionUID = 1L;

	/**
	 * 公开群
	 */
	public static final int GROUP_IS_PUBLIC = 1;
	/**
	 * 私有群
	 */
	public static final int GROUP_IS_PRIVATE = 0;
	/**
	 * 公开群申请加入
	 */
	public static final int PUBLIC_GROUP_NEEDAPPLY = 1;
	/**
	 * 公开群不需要申请
	 */
	public static final int PUBLIC_GROUP_DONTAPPLY = 0;
	/**
	 * 允许所有群成员邀请
	 */
	public static final int GROUP_CAN_INVITE = 1;
	/**
	 * 不允许所有群成员邀请
	 */
	public static final int GROUP_CANNOT_INVITE = 0;
	/**
	 * 允许群成员修改群主题
	 */
	public static final int GROUP_CAN_CHANGE_SUBJECT = 1;
	/**
	 * 不允许群成员修改群主题
	 */
	public static final int GROUP_CANNOT_CHANGE_SUBJECT = 0;

	/**
	 * Direction
	 */
	public static final int GROUP_DIRECTION_JOIN = 1;

	/**
	 * The second value for the direction field beside GROUP_DIRECTION_JOIN. Because direction is a
	 * plain int, any other number is stored unchecked as well.
	 */
	public static final int GROUP_DIRECTION_CRREATE = 2;

	/**
	 * 群的编号
	 */
	private String id;

	/**
	 * Kept apart from id; both are set by the constructors, and neither takes part in equals,
	 * which uses jid.
	 */
	private String groupId;
	/**
	 * 群的名称
	 */
	private String subject;
	/**
	 * 群的描述
	 */
	private String description;
	/**
	 * 群的最大人数
	 */
	private int maxCount;
	/**
	 * 群的当前人数
	 */
	private int currentCount;
	/**
	 * 群的加群策略
	 */
	private int policy;
	/**
	 * 是否公开群
	 */
	private boolean isPublic;
	/**
	 * 群成员邀请
	 */
	private boolean canInvite;
	/**
	 * 允许群成员修改群主题
	 */
	private boolean canChangeSubject;
	/**
	 * 群创建时间
	 */
	private long createDate;
	/**
	 * 群拥有者
	 */
	private String owner;
	/**
	 * 群当前用户是如何加入群
	 */
	private int direction;

	/**
	 * muc jid
	 */
	private String jid;

	/**
	 * remarkName
	 */
	private String remarkName;

	/**
	 * ifNeedApply
	 */
	private boolean ifNeedApply;
	
	/**
	 * Not taken by either constructor and set only through setNickName, yet it is counted in
	 * getCachedSize and printed by toString.
	 */
	private String nickName;

	public JXGroupChat() {
	}

	/**
	 * Full constructor; the arguments map one to one onto the fields in this order, and nickName
	 * is left null.
	 */
	public JXGroupChat(String id, String groupId, String subject, String description, int maxCount,
                       int currentCount, int policy, boolean isPublic, boolean canInvite,
                       boolean canChangeSubject, long createDate, String owner, int direction, String jid,
                       String remarkName, boolean ifNeedApply) {
		super();
		this.id = id;
		this.groupId = groupId;
		this.subject = subject;
		this.description = description;
		this.maxCount = maxCount;
		this.currentCount = currentCount;
		this.policy = policy;
		this.isPublic = isPublic;
		this.canInvite = canInvite;
		this.canChangeSubject = canChangeSubject;
		this.createDate = createDate;
		this.owner = owner;
		this.direction = direction;
		this.jid = jid;
		this.remarkName = remarkName;
		this.ifNeedApply = ifNeedApply;
	}

	/**
	 * Same as the full constructor minus currentCount, which stays 0 until setCurrentCount is
	 * called. Both constructors have long runs of adjacent int and boolean parameters, so swapped
	 * arguments still compile.
	 */
	public JXGroupChat(String id, String groupId, String subject, String description, int maxCount,
                       int policy, boolean isPublic, boolean canInvite,
                       boolean canChangeSubject, long createDate, String owner, int direction, String jid,
                       String remarkName, boolean ifNeedApply) {
		super();
		this.id = id;
		this.groupId = groupId;
		this.subject = subject;
		this.description = description;
		this.maxCount = maxCount;
		this.policy = policy;
		this.isPublic = isPublic;
		this.canInvite = canInvite;
		this.canChangeSubject = canChangeSubject;
		this.createDate = createDate;
		this.owner = owner;
		this.direction = direction;
		this.jid = jid;
		this.remarkName = remarkName;
		this.ifNeedApply = ifNeedApply;
	}

	/**
	 * Two groups are equal when this jid is non-null and equals the other's jid, whatever their
	 * other fields hold. With a null jid, reference identity decides. hashCode hashes the same
	 * jid, which keeps HashSet and HashMap lookups consistent with equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof JXGroupChat) {
			JXGroupChat target = (JXGroupChat) o;
			if (null != this.jid)
				return this.jid.equals(target.jid);
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		if (null != this.jid)
			return this.jid.hashCode();
		return super.hashCode();
	}

	/**
	 * Adds CacheSizeUtil.sizeOf for six strings plus the constants 16, 4 and 8. The numeric and
	 * boolean fields therefore always cost 28 together, whatever their values. An exception from
	 * sizeOf reaches the caller.
	 */
	@Override
	public int getCachedSize() throws CachedSizeException {
		int size = 0;
		size += CacheSizeUtil.sizeOf(id);
		size += CacheSizeUtil.sizeOf(jid);
		size += CacheSizeUtil.sizeOf(subject);
		size += CacheSizeUtil.sizeOf(description);
		// fixed sizes for the numeric and boolean fields
		size += 16;
		size += 4;
		size += 8;
		size += CacheSizeUtil.sizeOf(owner);
		size += CacheSizeUtil.sizeOf(remarkName);
		size += CacheSizeUtil.sizeOf(nickName);
		return size;
	}


	public long getCreateDate() {
		return createDate;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	public String getDescription() {
		return description;
	}

	public int getDirection() {
		return direction;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getId() {
		return id;
	}

	public String getJid() {
		return jid;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public String getNickName() {
		return nickName;
	}
	
	public String getOwner() {
		return owner;
	}

	public int getPolicy() {
		return policy;
	}

	public String getRemarkName() {
		return remarkName;
	}

	public String getSubject() {
		return subject;
	}


	public boolean isCanChangeSubject() {
		return canChangeSubject;
	}

	public boolean isCanInvite() {
		return canInvite;
	}

	public boolean isIfNeedApply() {
		return ifNeedApply;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setCanChangeSubject(boolean canChangeSubject) {
		this.canChangeSubject = canChangeSubject;
	}

	public void setCanInvite(boolean canInvite) {
		this.canInvite = canInvite;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIfNeedApply(boolean ifNeedApply) {
		this.ifNeedApply = ifNeedApply;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setPolicy(int policy) {
		this.policy = policy;
	}

	/**
	 * Bean-style setter for the isPublic field, paired with the isPublic() getter.
	 */
	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public void setRemarkName(String remarkName) {
		this.remarkName = remarkName;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Lists every field, nickName included, for logging.
	 */
	@Override
	public String toString() {
		return "JXGroupChat [id=" + id + ", groupId=" + groupId + ", subject=" + subject + ", description=" + description
				+ ", maxCount=" + maxCount + ", currentCount=" + currentCount + ", policy=" + policy + ", isPublic="
				+ isPublic + ", canInvite=" + canInvite + ", canChangeSubject=" + canChangeSubject + ", createDate="
				+ createDate + ", owner=" + owner + ", direction=" + direction + ", jid=" + jid + ", remarkName="
				+ remarkName + ", ifNeedApply=" + ifNeedApply + ", nickName=" + nickName + "]";
	}

}
