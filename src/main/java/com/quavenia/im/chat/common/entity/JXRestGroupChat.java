/*
 * Holds a group chat search response on top of RestResponse. It carries app and org names, a
 * timestamp, a message, paging fields and the matching groups as id/subject pairs. Every field is
 * a plain value set through a setter without checks.
 */
package com.quavenia.im.chat.common.entity;

import java.util.List;

public class JXRestGroupChat extends RestResponse {

	protected String appName;

	protected long timestamp;

	/**
	 * Private, unlike the other fields, so subclasses such as JXRestChatroom reach it only through
	 * the accessors.
	 */
	private List<SearchGroupChatResult> groupchats;

	protected String message;

	/**
	 * 总记录条数。
	 */
	protected int numResults;

	protected String orgName;

	/**
	 * 开始记录数。
	 */
	protected int startIndex;

	public String getAppName() {
		return appName;
	}

	public List<SearchGroupChatResult> getGroupchats() {
		return groupchats;
	}

	public String getMessage() {
		return message;
	}

	public int getNumResults() {
		return numResults;
	}

	public String getOrgName() {
		return orgName;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setGroupchats(List<SearchGroupChatResult> groupchats) {
		this.groupchats = groupchats;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNumResults(int numResults) {
		this.numResults = numResults;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * One search hit, with public fields and no accessors.
	 */
	public static class SearchGroupChatResult {
		public String groupId;
		public String groupSubject;

	}

}
