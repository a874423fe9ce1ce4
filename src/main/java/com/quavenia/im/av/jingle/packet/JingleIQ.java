package com.quavenia.im.av.jingle.packet;

import com.quavenia.im.av.jingle.JingleActionEnum;
import com.quavenia.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.List;

/**
 * The signalling IQ of the "jx:jingle" dialect:
 * <pre>
 * &lt;jingle xmlns="jx:jingle" action="session-initiate" sid="..." initiator="caller full JID"&gt;
 *   &lt;content creator="initiator" name="audio"&gt;&lt;description type="sdp"&gt;...&lt;/description&gt;&lt;/content&gt;
 *   &lt;transport type="ice"&gt;&lt;candidate mid="audio" midx="0"&gt;candidate:...&lt;/candidate&gt;&lt;/transport&gt;
 *   &lt;reason&gt;busy&lt;/reason&gt;
 *   &lt;ringing/&gt;
 *   &lt;groupchat&gt;group room JID&lt;/groupchat&gt;&lt;calltype&gt;audio_conf&lt;/calltype&gt;
 * &lt;/jingle&gt;
 * </pre>
 * Each child is present only where its action uses it: content in session-initiate and
 * session-accept, transport in transport-info, reason in session-terminate, ringing in
 * session-info, groupchat and calltype in session-invite.
 */
public class JingleIQ extends IQ {

	public static final String ELEMENT = "jingle";
	public static final String NAMESPACE = "jx:jingle";
	public static final IQ.Type DEFAULT_IQ_TYPE = IQ.Type.set;

	private final JingleActionEnum action;
	private String sid;
	private String initiator;
	private final List<JingleContent> contents = new ArrayList<JingleContent>();
	private JingleTransport transport;
	private String reason;
	private boolean ringing;
	private String groupChatJid;
	private String callType;

	public JingleIQ(JingleActionEnum action) {
		super(ELEMENT, NAMESPACE);
		setType(DEFAULT_IQ_TYPE);
		this.action = action;
	}

	/**
	 * The key under which a session is found: a session's hashCode() is this value for its sid
	 * and initiator.
	 */
	public static int getSessionHash(String sid, String initiator) {
		int hash = 31 + (initiator == null ? 0 : initiator.hashCode());
		return 31 * hash + (sid == null ? 0 : sid.hashCode());
	}

	public JingleActionEnum getAction() {
		return action;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public List<JingleContent> getContents() {
		return contents;
	}

	public void addContents(List<JingleContent> contents) {
		this.contents.addAll(contents);
	}

	public void addContent(JingleContent content) {
		contents.add(content);
	}

	public JingleTransport getTransport() {
		return transport;
	}

	public void setTransport(JingleTransport transport) {
		this.transport = transport;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public boolean isRinging() {
		return ringing;
	}

	public void setRinging(boolean ringing) {
		this.ringing = ringing;
	}

	public void setGroupChatJid(String groupChatJid) {
		this.groupChatJid = groupChatJid;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.attribute("action", action.toString());
		xml.optAttribute("sid", sid);
		xml.optAttribute("initiator", initiator);
		xml.rightAngleBracket();
		xml.append(contents);
		xml.optElement(transport);
		xml.optElement("reason", reason);
		xml.condEmptyElement(ringing, "ringing");
		xml.optElement("groupchat", groupChatJid);
		xml.optElement("calltype", callType);
		return xml;
	}
}
