/*
 * Lists the attribute keys used in a message's attribute table, each paired with a short wire
 * string read by value(). It also defines string constants for the values of the TYPE attribute.
 */
package com.quavenia.im.chat.common.message;

public enum JXMessageAttribute {
	
	SKILLS_ID("skillsId"), 
	TYPE("type"),
	/**
	 * 区分发送端的平台。
	 */
	APP_NAME("app"),
	SENDER_NICKNAME("snick"),
    RECEIVER_NICKNAME("rnick"),
    CONFERENCE_CALL("confcall"),
	KEY_USER("user"),
    ROBOT("robot");

    private String value;

    private JXMessageAttribute(String value) {
        this.value = value;
    }

    public final String value() {
        return value;
    }

	public static final String TYPE_VALUE_ENDED = "E";
    public static final String TYPE_VALUE_WELCOME = "W";
    public static final String TYPE_VALUE_OFFLINE = "O";
    public static final String TYPE_VALUE_EVALUATED = "K";
}
