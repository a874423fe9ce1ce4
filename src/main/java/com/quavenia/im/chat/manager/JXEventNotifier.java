/*
 * Carries one event to a listener: the Event kind, plus a payload that JXEventNotifierManager sets
 * to the JXMessage concerned.
 */
package com.quavenia.im.chat.manager;

/**
 * 消息事件通知类
 */
public class JXEventNotifier {
	public enum Event {

		MESSAGE_NEW, MESSAGE_DELIVERIED, MESSAGE_DISPLAYED, MESSAGE_BURNED, MESSAGE_OFFLINE
	}

	private Object data;
	private Event event;

	public JXEventNotifier() {

	}

	public Object getData() {
		return data;
	}

	public Event getEvent() {
		return event;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setEvent(Event event) {
		this.event = event;
	}
}
