/*
 * An empty ts element in the urn:xmpp:xUnSubscribed namespace. It has no attributes or content, so
 * its presence alone carries the meaning.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class UnSubscribedExtension implements ExtensionElement {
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
        xml.closeElement(getElementName());
        return xml;
    }

    public static final String ELEMENT_NAME = "ts";
    public static final String NAMESPACE = "urn:xmpp:xUnSubscribed";
}
