/*
 * Models a Smack extension element named ts in the urn:xmpp:session namespace with two optional
 * attributes, id and text. Callers fill them through the setters, and toXML writes them out.
 * SessionElementProvider builds instances the same way from incoming XML.
 */
package com.quavenia.im.chat.mcs;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class SessionElement implements ExtensionElement {

	private String id;

    private String text;

	public final void setId(String id) {
        this.id = id;
    }
	
	public final void setText(String text) {
        this.text = text;
    }

    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:session";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        // optAttribute writes nothing for a null value, so an unset id or text is simply absent
        // from the tag.
        buf.optAttribute("id", id);
        buf.optAttribute("text", text);
        buf.rightAngleBracket();
        buf.closeElement(this);
        return buf;
    }
    
}
