package com.quavenia.im.av.jingle.packet;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Jingle-specific condition carried in an IQ error, e.g. &lt;out-of-order xmlns="jx:jingle:errors"/&gt;.
 */
public class JingleError implements ExtensionElement {

	public static final String NAMESPACE = "jx:jingle:errors";

	/**
	 * The action does not fit the state of the session.
	 */
	public static final JingleError OUT_OF_ORDER = new JingleError("out-of-order");

	private final String message;

	private JingleError(String message) {
		this.message = message;
	}

	@Override
	public String getElementName() {
		return message;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.closeEmptyElement();
		return xml;
	}
}
