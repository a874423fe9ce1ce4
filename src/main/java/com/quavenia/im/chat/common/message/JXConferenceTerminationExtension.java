/*
 * Writes a "termination" element in the same "jx:groupchat:conference" namespace as
 * JXConferenceExtension. It holds a conference id child and a reason child, built through setters;
 * no parsing is shown.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public class JXConferenceTerminationExtension implements ExtensionElement{

	public static final String NAME = "termination";
    public static final String NAMESPACE = "jx:groupchat:conference";
    
    /**
     * Uses the same "id" child name that JXConferenceExtension uses for its conference id.
     */
    final static String NAME_CONFERENCE_ID = "id";
    final static String NAME_REASON = "reason";
    
    private String conferenceId;
    private String reason;
    
	public String getConferenceId() {
		return conferenceId;
	}

	@Override
	public String getElementName() {
		return NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public String getReason() {
		return reason;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngleBracket();

		// The id child comes before the reason child. For example, id "c1" and reason "r" give
		// termination containing id c1 and then reason r.
		xml.optElement(NAME_CONFERENCE_ID, getConferenceId());
		xml.optElement(NAME_REASON, getReason());
		xml.closeElement(getElementName());

		return xml;
	}
}
