/*
 * Models and parses the invite-type element. toXML writes it as an empty element with an optional
 * type attribute, the nested Provider reads the type back, and from() fetches it from a received
 * message.
 */
package com.quavenia.jivesoftware.smackx.muc.packet;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.ParserUtils;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sent beside a muc#user invite to tell what kind of invitation it is, and copied by the room into
 * the invitation it forwards: {@code <invite xmlns="jx:muc:invite" type="publicInvite"/>}, type
 * being "publicInvite", "privateInvite" or "publicInviteAccept" (an approved application).
 */
public class MUCInvite implements ExtensionElement {

    /**
     * MultiUserChatManager registers the Provider under ELEMENT and NAMESPACE, and from() uses the
     * same pair to look up the extension.
     */
    public static final String ELEMENT = "invite";
    public static final String NAMESPACE = "jx:muc:invite";

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        // Built from this element, the builder writes its name and xmlns; a null type is omitted,
        // which gives just <invite xmlns="jx:muc:invite"/>.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("type", type);
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Null when the message carries no such extension.
     */
    public static MUCInvite from(Message message) {
        return message.getExtension(ELEMENT, NAMESPACE);
    }

    public static class Provider extends ExtensionElementProvider<MUCInvite> {
        @Override
        public MUCInvite parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            MUCInvite invite = new MUCInvite();
            invite.setType(parser.getAttributeValue("", "type"));
            // Skips any children so that the parser ends on this element's end tag, where the
            // caller expects it.
            ParserUtils.forwardToEndTagOfDepth(parser, initialDepth);
            return invite;
        }
    }
}
