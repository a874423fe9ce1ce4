/*
 * Represents an offlineReception element whose prompt attribute is read by the nested provider and
 * exposed through getPrompt. The provider writes the private field directly, as the class has no
 * setter. Serializing writes an empty element in the same namespace, so the prompt is not part of
 * the output.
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

public final class OfflineReceptionExtension implements ExtensionElement {
    /**
     * 获取客服离线提示
     * @return 离线提示
     */
    public final String getPrompt() {
        return prompt;
    }

    /**
     * Assigned only by the nested provider; null when the incoming element has no prompt
     * attribute.
     */
    private String prompt;

    @Override
    public final String getElementName() {
        return "offlineReception";
    }

    @Override
    public final String getNamespace() {
        return "jx:mcs:offlineReception";
    }

    @Override
    public final CharSequence toXML() {
        // The builder adds the element name and namespace; closing right after the angle bracket
        // gives an element with no attributes and no children.
        final XmlStringBuilder xmlStringBuilder = new XmlStringBuilder(this);
        xmlStringBuilder.rightAngleBracket();

        xmlStringBuilder.closeElement(getElementName());
        return xmlStringBuilder;
    }

    public static final class OfflineReceptionExtensionProvider extends ExtensionElementProvider {

        @Override
        public final Element parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
            final OfflineReceptionExtension offlineReceptionExtension = new OfflineReceptionExtension();

            // Reads the attribute from the current start tag in the empty namespace, which matches
            // an unprefixed prompt attribute.
            offlineReceptionExtension.prompt = parser.getAttributeValue("", "prompt");

            return offlineReceptionExtension;
        }
    }
}
