/*
 * Models a "ts" element in the kick namespace with two optional attributes, member and actor.
 * toXML writes them and KickExtensionProvider fills them in.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class KickExtension implements ExtensionElement {

    private String member;

    private String actor;

    public final String getMember() {
        return member;
    }

    public final void setMember(String member) {
        this.member = member;
    }

    public final String getActor() {
        return actor;
    }

    public final void setActor(String actor) {
        this.actor = actor;
    }

    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:xKick";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        // Each attribute is written only when its value is not null, so either or both can be
        // absent. With both null, the result is an empty element carrying only the namespace.
        buf.optAttribute("member", member);
        buf.optAttribute("actor", actor);
        buf.rightAngleBracket();
        buf.closeElement(getElementName());
        return buf;
    }

}
