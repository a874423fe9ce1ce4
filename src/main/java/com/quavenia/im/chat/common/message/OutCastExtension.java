/*
 * A ts element in the urn:xmpp:xOutCast namespace carrying one member attribute. It is filled by
 * OutCastExtensionProvider and written back in the same form by toXML.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class OutCastExtension implements ExtensionElement {
    private String member;

    public final String getMember() {
        return member;
    }

    public final void setMember(String member) {
        this.member = member;
    }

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
        // A null member is left out of the XML entirely.
        xml.optAttribute("member", member);
        xml.rightAngleBracket();
        xml.closeElement(getElementName());
        return xml;
    }

    public static final String ELEMENT_NAME = "ts";
    public static final String NAMESPACE = "urn:xmpp:xOutCast";
}
