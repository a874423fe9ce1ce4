/*
 * Reads the member attribute from the current ts start tag before advancing. It then skips any
 * nested content until the end tag at initialDepth. A missing attribute leaves member null.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OutCastExtensionProvider extends ExtensionElementProvider<OutCastExtension> {
    @Override
    public OutCastExtension parse(XmlPullParser parser, int initialDepth) throws
            XmlPullParserException, IOException, SmackException {
        OutCastExtension extension = new OutCastExtension();
        extension.setMember(parser.getAttributeValue("", "member"));
        while (true) {
            int eventType = parser.next();
            switch(eventType) {
                case XmlPullParser.END_TAG:
                    if (parser.getDepth() == initialDepth) {
                        return extension;
                    }
                    break;
            }
        }
    }
}
