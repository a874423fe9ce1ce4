package com.quavenia.im.chat.common.config;

/**
 * The receipt settings are the per-user ChatPreferences.
 */
public final class ReceiptConfig {

    private ReceiptConfig() {
    }

    public static ChatPreferences getInstance() {
        return ChatPreferences.getInstance();
    }
}
