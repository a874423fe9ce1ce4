/*
 * Reads the member, oldNickname and newNickname attributes from the ts start tag, then skips any
 * content until the element's own end tag.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class NicknameChangeExtensionProvider extends ExtensionElementProvider<NicknameChangeExtension> {
    @Override
    public NicknameChangeExtension parse(XmlPullParser parser, int initialDepth) throws
            XmlPullParserException, IOException, SmackException {
        NicknameChangeExtension extension = new NicknameChangeExtension();
        // The attributes must be read while the parser is still on the start tag, before next()
        // moves on. A missing attribute gives null.
        extension.setMember(parser.getAttributeValue("", "member"));
        extension.setOldNickname(parser.getAttributeValue("", "oldNickname"));
        extension.setNewNickname(parser.getAttributeValue("", "newNickname"));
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
