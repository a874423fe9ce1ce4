/*
 * Carries a work group's name and display name taken from attributes of an incoming ts element.
 * The nested provider reads both attributes and stores them through the setters. toXML returns
 * null instead of XML text, so these values appear only on the parsed object.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WorkGroupNameExtension implements ExtensionElement {

    public final String getWorkGroupName() {
        return workGroupName;
    }

    public final void setWorkGroupName(String workGroupName) {
        this.workGroupName = workGroupName;
    }

    public final String getWorkGroupDisplayName() {
        return workGroupDisplayName;
    }

    public final void setWorkGroupDisplayName(String workGroupDisplayName) {
        this.workGroupDisplayName = workGroupDisplayName;
    }

    private String workGroupName;

    private String workGroupDisplayName;


    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:xWorkGroupName";
    }

    @Override
    public final CharSequence toXML() {
        return null;
    }

    public static final class WorkGroupNameExtensionProvider extends ExtensionElementProvider {

        @Override
        public final Element parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
            final WorkGroupNameExtension workGroupNameExtension = new WorkGroupNameExtension();

            // Both attributes are read from the current start tag in the empty namespace; either
            // is null when absent, and the setters store that null unchanged.
            String workGroupName = parser.getAttributeValue("", "workGroupName");
            String workGroupDisplayName = parser.getAttributeValue("", "workGroupDisplayName");

            workGroupNameExtension.setWorkGroupName(workGroupName);
            workGroupNameExtension.setWorkGroupDisplayName(workGroupDisplayName);

            return workGroupNameExtension;
        }
    }
}
