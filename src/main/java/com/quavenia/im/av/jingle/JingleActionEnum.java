package com.quavenia.im.av.jingle;

/**
 * Actions of the "jx:jingle" dialect; toString() gives the value of the action attribute.
 * SESSION_INVITE asks a conference to open for a group chat.
 */
public enum JingleActionEnum {
	SESSION_INITIATE("session-initiate"),
	SESSION_INVITE("session-invite"),
	SESSION_INFO("session-info"),
	SESSION_ACCEPT("session-accept"),
	SESSION_TERMINATE("session-terminate"),
	TRANSPORT_INFO("transport-info");

	private final String actionName;

	JingleActionEnum(String actionName) {
		this.actionName = actionName;
	}

	/**
	 * Returns null for an action name this dialect does not have.
	 */
	public static JingleActionEnum getAction(String actionName) {
		for (JingleActionEnum action : values()) {
			if (action.actionName.equals(actionName)) {
				return action;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return actionName;
	}
}
