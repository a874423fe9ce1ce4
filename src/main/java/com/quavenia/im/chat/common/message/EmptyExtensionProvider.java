/*
 * Consumes an element and everything inside it without reading any value, then returns a fresh
 * UnSubscribedExtension, so only the element's presence matters to the caller.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class EmptyExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
        final UnSubscribedExtension unSubscribedExtension = new UnSubscribedExtension();

        outerloop:
        while (true) {
            // Start tags and text are skipped; only the end tag at the starting depth ends the
            // loop, leaving the parser on the element's own closing tag.
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    if (parser.getDepth() == depth) {
                        break outerloop;
                    }
                    break;
            }
        }

        return unSubscribedExtension;
    }
}
