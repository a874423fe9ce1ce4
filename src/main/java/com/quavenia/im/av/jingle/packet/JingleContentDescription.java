/*
 * Holds a typed block of media text and writes it as a description element, escaping the text so
 * characters in the session description stay valid XML. SDP is the only subtype and fixes the type
 * to "sdp", which is also the only type JingleProvider turns into a description.
 */
package com.quavenia.im.av.jingle.packet;

import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Media description of a content: &lt;description type="sdp"&gt;session description text&lt;/description&gt;.
 */
public abstract class JingleContentDescription implements Element {

	public static final String NODENAME = "description";

	private final String type;
	private final String text;

	protected JingleContentDescription(String type, String text) {
		this.type = type;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(NODENAME).attribute("type", type).rightAngleBracket();
		xml.escape(text);
		xml.closeElement(NODENAME);
		return xml;
	}

	/**
	 * A WebRTC session description (offer or answer).
	 */
	public static class SDP extends JingleContentDescription {

		public static final String TYPE = "sdp";

		public SDP(String sdp) {
			super(TYPE, sdp);
		}
	}
}
