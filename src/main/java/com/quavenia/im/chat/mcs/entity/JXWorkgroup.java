/*
 * Mutable holder pairing an MCS id with a display name; neither value is checked, so either may be
 * null.
 */
package com.quavenia.im.chat.mcs.entity;

public class JXWorkgroup {
	
	private String mcsId;
	private String displayName;
	
	public JXWorkgroup(){
		
	}
	
	public JXWorkgroup(String mcsId,String displayName){
		this.mcsId = mcsId;
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getMcsId() {
		return mcsId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setMcsId(String mcsId) {
		this.mcsId = mcsId;
	}
}
