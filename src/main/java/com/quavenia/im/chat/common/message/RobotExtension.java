/*
 * Wraps a robot element whose action attribute the nested provider copies into a private field
 * read through getAction. Serializing writes an empty robot element in its namespace, so the
 * action is not included in the output.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RobotExtension implements ExtensionElement {
    /**
     * 获取机器人动作
     * @return 机器人动作
     */
    public final String getAction() {
        return action;
    }

    /**
     * Set only by the nested provider, since the class offers no setter; null when the attribute
     * is absent.
     */
    private String action;

    @Override
    public final String getElementName() {
        return "robot";
    }

    @Override
    public final String getNamespace() {
        return "jx:mcs:robot";
    }

    @Override
    public final CharSequence toXML() {
        final XmlStringBuilder xmlStringBuilder = new XmlStringBuilder(this);
        xmlStringBuilder.rightAngleBracket();

        xmlStringBuilder.closeElement(getElementName());
        return xmlStringBuilder;
    }

    public static final class RobotExtensionProvider extends ExtensionElementProvider {

        @Override
        public final Element parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
            final RobotExtension robotExtension = new RobotExtension();

            // Takes the action from the current start tag in the empty namespace; attributes and
            // children other than action are not looked at.
            robotExtension.action = parser.getAttributeValue("", "action");

            return robotExtension;
        }
    }
}
