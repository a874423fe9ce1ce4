/*
 * Carries a chat-state string as the "state" attribute of an "sp" element in the
 * "urn:xmpp:prepare" namespace. toXML writes the element with no child content. Provider builds an
 * instance from an incoming element using only that attribute.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import org.xmlpull.v1.XmlPullParser;

/**
 * 聊天状态消息扩展
 */
public final class JXChatStateExtension implements ExtensionElement {

    public static class Provider extends ExtensionElementProvider<JXChatStateExtension> {
        @Override
        public JXChatStateExtension parse(XmlPullParser parser, int initialDepth) {
            // The attribute is read with an empty namespace; XmlPullParser returns null when the
            // attribute is missing.
            String state = parser.getAttributeValue("", "state");
            return new JXChatStateExtension(state);
        }
    }
    
    /**
     * Known state values, such as composing, gone and recording, for the state string.
     */
    public static class JXChatState {
        public static final String composing = "composing";
        public static final String gone = "gone";
        public static final String recording = "recording";
    }

    private final String state;

    public JXChatStateExtension(String state) {
        this.state = state;
    }

    @Override
    public final String getElementName() {
        return "sp";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:prepare";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("state", state);
        // Ends the start tag and then writes a separate close tag, giving an element with
        // attribute state and no content.
        xml.rightAngleBracket();
        xml.closeElement(getElementName());
        return xml;
    }

}
