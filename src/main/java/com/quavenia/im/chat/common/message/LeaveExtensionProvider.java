/*
 * Turns an incoming leave-namespace element into a LeaveExtension carrying its member attribute,
 * ignoring anything nested inside.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LeaveExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
            SmackException {
        LeaveExtension extension = new LeaveExtension();
        // This is read while the parser still sits on the start tag, because after next() the
        // attributes are no longer there; an absent attribute gives null.
        extension.setMember(parser.getAttributeValue("", "member"));

        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.END_TAG:
                    // The loop exits only at the end tag of the starting depth, leaving the parser
                    // on this element's closing tag.
                    if (parser.getDepth() == initialDepth) {
                        return extension;
                    }

                    break;
            }
        }
    }

}
