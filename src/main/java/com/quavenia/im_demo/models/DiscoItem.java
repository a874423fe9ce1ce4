/*
 * Holds a room's JID together with its display name as a simple mutable pair, with a toString that
 * prints both for logging.
 */
package com.quavenia.im_demo.models;

public class DiscoItem {
	private String roomJID;
	private String name;

	public DiscoItem(String roomJID, String name) {
		super();
		this.roomJID = roomJID;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getRoomJID() {
		return roomJID;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRoomJID(String roomJID) {
		this.roomJID = roomJID;
	}

	@Override
	public String toString() {
		return "DiscoItem [roomJID=" + roomJID + ", name=" + name + "]";
	}

	
}
