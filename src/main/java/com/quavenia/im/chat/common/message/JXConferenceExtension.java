/*
 * Writes conference call details as a "participants" element in the "jx:groupchat:conference"
 * namespace. Each participant and member becomes its own child element. The call type, caller and
 * conference id follow the lists. Only toXML is shown here, and no parsing.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import java.util.List;

public class JXConferenceExtension implements ExtensionElement {

	public static final String NAME = "participants";
    public static final String NAMESPACE = "jx:groupchat:conference";
    
    /**
     * Child element names; NAME_PARTICIPANTS and NAME_MEMBERS each produce one repeated child per
     * list entry.
     */
    final static String NAME_CALLER = "caller";
    final static String NAME_CONFERENCE_ID = "id";
    final static String NAME_CALL_TYPE = "type";
    final static String NAME_PARTICIPANTS = "p";
    final static String NAME_MEMBERS = "m";
    
    private String caller;
    private String conferenceId;
    private String callType;
    private List<String> participants;
    private List<String> members;
    
	public String getCallType() {
		return callType;
	}

	public String getCaller() {
		return caller;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	@Override
	public String getElementName() {
		return NAME;
	}

	public List<String> getMembers() {
		return members;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public List<String> getParticipants() {
		return participants;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	public void setMembers(List<String> members) {
		this.members = members;
	}

	public void setParticipants(List<String> participants) {
		this.participants = participants;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngleBracket();
		
		// A null list is skipped entirely, and an empty list adds no children; list order is kept.
		if(participants != null){
			for(String p : participants){
				xml.optElement(NAME_PARTICIPANTS, p);
			}
		}
		if(members != null){
			for(String m : members){
				xml.optElement(NAME_MEMBERS,  m);
			}
		}
		// Order is fixed: all p children, all m children, then type, caller and id. For example,
		// participants [a, b] and members [c] give p a, p b, m c, then the three scalar children.
		xml.optElement(NAME_CALL_TYPE, getCallType());
		xml.optElement(NAME_CALLER, getCaller());
		xml.optElement(NAME_CONFERENCE_ID, getConferenceId());
		xml.closeElement(getElementName());
		
		return xml;
	}

}
