/*
 * Parses a chatroom extension element from a pull parser into a ChatroomExtension, copying the
 * text of its type child into the value field.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ChatroomExtensionProvider extends ExtensionElementProvider {
    @Override
    public final Element parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
        final ChatroomExtension chatroomExtension = new ChatroomExtension();

        // Reads events until the END_TAG at the starting depth, which is the element's own closing
        // tag; closing tags of children sit one level deeper and are passed over.
        outerloop:
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    // Only a type child is used and other names are ignored; if several type
                    // children appear the last one wins, and with none the value is never set.
                    switch (parser.getName()) {
                        case "type":
                            chatroomExtension.setValue(parser.nextText());
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getDepth() == depth) {
                        break outerloop;
                    }
                    break;
            }
        }

        return chatroomExtension;
    }
}
