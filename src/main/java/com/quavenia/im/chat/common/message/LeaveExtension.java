/*
 * Models a "ts" element in the leave namespace with one optional member attribute, written by
 * toXML and read back by LeaveExtensionProvider.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class LeaveExtension implements ExtensionElement {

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
        return "urn:xmpp:xLeave";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        // With a null member the attribute is dropped, giving an empty element with only the
        // namespace.
        buf.optAttribute("member", member);
        buf.rightAngleBracket();
        buf.closeElement(getElementName());
        return buf;
    }


}
