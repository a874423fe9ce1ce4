/*
 * No-argument callback signalling that the conversation list has changed.
 */
package com.quavenia.im_demo.listeners;

public interface ConversationListListener {
    void onConversationChanged();
}
