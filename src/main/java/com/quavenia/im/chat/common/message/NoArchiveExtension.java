/*
 * An empty sp element in the urn:xmpp:noarchive namespace. It has no attributes or content, so
 * adding it to a stanza is the whole signal.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class NoArchiveExtension implements ExtensionElement {
    @Override
    public final String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // closeElement(this) takes the name from this element, giving a matching sp close tag.
        xml.closeElement(this);

        return xml;
    }

    public static final String ELEMENT_NAME = "sp";
    public static final String NAMESPACE = "urn:xmpp:noarchive";
}
