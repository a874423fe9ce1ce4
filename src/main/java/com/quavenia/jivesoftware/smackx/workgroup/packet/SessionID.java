/*
 * Carries a workgroup chat session identifier as a packet extension, along with optional routing
 * details: type, caller location, sequence, resource, user JID and a survey flag. The nested
 * Provider builds an instance from the attributes of an incoming session element. toXML writes
 * only the session id back out, so the other fields arrive only through parsing or the setters.
 */
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SessionID implements ExtensionElement {
	
	public static final String NAMESPACE = "http://jivesoftware.com/protocol/workgroup";
	public static final String ELEMENT_NAME = "session";
	
	public static final String RECALL_SESSION = "recall";
	public static final String RECALL_TRANSFER = "transfer";
	
    /**
     * Every field except sessionID stays null, or false for the flag, until a setter or the
     * Provider fills it.
     */
    private String sessionID;
    private String type;
    private String ip;
    private String ipLocator;
    private String sequence;
    private String resource;
    private String userJID;
    
    private boolean isSendSatisfySurvey;

    public SessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String getIp() {
    	return ip;
    }
    
    public String getIpLocator(){
    	return ipLocator;
    }
    
    public String getNamespace() {
        return NAMESPACE;
    }
    
    public String getResource(){
    	return resource;
    }
    
    public String getSequence(){
    	return sequence;
    }

    public String getSessionID() {
        return sessionID;
    }
    
    public String getType(){
    	return type;
    }
    
    public String getUserJID(){
    	return userJID;
    }
    
    public boolean isSendSatisfySurvey(){
    	return isSendSatisfySurvey;
    }

    /**
     * The four location values are always replaced together, and passing null clears that value.
     */
    public void setLocationInfo(String ip, String ipLocator, String sequence, String resource) {
    	this.ip = ip;
    	this.ipLocator = ipLocator;
    	this.sequence = sequence;
    	this.resource = resource;
    }
    
    public void setSendSatisfySurvey(boolean isSendSurvey){
    	this.isSendSatisfySurvey = isSendSurvey;
    }
    
    public void setType(String type){
    	this.type = type;
    }
    
    public void setUserJID(String userJID){
    	this.userJID = userJID;
    }
    
    /**
     * Produces an empty element such as <session xmlns="..." id="abc123"/>; type, location, user
     * JID and the survey flag are not written.
     */
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" ");
        buf.append("xmlns=\"").append(NAMESPACE).append("\" ");
        buf.append("id=\"").append(getSessionID()).append("\"");
        buf.append("/>");
        return buf.toString();
    }

    public static class Provider extends ExtensionElementProvider<SessionID> {

        public Provider() {
            super();
        }

        /**
         * Reads every value from attributes of the current start tag, so the parser must sit on
         * that tag when called; an absent attribute gives null for its field.
         */
        public SessionID parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
			String sessionID = parser.getAttributeValue("", "id");
			String type = parser.getAttributeValue("", "type");
			String ip = parser.getAttributeValue("", "ip");
			String ipLocator = parser.getAttributeValue("", "ipLocator");
			String sequence = parser.getAttributeValue("", "sequence");
			String resource = parser.getAttributeValue("", "resource");
			String userJID = parser.getAttributeValue("", "userJID");
			String isSendSatisfySurvey = parser.getAttributeValue("", "sendSatisfySurvey");

			// Steps one event past the start tag; any child content is left unread.
			parser.next();
			SessionID sessionid = new SessionID(sessionID);
			sessionid.setType(type);
			sessionid.setLocationInfo(ip, ipLocator, sequence, resource);
			sessionid.setUserJID(userJID);
			// Only the exact text "Y" turns the survey flag on; "y", "yes" or a missing attribute
			// all give false.
			if ("Y".equals(isSendSatisfySurvey)) {
				sessionid.setSendSatisfySurvey(true);
			} else {
				sessionid.setSendSatisfySurvey(false);
			}
			return sessionid;
        }
    }
}
