/*
 * Defines an empty leaveword marker element in the jx:mcs:leaveword namespace, together with its
 * nested provider. toXML writes only the opening tag with its namespace and the matching close
 * tag. The provider answers every parse with a new instance and reads neither attributes nor
 * children, so the element conveys presence only.
 */
package com.quavenia.im.chat.mcs.extension;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LeaveWordElement implements ExtensionElement {

    @Override
    public String getElementName() {
        return "leaveword";
    }

    @Override
    public String getNamespace() {
        return "jx:mcs:leaveword";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.rightAngleBracket();
        buf.closeElement(getElementName());
        return buf;
    }

    public static final class LeaveWordElementProvider extends ExtensionElementProvider {
        @Override
        public Element parse(XmlPullParser parser, int initialDepth)throws XmlPullParserException, IOException, SmackException {
            return new LeaveWordElement();
        }
    }
}
