package com.quavenia.im.chat.common.entity;

/**
 * Common part of the REST replies: the "code" of the body (200 on success).
 */
public class RestResponse {

	protected int code;

	public void setCode(int code) {
		this.code = code;
	}
}
