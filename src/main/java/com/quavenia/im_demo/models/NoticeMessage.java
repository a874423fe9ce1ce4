/*
 * Data holder for one notice about joining a room: who sent it, when, the reason given, a status
 * code, the room's JID and subject, an id, and a count of how often it has been shown. All fields
 * are mutable, and toString prints every one of them.
 */
package com.quavenia.im_demo.models;

/**
 * 加入讨论组通知信息
 * 
 * 
 */
public class NoticeMessage {
	private String from;	//发送通知的用户
	/**
	 * Stored as a plain string; no time format is parsed or checked.
	 */
	private String time;	//时间
	private String reason; //申请加入理由
	private int status;	//状态
	private String roomID;	//群组JID
	private String roomSubject;	//群组主题
	private int id;	//ID
	private int displayedFlag;	//消息在界面显示的次数

	public NoticeMessage() {
		super();
	}

	/**
	 * Fills every field except displayedFlag, which keeps its default of 0 until setDisplayedFlag
	 * is called.
	 */
	public NoticeMessage(String from, String time, String reason, int status, String roomID, String roomSubject, int id) {
		super();
		this.from = from;
		this.time = time;
		this.reason = reason;
		this.status = status;
		this.roomID = roomID;
		this.roomSubject = roomSubject;
		this.id = id;
	}

	public int getDisplayedFlag() {
		return displayedFlag;
	}

	public String getFrom() {
		return from;
	}

	public int getId() {
		return id;
	}

	public String getReason() {
		return reason;
	}

	public String getRoomID() {
		return roomID;
	}

	public String getRoomSubject() {
		return roomSubject;
	}

	public int getStatus() {
		return status;
	}

	public String getTime() {
		return time;
	}

	public void setDisplayedFlag(int displayedFlag) {
		this.displayedFlag = displayedFlag;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setRoomID(String roomID) {
		this.roomID = roomID;
	}

	public void setRoomSubject(String roomSubject) {
		this.roomSubject = roomSubject;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return "NoticeMessage [from=" + from + ", time=" + time + ", reason="
				+ reason + ", status=" + status + ", roomID=" + roomID
				+ ", roomSubject=" + roomSubject + ", id=" + id
				+ ", displayedFlag=" + displayedFlag + "]";
	}
	
	
	
	
	
}
