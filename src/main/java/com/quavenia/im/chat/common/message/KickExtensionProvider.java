/*
 * Parses an incoming kick-namespace element into a KickExtension holding its member and actor
 * attributes; any child content is read past and discarded.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class KickExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
            SmackException {
        KickExtension extension = new KickExtension();
        // Both attributes are read from the start tag before the parser moves on, and either may
        // come back null if it is absent.
        extension.setMember(parser.getAttributeValue("", "member"));
        extension.setActor(parser.getAttributeValue("", "actor"));
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.END_TAG:
                    // Only the end tag at the starting depth ends the loop, so nested elements
                    // cannot end parsing early.
                    if (parser.getDepth() == initialDepth) {
                        return extension;
                    }

                    break;
            }
        }
    }

}
