/*
 * Builds one content element of a jingle IQ: creator and name attributes wrapping an optional
 * description. JingleProvider creates it from parsed attributes and sets the description
 * afterwards; JingleSession reads the name as the media name and the description text as the
 * remote offer or answer.
 */
package com.quavenia.im.av.jingle.packet;

import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

/**
 * One medium of a session: &lt;content creator="initiator|responder" name="audio"&gt; with its
 * description. The name is the call type (JXCallType name).
 */
public class JingleContent implements Element {

	public static final String NODENAME = "content";

	private final String creator;
	private final String name;
	private JingleContentDescription description;

	public JingleContent(String creator, String name) {
		this.creator = creator;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public JingleContentDescription getDescription() {
		return description;
	}

	public void setDescription(JingleContentDescription description) {
		this.description = description;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		// optAttribute leaves out a null creator or name, so a parsed content missing either
		// attribute is written without it.
		xml.halfOpenElement(NODENAME).optAttribute("creator", creator).optAttribute("name", name).rightAngleBracket();
		xml.optElement(description);
		xml.closeElement(NODENAME);
		return xml;
	}
}
