/*
 * Carries a member identifier with its old and new nickname as three attributes on an empty ts
 * element in the urn:xmpp:xNickname namespace. NicknameChangeExtensionProvider fills it from
 * incoming XML, and toXML writes the same form back.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class NicknameChangeExtension implements ExtensionElement {
    private String member;
    private String oldNickname;
    private String newNickname;

    public final String getMember() {
        return member;
    }

    public final void setMember(String member) {
        this.member = member;
    }

    public final String getOldNickname() {
        return oldNickname;
    }

    public final void setOldNickname(String oldNickname) {
        this.oldNickname = oldNickname;
    }

    public final String getNewNickname() {
        return newNickname;
    }

    public final void setNewNickname(String newNickname) {
        this.newNickname = newNickname;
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
        // optAttribute omits null values, so an unset field leaves its attribute out instead of
        // writing an empty one.
        xml.optAttribute("member", member);
        xml.optAttribute("oldNickname", oldNickname);
        xml.optAttribute("newNickname", newNickname);
        xml.rightAngleBracket();
        xml.closeElement(getElementName());
        return xml;
    }

    /**
     * The element name ts is shared with OutCastExtension and UnSubscribedExtension, so only the
     * namespace tells these extensions apart.
     */
    public static final String ELEMENT_NAME = "ts";
    public static final String NAMESPACE = "urn:xmpp:xNickname";

}
