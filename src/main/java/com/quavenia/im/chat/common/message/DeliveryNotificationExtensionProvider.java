/*
 * Turns a delivery-notification element into a DeliveryNotificationExtension. It walks pull-parser
 * events from the start tag until the matching end tag, copying the text of id and status
 * children. Other child elements are passed over.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DeliveryNotificationExtensionProvider extends ExtensionElementProvider<DeliveryNotificationExtension> {
    @Override
    public DeliveryNotificationExtension parse(XmlPullParser parser, int initialDepth) throws
            XmlPullParserException, IOException, SmackException {
        DeliveryNotificationExtension extension = new DeliveryNotificationExtension();
        while (true) {
            int eventType = parser.next();
            String name;
            switch(eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    switch (name) {
                        case "id":
                            // nextText reads the child's text and leaves the parser on that
                            // child's end tag. That end tag is deeper than initialDepth, so it
                            // does not end the loop.
                            extension.setId(parser.nextText());
                            break;
                        case "status":
                            extension.setStatus(parser.nextText());
                            break;
                        default:
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the extension's own closing tag sits at initialDepth. Any deeper end
                    // tag from nested or unknown children just continues the loop.
                    if (parser.getDepth() == initialDepth) {
                        return extension;
                    }
                    break;
            }
        }
    }
}
