/*
 * Produces an empty sp element in the urn:xmpp:hidden namespace that carries no data, so only its
 * presence on a stanza matters.
 */
package com.quavenia.im.chat.mcs.extension;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 插入sp标签，用以消息不显示
 */
public final class HiddenElement implements ExtensionElement {
    @Override
    public final String getElementName() {
        return "sp";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:hidden";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.rightAngleBracket();
        buf.closeElement(this);
        return buf;
    }
}
