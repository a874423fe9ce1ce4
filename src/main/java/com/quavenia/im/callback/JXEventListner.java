/*
 * Callback that receives an event as a JXEventNotifier.
 */
package com.quavenia.im.callback;

import com.quavenia.im.chat.manager.JXEventNotifier;

public interface JXEventListner {

	void onEvent(JXEventNotifier notifier);
}
