/*
 * Models the IQ child element robot in namespace jx:mcs:robot, which names the robot account and
 * the agent nickname. Serialization writes both as optional attributes of an empty element. The
 * nested provider reads them back from the start tag, so the attribute names must stay the same in
 * both places.
 */
package com.quavenia.im.chat.mcs.extension;

import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Answer to join-queue when a robot serves the visitor:
 * <robot xmlns="jx:mcs:robot" robotUsername="..." agentNick="..."/>.
 */
public final class RobotIQ extends IQ {

    public String robotUsername;
    public String agentNick;

    public RobotIQ() {
        super("robot", "jx:mcs:robot");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.optAttribute("robotUsername", robotUsername);
        xml.optAttribute("agentNick", agentNick);
        // There is no child content, and a null field is left out of the XML.
        xml.setEmptyElement();
        return xml;
    }

    public static final class Provider extends IQProvider<RobotIQ> {

        @Override
        public RobotIQ parse(XmlPullParser parser, int initialDepth) {
            RobotIQ robotIQ = new RobotIQ();
            // An absent attribute gives a null field.
            robotIQ.robotUsername = parser.getAttributeValue("", "robotUsername");
            robotIQ.agentNick = parser.getAttributeValue("", "agentNick");
            return robotIQ;
        }
    }
}
