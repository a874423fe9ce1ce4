/*
 * A plain record of one past session. The constructor sets its core details, setLocationInfo and
 * setEvaluate fill in the rest later, and every field is also public for direct access.
 */
package com.quavenia.jivesoftware.smackx.workgroup.ext.history;

import java.util.Date;

/**
 * One past chat session of an agent, as listed in a chat-session history.
 */
public class AgentChatSession {

    public Date startDate;
    public long duration;
    public String visitorsName;
    public String visitorsEmail;
    public String sessionID;
    public String question;
    public String ip;
    public String ipLocator;
    public String sequence;
    public String resource;
    public boolean evaluate;

    public AgentChatSession(Date startDate, long duration, String visitorsName, String visitorsEmail, String sessionID,
            String question) {
        this.startDate = startDate;
        this.duration = duration;
        this.visitorsName = visitorsName;
        this.visitorsEmail = visitorsEmail;
        this.sessionID = sessionID;
        this.question = question;
    }

    /**
     * Until this is called, ip, ipLocator, sequence and resource stay null; evaluate likewise
     * stays false until setEvaluate is called.
     */
    public void setLocationInfo(String ip, String ipLocator, String sequence, String resource) {
        this.ip = ip;
        this.ipLocator = ipLocator;
        this.sequence = sequence;
        this.resource = resource;
    }

    public void setEvaluate(boolean evaluate) {
        this.evaluate = evaluate;
    }
}
