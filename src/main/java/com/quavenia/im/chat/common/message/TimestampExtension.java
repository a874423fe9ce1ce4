/*
 * Builds and parses the XMPP extension element ts in namespace urn:xmpp:timestamp, which carries
 * one time stamp as a string attribute. toXML writes an empty element, and the nested provider
 * fills a new instance from the parser's current start tag. The element name, namespace and
 * attribute name must match between the two directions.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Element ts in namespace urn:xmpp:timestamp, holding one time stamp in its timestamp attribute.
 */
public final class TimestampExtension implements ExtensionElement {

    private String timestamp;

    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:timestamp";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute skips a null value, so an extension without a time stamp serializes as an
        // empty ts element with no attributes.
        xml.optAttribute("timestamp", timestamp);
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Reads the attribute of the current start tag only.
     */
    public static final class TimestampExtensionProvider extends ExtensionElementProvider {

        @Override
        public final Element parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
            TimestampExtension extension = new TimestampExtension();
            // Only the attribute is read and the parser is not advanced; a missing attribute
            // leaves timestamp null.
            extension.timestamp = parser.getAttributeValue("", "timestamp");
            return extension;
        }
    }
}
