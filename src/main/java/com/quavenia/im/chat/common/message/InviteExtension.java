/*
 * Models a "ts" element in the invite namespace with one optional member attribute. The shared
 * "ts" name is told apart from the kick, leave and destroy elements only by namespace.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class InviteExtension implements ExtensionElement {

    private String member;

    public final String getMember() {
        return member;
    }

    public final void setMember(String member) {
        this.member = member;
    }

    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:xInvite";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        // A null member is left out instead of being written as an empty attribute.
        buf.optAttribute("member", member);
        buf.rightAngleBracket();
        buf.closeElement(getElementName());
        return buf;
    }

}
