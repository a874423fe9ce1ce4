/*
 * Extends the group chat REST response with a list of chat room search hits, each a public id and
 * name pair.
 */
package com.quavenia.im.chat.common.entity;

import java.util.List;

public class JXRestChatroom extends JXRestGroupChat {
	
	private List<SearchChatroomResult> chatrooms;
	

	public static class SearchChatroomResult {
		public String chatroomId;
		public String chatroomName;
	}


	public List<SearchChatroomResult> getChatrooms() {
		return chatrooms;
	}


	public void setChatrooms(List<SearchChatroomResult> chatrooms) {
		this.chatrooms = chatrooms;
	}

}
