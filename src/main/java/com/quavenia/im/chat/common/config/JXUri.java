/*
 * Builds relative REST paths for the chat service. Each static builder joins "/rest/", a segment
 * read from JXConfigManager and a fixed suffix, so with an app-key segment of "org/app",
 * getUsersUri returns "/rest/org/app/users". The config manager is queried on every call, so a
 * path always reflects the configuration at the time it is built. The results carry no scheme or
 * host, so a caller must prefix them before sending a request.
 */
package com.quavenia.im.chat.common.config;

import com.quavenia.im.chat.manager.JXConfigManager;

/**
 * 网络请求的URL类
 *
 */
public abstract class JXUri {

	public static final String REST_MODULE_NAME = "/rest/";

	/**
	 * Implemented by subclasses; none of the static path builders here call it or getOrgName.
	 */
	public abstract String getAppKey();

	public  abstract String getOrgName();

	/**
	 * 获取用户配置URL
	 */
	public static String getUserConfigUri() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(REST_MODULE_NAME + JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/userconfig/configInfo");
		return buffer.toString();
	}
	
	/**
	 * 获取评价URL
	 * @param satisfyId
	 * @return 请求URL
	 */
	public static String getSatisfyUri(String satisfyId) {
		StringBuilder builder = new StringBuilder();
		builder.append(REST_MODULE_NAME)
		.append(JXConfigManager.getInstance().getUrlOfAppKey())
		.append("/satisfy/").append(satisfyId);
		return builder.toString();
	}

	public static String getUsersUri() {
		StringBuilder builder = new StringBuilder();
		builder.append(REST_MODULE_NAME)
		.append(JXConfigManager.getInstance().getUrlOfAppKey())
		.append("/users");
		return builder.toString();
	}

	public static String getChatroomsUri() {
		StringBuilder builder = new StringBuilder();
		builder.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/chatrooms");
		return builder.toString();
	}

	public static String getGroupchatsUri() {
		StringBuilder builder = new StringBuilder();
		builder.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/groupchats");
		return builder.toString();
	}

	public static String getWorkgroupsUri() {
		StringBuilder builder = new StringBuilder();
		builder.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/workgroups");
		return builder.toString();
	}

	public static String getSdkVersionUri() {
		StringBuilder builder = new StringBuilder();
		builder.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/sdk/version");
		return builder.toString();
	}

	/**
	 * The same base as getSatisfyUri but with no id segment, for the whole collection.
	 */
	public static String getSatisfyListUri() {
		StringBuilder builder = new StringBuilder();
		builder.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/satisfy");
		return builder.toString();
	}
	
	/**
	 * Unlike the other builders, this joins tenant and app name with a slash rather than using the
	 * app-key segment, e.g. "/rest/tenant/app/developer/config".
	 */
	public static String getDeveloperConfigUri() {
		StringBuilder builder = new StringBuilder();
		builder.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getTenant())
				.append("/")
				.append(JXConfigManager.getInstance().getAppName())
				.append("/developer/config");
		return builder.toString();
	}
	/**
	 * The final segment is always the fixed literal "APP", e.g. "/rest/{appKey
	 * segment}/quickquestion/APP".
	 */
	public static String getQuickQuestionUri() {
		StringBuilder builder = new StringBuilder();
		builder.append(REST_MODULE_NAME)
				.append(JXConfigManager.getInstance().getUrlOfAppKey())
				.append("/quickquestion/")
				.append("APP");
		return builder.toString();
	}
}
