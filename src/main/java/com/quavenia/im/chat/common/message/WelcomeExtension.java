/*
 * Marker extension with no data of its own: the provider returns a new instance without reading
 * anything, and serializing writes an empty sp element in the welcome namespace. Having the
 * element in a stanza is the only information it carries.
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

public final class WelcomeExtension implements ExtensionElement {


    @Override
    public final String getElementName() {
        return "sp";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:wkg:welcome";
    }

    @Override
    public final CharSequence toXML() {
        final XmlStringBuilder xmlStringBuilder = new XmlStringBuilder(this);
        xmlStringBuilder.rightAngleBracket();

        xmlStringBuilder.closeElement(getElementName());
        return xmlStringBuilder;
    }

    public static final class WelcomeExtensionProvider extends ExtensionElementProvider {

        @Override
        public final Element parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
            // Attributes and children of the incoming element are ignored; each call simply yields
            // a new instance.
            return new WelcomeExtension();
        }
    }
}
