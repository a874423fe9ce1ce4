/*
 * Turns an incoming destroy-namespace element into a DestroyExtension, keeping only its member
 * attribute.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DestroyExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
            SmackException {
        DestroyExtension extension = new DestroyExtension();
        // This runs before parser.next(), while the parser still sits on the start tag; an absent
        // attribute gives null, which toXML later omits.
        extension.setMember(parser.getAttributeValue("", "member"));

        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.END_TAG:
                    // Child content is skipped, and only the end tag at the starting depth ends
                    // the loop.
                    if (parser.getDepth() == initialDepth) {
                        return extension;
                    }

                    break;
            }
        }
    }
}
