/*
 * A group call member that can be passed between Android components through a Parcel. It carries a
 * user name, nickname, sort letter and a numeric call status. Identity for equals and hashCode
 * comes from the user name alone, so members can be looked up or deduplicated in collections by
 * user name.
 */
package com.quavenia.im_demo.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 讨论组实体类
 * 
 */
public class GroupCallMember implements Parcelable {

	private String userName; //用户名
	private String nickname;	//昵称
	private String sortLetters;
	private int Status; //用户状态，0--正在呼叫  1-- 在线  2-- 离线 3-- 拒绝

	/**
	 * These codes match the values of the Status field; they are not checked, so any int can be
	 * stored there.
	 */
	public static int MEMBER_STATUS_WAITING = 0;
	public static int MEMBER_STATUS_ONLINE = 1;
	public static int MEMBER_STATUS_QUITED = 2;
	public static int MEMBER_STATUS_REFUSE = 3;


	public GroupCallMember() {
		super();
	}

	public GroupCallMember(String userName, int status) {
		this.userName = userName;
		Status = status;
	}

	public GroupCallMember(String userName, String nickname, String sortLetters, int status) {
		this.userName = userName;
		this.nickname = nickname;
		this.sortLetters = sortLetters;
		Status = status;
	}

	@Override
	public int describeContents() {
		 return 0;
	}
	@Override
	public boolean equals(Object object) {
		if (object instanceof GroupCallMember) {
			GroupCallMember other = (GroupCallMember) object;
			// With a null user name the comparison falls back to object identity; with a non-null
			// one, a member whose user name is null never matches.
			if(this.userName != null){
				return this.userName.equals(other.userName);
			}
		}
		return super.equals(object);
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals: equal user names give equal hash codes.
		if (this.userName != null) {
			return this.userName.hashCode();
		}
		return super.hashCode();
	}

	public String getNickname() {
		return nickname;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public int getStatus() {
		return Status;
	}

	public String getUserName() {
		return userName;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public void setStatus(int status) {
		this.Status = status;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		return "GroupCallMember [userName=" + userName + ", nickname="
				+ nickname + ", sortLetters=" + sortLetters + ", Status="
				+ Status + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in CREATOR: userName, nickname,
		// sortLetters, then Status.
		dest.writeString(userName);
		dest.writeString(nickname);
		dest.writeString(sortLetters);
		dest.writeInt(Status);
	}
	
	 public static final Creator<GroupCallMember> CREATOR = new Creator<GroupCallMember>() {
		@Override
		public GroupCallMember createFromParcel(Parcel source) {
			// Rebuilds the member through its setters, reading the fields in the same order they
			// were written.
			GroupCallMember member =  new GroupCallMember();
			member.setUserName(source.readString());
			member.setNickname(source.readString());
			member.setSortLetters(source.readString());
			member.setStatus(source.readInt());
			return member;	
			}

			@Override
			public GroupCallMember[] newArray(int size) {
				return new GroupCallMember[size];
			}
		};

}
