/*
 * Delivers message events to registered JXEventListner objects, keyed by Event in a Hashtable of
 * listener lists. The shared instance queues each publish on a single-thread executor, so
 * callbacks run off the caller's thread, one at a time, in the order they were submitted.
 * Registration, removal and delivery all synchronize on the listener table.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXEventNotifier.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JXEventNotifierManager {

	private static JXEventNotifierManager instance;

	/** hashtable of observers */
	private Hashtable<Event, List<JXEventListner>> listeners;

	/*** Thread pool for send multiple message event ***/
	private ExecutorService executor;

	private JXEventNotifierManager() {
		listeners = new Hashtable<Event, List<JXEventListner>>();

		executor = Executors.newSingleThreadExecutor();
	}

	private boolean containsEvent(Event event) {
		return listeners.containsKey(event);
	}

	/**
	 * Synchronized on the class, so concurrent first calls still share one lazily created
	 * instance.
	 */
	public synchronized static JXEventNotifierManager getInstance() {
		if (instance == null) {
			instance = new JXEventNotifierManager();
		}

		return instance;
	}

	private void publishMessageEvent(JXEventListner listner, Event event, JXMessage data) {
		if (listner != null) {
			JXEventNotifier notifier = new JXEventNotifier();
			notifier.setData(data);
			notifier.setEvent(event);
			listner.onEvent(notifier);
		}
	}

	/**
	 * Runs only while the public overload holds the table lock. A new event gets a fresh list, and
	 * a listener already in an event's list (by equals) is not added again.
	 */
	private void registerEventListener(JXEventListner listener, Event event) {
		if (event != null) {
			if (!listeners.containsKey(event)) {
				List<JXEventListner> eventListeners = new ArrayList<JXEventListner>();
				eventListeners.add(listener);
				this.listeners.put(event, eventListeners);
			} else {
				List<JXEventListner> eventListeners = this.listeners.get(event);
				if (!eventListeners.contains(listener)) {
					eventListeners.add(listener);
				}
			}
		}
	}

	/**
	 * Removes only the first entry identical to listener. An emptied list stays in the table, so
	 * containsEvent still finds the event and publishing then delivers to nobody.
	 */
	private void removeFromList(List<JXEventListner> listeners, JXEventListner listener) {
		Iterator<JXEventListner> iterator = listeners.iterator();

		while (iterator.hasNext()) {
			JXEventListner l = iterator.next();
			if (l == listener) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Clearing the table drops every subscription, so later events find no key and are not queued.
	 */
	void onDestroy() {
		listeners.clear();
	}

	/**
	 * The key check runs on the caller's thread, so an event with no registered list is dropped
	 * without queuing a task. Callbacks run while holding the table lock. The list is copied
	 * first, so a listener that registers or removes itself during its callback cannot disturb the
	 * loop.
	 */
	boolean publishMessageEvent(final Event event, final JXMessage data) {
		if (containsEvent(event)) {

			executor.submit(new Runnable() {

				@Override
				public void run() {
					synchronized (listeners) {
						List<JXEventListner> list = listeners.get(event);
						if (list != null) {
							Iterator<JXEventListner> iterator = new ArrayList<JXEventListner>(list).iterator();
							while (iterator.hasNext()) {
								JXEventListner chatListener = iterator.next();
								publishMessageEvent(chatListener, event, data);
							}
						}
					}
				}

			});
		}

		return false;
	}

	/**
	 * 注册事件监听
	 * 
	 * @param listener
	 *            事件侦听接口
	 */
	public void registerEventListener(JXEventListner listener) {
		if (listener != null) {
			// The single-argument form subscribes the listener to all five events.
			registerEventListener(listener, new Event[] { Event.MESSAGE_NEW, Event.MESSAGE_DELIVERIED,
					Event.MESSAGE_DISPLAYED, Event.MESSAGE_BURNED, Event.MESSAGE_OFFLINE });
		}
	}

	/**
	 * 注册事件监听
	 * 
	 * @param listener
	 *            事件侦听接口
	 * @param events
	 *            事件类型
	 */
	public void registerEventListener(JXEventListner listener, Event[] events) {
		if (listener != null && events != null && events.length != 0) {
			synchronized (listeners) {
				for (Event event : events) {
					registerEventListener(listener, event);
				}
			}
		}
	}
	
	/**
	 * 删除事件监听
	 * @param listener
	 *            事件侦听接口
	 */
	public void removeEventListener(JXEventListner listener) {
		if (listener != null) {
			synchronized (listeners) {
				Collection<List<JXEventListner>> values = listeners.values();

				if (values != null)
				{
					for (List<JXEventListner> list : values) {
						removeFromList(list, listener);
					}
				}
			}
		}
	}

	public void sendMessageBurnedEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_BURNED, message);
	}

	public void sendMessageDeliveriedEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_DELIVERIED, message);
	}

	public void sendMessageDisplayedEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_DISPLAYED, message);
	}

	public void sendNewMessageEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_NEW, message);		
	}

	public void sendOfflineMessageEvent(JXMessage message) {
		publishMessageEvent(Event.MESSAGE_OFFLINE, message);
	}

}
