/*
 * Pairs a user JID with an owner string as a plain mutable holder; the no-argument constructor
 * leaves both null.
 */
package com.quavenia.im_demo.models;

public class MucInfo {
	private String userJID;
	private String owner;
	public MucInfo() {
		super();
	}
	public MucInfo(String userJID, String owner) {
		super();
		this.userJID = userJID;
		this.owner = owner;
	}
	public String getOwner() {
		return owner;
	}
	public String getUserJID() {
		return userJID;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public void setUserJID(String userJID) {
		this.userJID = userJID;
	}

	
}
