package com.quavenia.jivesoftware.smackx.workgroup;

import java.util.List;
import java.util.Map;

/**
 * An invitation from a workgroup into its session room. Keeps what the SDK reads: the room, the
 * workgroup and the type of the session element ("recall" when a session is taken up again).
 */
public class WorkgroupInvitation {

    private final String groupChatName;
    private final String workgroupName;
    private String type;

    public WorkgroupInvitation(String invitee, String groupChatName, String workgroupName, String sessionID,
            String messageBody, String sender, Map<String, List<String>> metaData) {
        this.groupChatName = groupChatName;
        this.workgroupName = workgroupName;
    }

    public String getGroupChatName() {
        return groupChatName;
    }

    public String getWorkgroupName() {
        return workgroupName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
