/*
 * Keys that name each component the factory creates; each label is the string key looked up in the
 * ImplClassRegistry maps.
 */
package com.quavenia.im.chat.common.factory;

enum ConfigKey {

    JXUri("JXUri"),

    JXOpenHelper("JXOpenHelper"),

    JXSession("JXSession"),

    JXTokenDao("JXTokenDao"),

    JXConversationDao("JXConversationDao"),

    JXConversationManager("JXConversationManager"),

    XmppConnectionListener("XmppConnectionListener"),

    JXChat("JXChat"),

    /**
     * Optional key: the factory accepts a map with no entry for it.
     */
    JXCall("JXCall"),

    ;
    /**
     * Matches the constant name exactly, and registry entries and factory lookups depend on that
     * exact string.
     */
    private String label;

    ConfigKey(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }
}
