/*
 * Holds one blocked username with an id and the time it was added; identity is the username alone.
 */
package com.quavenia.im.chat.common.entity;

public final class BlacklistEntry {

	private String id;
	
	private String username;
	
	/**
	 * 加入黑名单时间
	 */
	private long date;

	public BlacklistEntry(String id, String username, long date) {
		super();
		this.id = id;
		this.username = username;
		this.date = date;
	}

	public final String getUsername() {
		return username;
	}

	public final long getDate() {
		return date;
	}

	/**
	 * Entries with the same non-null username are equal whatever their id or date. A null username
	 * falls back to reference identity, and hashCode follows the same split.
	 */
	@Override
	public final boolean equals(Object o) {
		if (o instanceof BlacklistEntry) {
			BlacklistEntry target = (BlacklistEntry) o;
			if (null != this.username)
				return this.username.equals(target.username);
		}
		return super.equals(o);
	}


	@Override
	public final int hashCode() {
		if (null != this.username)
			return this.username.hashCode();
		return super.hashCode();
	}

	@Override
	public final String toString() {
		return "Blacklist [id=" + id + ", username=" + username + ", date="
				+ date + "]";
	}
}
