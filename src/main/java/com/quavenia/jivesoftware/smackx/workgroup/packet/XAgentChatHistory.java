/*
 * Models an agent's chat history exchange as an IQ whose child element is x-chat-sessions. A
 * request is built with an agent JID, a session limit and an optional start date, and is
 * serialized as attributes of an empty child element. A reply is read by InternalProvider, which
 * walks each chat-session child, builds an AgentChatSession from its sub-elements and appends it
 * to the history's list.
 */
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.provider.IQProvider;
import com.quavenia.jivesoftware.smackx.workgroup.ext.history.AgentChatSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XAgentChatHistory extends IQ {

	public static final String ELEMENT_NAME = "x-chat-sessions";

	public static final String NAMESPACE = "http://jivesoftware.com/protocol/workgroup";

	/**
	 * Filled only through addChatSession; the getter hands out this same list, so callers see and
	 * can change it.
	 */
	private List<AgentChatSession> agentChatSessions = new ArrayList<AgentChatSession>();

	private int maxSessions;

	/**
	 * Milliseconds since the epoch, as given by Date.getTime; 0 when no start date was supplied.
	 */
	private long startDate;

	private String agentJID;

	/**
	 * Used by the provider; leaves agentJID null and maxSessions 0.
	 */
	public XAgentChatHistory() {
		super(ELEMENT_NAME, NAMESPACE);
	}

	public XAgentChatHistory(String agentJID, int maxSessions) {
		this();
		this.agentJID = agentJID;
		this.maxSessions = maxSessions;
		this.startDate = 0;
	}

	public XAgentChatHistory(String agentJID, int maxSessions, Date startDate) {
		this();
		this.agentJID = agentJID;
		this.maxSessions = maxSessions;
		// A null startDate throws NullPointerException here.
		this.startDate = startDate.getTime();
	}

	public void addChatSession(AgentChatSession agentChatSession) {
		agentChatSessions.add(agentChatSession);
	}

	public Collection<AgentChatSession> getAgentChatSessions() {
		return agentChatSessions;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
		buf.append(" agentJID=\"" + agentJID + "\"");
		buf.append(" maxSessions=\"" + maxSessions + "\"");
		buf.append(" startDate=\"" + startDate + "\"");
		buf.setEmptyElement();
		return buf;

	}

	public static class InternalProvider extends IQProvider<XAgentChatHistory> {

		/**
		 * Collects the child elements of one chat-session until its end tag; unknown elements are
		 * skipped, and missing ones leave null, or 0 for duration.
		 */
		private AgentChatSession parseChatSetting(XmlPullParser parser) throws XmlPullParserException, IOException {
			boolean done = false;

			Date date = null;
			long duration = 0;

			String visitorsName = null;
			String visitorsEmail = null;
			String sessionID = null;
			String question = null;

			String ip = null;
			String ipLocator = null;
			String sequence = null;
			String resource = null;

			String isSendSatisfySurvey = null;

			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG && "date".equals(parser.getName())) {
					// The date text is epoch milliseconds, so "1000" becomes one second past the
					// epoch; non-numeric text throws NumberFormatException.
					long dateLong = Long.valueOf(parser.nextText());
					date = new Date(dateLong);
				} else if (eventType == XmlPullParser.START_TAG && "duration".equals(parser.getName())) {
					duration = Long.valueOf(parser.nextText());
				} else if (eventType == XmlPullParser.START_TAG && "visitorsName".equals(parser.getName())) {
					visitorsName = parser.nextText();
				} else if (eventType == XmlPullParser.START_TAG && "visitorsEmail".equals(parser.getName())) {
					visitorsEmail = parser.nextText();
				} else if (eventType == XmlPullParser.START_TAG && "sessionID".equals(parser.getName())) {
					sessionID = parser.nextText();
				} else if (eventType == XmlPullParser.START_TAG && "question".equals(parser.getName())) {
					question = parser.nextText();
				} else if (eventType == XmlPullParser.START_TAG && "ip".equals(parser.getName())) {
					ip = parser.nextText();
				} else if (eventType == XmlPullParser.START_TAG && "ipLocator".equals(parser.getName())) {
					ipLocator = parser.nextText();
				} else if (eventType == XmlPullParser.START_TAG && "sequence".equals(parser.getName())) {
					sequence = parser.nextText();
				} else if (eventType == XmlPullParser.START_TAG && "resource".equals(parser.getName())) {
					resource = parser.nextText();
				} else if (eventType == XmlPullParser.START_TAG && "sendSatisfySurvey".equals(parser.getName())) {
					isSendSatisfySurvey = parser.nextText();
				} else if (eventType == XmlPullParser.END_TAG && "chat-session".equals(parser.getName())) {
					done = true;
				}
			}

			AgentChatSession agentChatSession = new AgentChatSession(date, duration, visitorsName, visitorsEmail,
					sessionID, question);

			agentChatSession.setLocationInfo(ip, ipLocator, sequence, resource);

			// Only the exact text "Y" sets evaluate to true; anything else, including a missing
			// element, gives false.
			if ("Y".equals(isSendSatisfySurvey)) {
				agentChatSession.setEvaluate(true);
			} else {
				agentChatSession.setEvaluate(false);
			}

			return agentChatSession;
		}

		public XAgentChatHistory parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException,
				IOException {

			// The parser must still be on the x-chat-sessions start tag, since the loop below
			// steps forward from it.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException("Parser not in proper position, or bad XML.");
			}
			XAgentChatHistory chatHistory = new XAgentChatHistory();

			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG && "chat-session".equals(parser.getName())) {
					chatHistory.addChatSession(parseChatSetting(parser));
				} else if (eventType == XmlPullParser.END_TAG && "x-chat-sessions".equals(parser.getName())) {
					done = true;
				}
			}
			return chatHistory;
		}
	}
}
