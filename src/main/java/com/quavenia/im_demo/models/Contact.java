/*
 * A contact record that adds a status string and a sort letter to the inherited contact, and
 * treats two contacts as equal when their usernames match.
 */
package com.quavenia.im_demo.models;

import com.quavenia.im.chat.common.entity.JXContact;

import java.io.Serializable;

public class Contact extends JXContact implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String status;	//用户状态
	private String sortLetters;
	public String getSortLetters() {
		return sortLetters;
	}
	public String getStatus() {
		return status;
	}
	
	
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Contact(String status, String sortLetters) {
		super();
		this.status = status;
		this.sortLetters = sortLetters;
	}

	public Contact() {
		super();
	}
	
	/**
	 * Sets only the inherited username field; status and sortLetters stay null.
	 */
	public Contact(String username){
		super();
		this.username=username;
	}
	@Override
	public boolean equals(Object obj) {
		// Objects of other types give false; two Contact objects match when their usernames are
		// equal, letter for letter.
		if ((obj != null) && (obj instanceof Contact)) {
			return getUsername().equals(((Contact) obj).getUsername());
		}
		return false;
	}
	
	
	
}
