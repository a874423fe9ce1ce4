/*
 * Builds an InviteExtension from an incoming invite-namespace element, keeping only its member
 * attribute and skipping any content inside it.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class InviteExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
            SmackException {
        InviteExtension extension = new InviteExtension();
        // This must run before parser.next(), while the parser is on the start tag; an absent
        // attribute gives null.
        extension.setMember(parser.getAttributeValue("", "member"));

        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.END_TAG:
                    // Nested end tags are deeper and are ignored; the end tag at the starting
                    // depth closes this element.
                    if (parser.getDepth() == initialDepth) {
                        return extension;

                    }

                    break;
            }
        }
    }

}
