/*
 * Builds a JXConferencePtcptExtension whose username is the text content of the parsed element,
 * taken with a single nextText call instead of an event loop over child tags.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ConferencePtcptExtensionProvider extends ExtensionElementProvider {
    private final String elementName;

    public ConferencePtcptExtensionProvider() {
        super();
        elementName = "ptcpt";
    }

    /**
     * 直接解析然后转换
     * @param parser
     * @throws XmlPullParserException
     * @throws IOException
     * @throws SmackException
     */
    private static JXConferencePtcptExtension parseUsername(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        final JXConferencePtcptExtension extension = new JXConferencePtcptExtension();
        // Any exception while reading the text is logged under the conference module and
        // swallowed, so the caller still gets an extension, just without a username set.
        try {

            extension.setUsername(parser.nextText());

        } catch (Exception e) {
            JXLog.e(JXLog.Module.conference, "ptcpt", "parse", e.getMessage(), e);
        }

        return extension;
    }

    @Override
    public final Element parse(final XmlPullParser parser, final int depth) throws XmlPullParserException, IOException, SmackException {
        // The depth argument is not consulted; the whole result comes from the element's text via
        // parseUsername.
        return parseUsername(parser);
    }

}
