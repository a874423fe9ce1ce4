/*
 * Models a "ts" element in the destroy namespace with one optional member attribute; toXML writes
 * it for outgoing stanzas and DestroyExtensionProvider fills it when parsing.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class DestroyExtension implements ExtensionElement {

    private String member;

    public final void setMember(String member) {
        this.member = member;
    }

    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:xDestory";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        // A null member leaves the attribute out, giving an empty element that carries only the
        // namespace.
        buf.optAttribute("member", member);
        buf.rightAngleBracket();
        buf.closeElement(getElementName());
        return buf;
    }

}
