/*
 * Builds a JingleIQ by reading the attributes of the jingle element, then walking each start tag
 * beneath it until the element's own end tag.
 */
package com.quavenia.im.av.jingle.provider;

import com.quavenia.im.av.jingle.JingleActionEnum;
import com.quavenia.im.av.jingle.packet.JingleContent;
import com.quavenia.im.av.jingle.packet.JingleContentDescription;
import com.quavenia.im.av.jingle.packet.JingleIQ;
import com.quavenia.im.av.jingle.packet.JingleTransport;
import com.quavenia.im.av.jingle.packet.JingleTransportCandidate;
import com.quavenia.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses &lt;jingle xmlns="jx:jingle"&gt; into a JingleIQ (the form is described on JingleIQ).
 * Elements it does not know are skipped.
 */
public class JingleProvider extends IQProvider<JingleIQ> {

	@Override
	public JingleIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		// getAction yields null for an action name the dialect lacks, so such an IQ carries a null
		// action.
		JingleIQ iq = new JingleIQ(JingleActionEnum.getAction(parser.getAttributeValue("", "action")));
		iq.setSid(parser.getAttributeValue("", "sid"));
		iq.setInitiator(parser.getAttributeValue("", "initiator"));

		// Most recent content; a following description attaches to it, and a description seen
		// before any content is skipped.
		JingleContent content = null;
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (JingleContent.NODENAME.equals(name)) {
					content = new JingleContent(parser.getAttributeValue("", "creator"), parser.getAttributeValue("", "name"));
					iq.addContent(content);
				} else if (JingleContentDescription.NODENAME.equals(name) && content != null
						&& JingleContentDescription.SDP.TYPE.equals(parser.getAttributeValue("", "type"))) {
					// nextText consumes the text and its end tag; only descriptions of type sdp
					// are kept.
					content.setDescription(new JingleContentDescription.SDP(parser.nextText()));
				} else if (JingleTransport.NODENAME.equals(name)) {
					// Every transport element becomes ICE whatever its type; a second one replaces
					// the first.
					iq.setTransport(new JingleTransport.ICE());
				} else if (JingleTransportCandidate.NODENAME.equals(name) && iq.getTransport() != null) {
					String mid = parser.getAttributeValue("", "mid");
					// A missing or non-numeric midx makes parseInt throw, failing the whole parse.
					int midx = Integer.parseInt(parser.getAttributeValue("", "midx"));
					iq.getTransport().addCandidate(new JingleTransportCandidate(mid, midx, parser.nextText()));
				} else if ("reason".equals(name)) {
					iq.setReason(parser.nextText());
				} else if ("ringing".equals(name)) {
					iq.setRinging(true);
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
				// Only the jingle element's own end tag sits at initialDepth; nested end tags are
				// deeper and pass by.
				break;
			}
		}
		return iq;
	}
}
