/*
 * Reads a conference termination element into a JXConferenceTerminationExtension, taking the
 * conference id and the reason from its id and reason children and ignoring any other child.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ConferenceTerminationExtensionProvider extends ExtensionElementProvider {
    @Override
    public final Element parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
        final JXConferenceTerminationExtension terminationExtension = new JXConferenceTerminationExtension();

        // Loops until the closing tag at the starting depth; end tags of the id and reason
        // children are one level deeper and do not stop it.
        outerloop:
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "id":
                            terminationExtension.setConferenceId(parser.nextText());
                            break;
                        // This case has no break of its own and runs into default, which only
                        // breaks, so the result is the same as in the id case.
                        case "reason":
                            terminationExtension.setReason(parser.nextText());
                        default:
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

        return terminationExtension;
    }
}
