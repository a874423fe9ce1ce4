/*
 * Turns a conference extension element into a JXConferenceExtension. The id, type and caller
 * children each fill one field, while every m child and every p child adds one entry to the member
 * or participant list. The lists are built during the event loop and handed over once parsing
 * stops at the closing tag found at the starting depth.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ConferenceExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
        final JXConferenceExtension conferenceExtension = new JXConferenceExtension();
        // Created before the loop and set after it, so the extension always gets non-null lists,
        // empty when the element has no m or p children.
        final List<String> members = new ArrayList<>();
        final List<String> participants = new ArrayList<>();

        outerloop:
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    // A repeated id, type or caller child overwrites the earlier value; unknown
                    // child names fall through the switch and are skipped.
                    switch (parser.getName()) {
                        case "id":
                            conferenceExtension.setConferenceId(parser.nextText());
                            break;
                        case "type":
                            conferenceExtension.setCallType(parser.nextText());
                            break;
                        case "caller":
                            conferenceExtension.setCaller(parser.nextText());
                            break;
                        case "m":
                            members.add(parser.nextText());
                            break;
                        case "p":
                            participants.add(parser.nextText());
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // With starting depth d, children close at depth d+1 and do not stop the loop;
                    // only the element's own end tag at depth d ends it.
                    if (parser.getDepth() == depth) {
                        break outerloop;
                    }
                    break;
            }
        }

        // Lists are passed over only after the whole element is read, so an m or p child anywhere
        // in the element still lands in them.
        conferenceExtension.setMembers(members);
        conferenceExtension.setParticipants(participants);

        return conferenceExtension;
    }

}
