/*
 * Represents a contact as a username with an optional jid and nickname. The object can travel
 * between Android components as a Parcelable and be charged to a size-aware cache. Two contacts
 * count as the same contact when their usernames match.
 */
package com.quavenia.im.chat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavenia.im.util.cache.CacheSizeUtil;
import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.Cacheable;

public class JXContact implements Parcelable, Cacheable {

	public static final String TABLE_NAME = "contact";
	
	public static class Columns{
		public static final String JID= "jid";
		
		public static final String USERNAME = "username";
		
		public static final String NICKNAME = "nickname";
	}
	
	/**
	 * Rebuilds a contact through the Parcel constructor, which reads the fields in the order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<JXContact> CREATOR = new Parcelable.Creator<JXContact>() {
		public JXContact createFromParcel(Parcel in) {
			return new JXContact(in);
		}

		public JXContact[] newArray(int size) {
			return new JXContact[size];
		}
	};

	private static final long serialVersionUID = 1L;

	protected String jid; // jid

	protected String username; // 用户名

	protected String nickname; // 昵称

	/**
	 * Called by CREATOR; it expects jid, username and nickname in that order.
	 */
	public JXContact(Parcel in) {
		readFromParcel(in);
	}

	public JXContact(String username) {
		super();
		this.username = username;
	}
	
	public JXContact(String username, String jid) {
		super();
		this.username = username;
		this.jid = jid;
	}

	public JXContact() {
		super();
	}

	/**
	 * Equal when this username is non-null and matches the other's; otherwise reference identity
	 * decides. hashCode uses the same username, so contacts behave by name as HashMap or HashSet
	 * keys.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof JXContact) {
			JXContact target = (JXContact) o;
			if (null != this.username)
				return this.username.equals(target.username);
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		if (null != this.username)
			return this.username.hashCode();
		return super.hashCode();
	}

	/**
	 * Charges only the three strings, each sized by CacheSizeUtil.sizeOf.
	 */
	@Override
	public int getCachedSize() throws CachedSizeException {
		int size = 0;
		size += CacheSizeUtil.sizeOf(jid);
		size += CacheSizeUtil.sizeOf(username);
		size += CacheSizeUtil.sizeOf(nickname);
		return size;
	}

	public String getJid() {
		return jid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getUsername() {
		return username;
	}

	public void readFromParcel(Parcel in) {
		jid = in.readString();
		username = in.readString();
		nickname = in.readString();
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	@Override
	public String toString() {
		return "JXContact [jid=" + jid + ", username=" + username
				+ ", nickname=" + nickname + "]";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order jid, username, nickname must stay in step with readFromParcel, or the fields
	 * swap on the receiving side.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jid);
		dest.writeString(username);
		dest.writeString(nickname);
	}

}
