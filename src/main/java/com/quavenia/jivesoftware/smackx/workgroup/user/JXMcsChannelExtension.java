/*
 * Serializes a channel number as an empty element in the channel namespace, with the number
 * carried in its single value attribute.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public class JXMcsChannelExtension implements ExtensionElement {
    public static final String ELEMENT = "channel";
    public static final String NAMESPACE="urn:xmpp:channel";
    public static final String VALUE="value";

    private String channelNumber;

    public JXMcsChannelExtension(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML() {
        final XmlStringBuilder xml = new XmlStringBuilder(this);
        // The number is written exactly as the constructor received it, since nothing checks its
        // format.
        xml.attribute(VALUE, channelNumber);
        // Closing the start tag before closing the element gives a tag pair with no content, e.g.
        // channel value="5" followed by its end tag.
        xml.rightAngleBracket();
        xml.closeElement(this);
        return xml;
    }
}
