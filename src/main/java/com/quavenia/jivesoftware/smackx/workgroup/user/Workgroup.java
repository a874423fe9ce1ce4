package com.quavenia.jivesoftware.smackx.workgroup.user;

import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.util.StringUtils;
import com.quavenia.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;
import com.quavenia.jivesoftware.smackx.workgroup.packet.UserID;
import com.quavenia.jivesoftware.smackx.xdata.FormField;
import com.quavenia.jivesoftware.smackx.xdata.packet.DataForm;

import java.util.Map;

/**
 * The visitor's side of one workgroup queue: joining and leaving it. Queue messages and
 * invitations are dispatched once per connection by WorkGroupManager, not here.
 */
public class Workgroup {

    private final String workgroupJID;
    private final XMPPConnection connection;
    private boolean departFromServer;

    public Workgroup(String workgroupJID, XMPPConnection connection) {
        this.workgroupJID = workgroupJID;
        this.connection = connection;
    }

    /**
     * Sends join-queue with the metadata and the control code (2 requests an agent, 1 transfers
     * to an agent, 3 to the robot) as fields of a submit form, plus the app channel if any.
     * Returns the server's answer, a RobotIQ when the robot serves the visitor.
     */
    public IQ joinQueue(Map<String, Object> metadata, String userID, int control, String appChannel)
            throws XMPPException, SmackException {
        DataForm form = new DataForm(DataForm.Type.submit);
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            form.addField(newField(entry.getKey(), String.valueOf(entry.getValue())));
        }
        form.addField(newField("control", String.valueOf(control)));
        JoinQueuePacket joinPacket = new JoinQueuePacket(form, userID, appChannel);
        joinPacket.setTo(workgroupJID);
        return connection.createPacketCollectorAndSend(joinPacket).nextResultOrThrow();
    }

    public void departQueue() throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        connection.createPacketCollectorAndSend(new DepartQueuePacket(workgroupJID)).nextResultOrThrow();
    }

    /**
     * Starts a new request: the server sends depart-queue when it hands the request to an agent,
     * and that first one must again be told apart from a removal from the queue.
     */
    public void setRquestAccepted() {
        departFromServer = false;
    }

    public boolean isIsdepartFromServer() {
        return departFromServer;
    }

    public void setIsdepartFromServer(boolean departFromServer) {
        this.departFromServer = departFromServer;
    }

    private static FormField newField(String variable, String value) {
        FormField field = new FormField(variable);
        field.addValue(value);
        return field;
    }

    private static class JoinQueuePacket extends IQ {

        private final DataForm form;
        private final String userID;
        private final String appChannel;

        JoinQueuePacket(DataForm form, String userID, String appChannel) {
            super("join-queue", "http://jabber.org/protocol/workgroup");
            setType(Type.set);
            this.form = form;
            this.userID = userID;
            this.appChannel = appChannel;
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.rightAngleBracket();
            xml.emptyElement("queue-notifications");
            if (userID != null) {
                xml.append(new UserID(userID).toXML());
            }
            xml.append(form.toXML());
            if (StringUtils.isNotEmpty(appChannel)) {
                xml.append(new JXMcsChannelExtension(appChannel).toXML());
            }
            return xml;
        }
    }
}
