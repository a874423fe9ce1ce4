/*
 * Describes one user's membership in a group: group id, username, nickname, role and join time. A
 * membership is keyed by the group/user pair. getCachedSize feeds a size-aware cache.
 */
package com.quavenia.im.chat.common.entity;

import com.quavenia.im.util.cache.CacheSizeUtil;
import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.Cacheable;

public class JXMember implements Cacheable {

	public static final String TABLE_NAME = "group_member";

	private static final long serialVersionUID = 1L;

	/**
	 * Codes for the role field; role is a plain int, so values outside 0..2 are stored unchecked.
	 */
	public static final int ROLE_ADMIN = 1;
	public static final int ROLE_MEMBER = 0;
	public static final int ROLE_OUTCAST = 2;

	private int id;
	/**
	 * 群的编号
	 */
	private String groupId;
	/**
	 * 群成员的用户名
	 */
	private String userName;
	/**
	 * 群成员的昵称
	 */
	private String nickName;
	/**
	 * 群成员的权限
	 */
	private int role;

	/**
	 * 群成员加入群聊时的时间
	 */
	private long date;

	public JXMember() {
	}

	public JXMember(int id, String groupId, String userName, String nickName,
			int role, long date) {
		super();
		this.id = id;
		this.groupId = groupId;
		this.userName = userName;
		this.nickName = nickName;
		this.role = role;
		this.date = date;
	}

	/**
	 * Equal only when both groupId and userName are non-null here and both match the other's. If
	 * either is null here, reference identity decides.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof JXMember) {
			JXMember target = (JXMember) o;
			if (null != this.groupId && null != this.userName)
				return this.groupId.equals(target.groupId)
						&& this.userName.equals(target.userName);
		}
		return super.equals(o);
	}

	/**
	 * Combines the two hashes as 31 * groupId + userName, which stays consistent with equals.
	 * Example: a groupId hash of 1 and a userName hash of 2 give 33.
	 */
	@Override
	public int hashCode() {
		if (null != this.groupId && null != this.userName)
			return 31 * this.groupId.hashCode() + this.userName.hashCode();
		return super.hashCode();
	}

	/**
	 * Charges the three strings plus a constant 16 for the numeric fields, regardless of their
	 * values.
	 */
	@Override
	public int getCachedSize() throws CachedSizeException {
		int size = 0;
		size += CacheSizeUtil.sizeOf(groupId);
		size += CacheSizeUtil.sizeOf(userName);
		size += CacheSizeUtil.sizeOf(nickName);
		// fixed sizes for the numeric fields
		size += 8;
		size += 8;
		return size;
	}

	public long getDate() {
		return date;
	}

	public String getGroupId() {
		return groupId;
	}

	public int getId() {
		return id;
	}

	public String getNickName() {
		return nickName;
	}

	public int getRole() {
		return role;
	}

	public String getUserName() {
		return userName;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		return "JXMember [id=" + id + ", groupId=" + groupId + ", userName="
				+ userName + ", nickName=" + nickName + ", role=" + role
				+ ", date=" + date + "]";
	}

}
