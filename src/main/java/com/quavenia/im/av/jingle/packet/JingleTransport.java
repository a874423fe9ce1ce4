/*
 * Collects transport candidates and writes them inside a transport element tagged with its type;
 * an empty list gives an empty transport element. getCandidates returns the live list, which
 * JingleSession walks to notify listeners once per candidate. ICE is the only subtype, and
 * JingleProvider creates an ICE transport for every transport element, whatever its type attribute
 * says.
 */
package com.quavenia.im.av.jingle.packet;

import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Transport candidates of a transport-info: &lt;transport type="ice"&gt;&lt;candidate .../&gt;*&lt;/transport&gt;.
 */
public abstract class JingleTransport implements Element {

	public static final String NODENAME = "transport";

	private final String type;
	private final List<JingleTransportCandidate> candidates = new ArrayList<JingleTransportCandidate>();

	protected JingleTransport(String type) {
		this.type = type;
	}

	public void addCandidate(JingleTransportCandidate candidate) {
		candidates.add(candidate);
	}

	public List<JingleTransportCandidate> getCandidates() {
		return candidates;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(NODENAME).attribute("type", type).rightAngleBracket();
		xml.append(candidates);
		xml.closeElement(NODENAME);
		return xml;
	}

	/**
	 * ICE candidates as WebRTC gathers them.
	 */
	public static class ICE extends JingleTransport {

		public static final String TYPE = "ice";

		public ICE() {
			super(TYPE);
		}
	}
}
