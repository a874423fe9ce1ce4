/*
 * Immutable ICE candidate that JingleProvider builds from parsed XML and JingleSession hands to
 * its listeners one at a time.
 */
package com.quavenia.im.av.jingle.packet;

import com.quavenia.jivesoftware.smack.packet.Element;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

/**
 * One ICE candidate: &lt;candidate mid="audio" midx="0"&gt;candidate line&lt;/candidate&gt;, the fields of a
 * WebRTC IceCandidate (sdpMid, sdpMLineIndex, sdp).
 */
public class JingleTransportCandidate implements Element {

	public static final String NODENAME = "candidate";

	public final String mid;
	public final int midx;
	public final String sdp;

	public JingleTransportCandidate(String mid, int midx, String sdp) {
		this.mid = mid;
		this.midx = midx;
		this.sdp = sdp;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		// midx is written every time, mid only when non-null; the candidate line is escaped as
		// element text.
		xml.halfOpenElement(NODENAME).optAttribute("mid", mid).attribute("midx", midx).rightAngleBracket();
		xml.escape(sdp);
		xml.closeElement(NODENAME);
		return xml;
	}
}
