/*
 * Turns an incoming ts element into a SessionElement by copying only its id and text attributes;
 * nothing inside the element is read.
 */
package com.quavenia.im.chat.mcs;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SessionElementProvider extends ExtensionElementProvider {

	public SessionElementProvider() {
	}
	
	@Override
	public final Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		SessionElement element = new SessionElement();
		// Attributes are looked up with an empty namespace; a missing one comes back null, which
		// SessionElement.toXML then leaves out.
		String id = parser.getAttributeValue("", "id"); 
		String text = parser.getAttributeValue("", "text"); 
		element.setId(id);
		element.setText(text);
		return element;
	}
}
