/*
 * Builds a MUCUser from a parser positioned on its x start tag. It walks the children up to the
 * matching end tag and fills one field per known child name. Invite and apply children go through
 * parseAddressed, and item and destroy go through MUCParserUtils.
 */
package com.quavenia.jivesoftware.smackx.muc.provider;

import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses muc#user: invite, apply, item, status codes and destroy (other children are skipped).
 */
public class MUCUserProvider extends ExtensionElementProvider<MUCUser> {

    @Override
    public MUCUser parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        MUCUser mucUser = new MUCUser();
        // The loop stops at the END_TAG at initialDepth, which is the x element's own closing tag.
        // Only start tags are acted on, and a repeated child replaces the earlier one, except
        // status codes, which accumulate.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
            case "invite":
                mucUser.setInvite(parseAddressed(parser, new MUCUser.Invite()));
                break;
            case "apply":
                MUCUser.Apply apply = new MUCUser.Apply();
                // The type is read while the parser still sits on the apply start tag, because
                // parseAddressed moves past it.
                apply.setApplyType(parser.getAttributeValue("", "type"));
                mucUser.setApply(parseAddressed(parser, apply));
                break;
            case "item":
                mucUser.setItem(MUCParserUtils.parseItem(parser));
                break;
            case "status":
                // An absent or non-numeric code makes parseInt throw NumberFormatException, which
                // ends the parse.
                mucUser.addStatusCode(Integer.parseInt(parser.getAttributeValue("", "code")));
                break;
            case "destroy":
                mucUser.setDestroy(MUCParserUtils.parseDestroy(parser));
                break;
            default:
                break;
            }
        }
        return mucUser;
    }

    private static <T extends MUCUser.Addressed> T parseAddressed(XmlPullParser parser, T element) throws XmlPullParserException, IOException {
        element.setTo(parser.getAttributeValue("", "to"));
        element.setFrom(parser.getAttributeValue("", "from"));
        // This is the depth of the child's start tag. The loop stops at its matching end tag, so
        // the outer loop resumes with the next sibling; if there are several reason children, the
        // last one wins.
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "reason".equals(parser.getName())) {
                element.setReason(parser.nextText());
            }
        }
        return element;
    }
}
