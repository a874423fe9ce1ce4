/*
 * Serializes one member's block setting as an item element for a muc#admin query. The two setters
 * fill the attributes that toXML writes.
 */
package com.quavenia.jivesoftware.smackx.muc.packet;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A member's message policy, set by an owner inside a muc#admin query:
 * {@code <item nick="<member JID>" xBlock="N|C|Y"/>}.
 */
public class MUCBlockItem implements ExtensionElement {

    private String nick;
    private String xBlock;

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setxBlock(String xBlock) {
        this.xBlock = xBlock;
    }

    @Override
    public String getElementName() {
        return "item";
    }

    @Override
    public String getNamespace() {
        return MUCAdmin.NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        // Opened without an xmlns attribute, so under XML rules the item takes the namespace of
        // the query it is placed in. Null attributes are left out.
        xml.halfOpenElement(getElementName());
        xml.optAttribute("nick", nick);
        xml.optAttribute("xBlock", xBlock);
        xml.closeEmptyElement();
        return xml;
    }
}
