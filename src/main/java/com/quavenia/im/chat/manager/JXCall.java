/*
 * Declares the call and conference hooks the messaging layer drives: setup with an XMPP
 * connection, ICE server registration, incoming, missed and terminated conference events, a query
 * for ended conferences, and teardown.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.config.Server;
import com.quavenia.jivesoftware.smack.XMPPConnection;

import java.util.List;

/**
 * @ignore
 */
public interface JXCall {

    void init(XMPPConnection connection);

    void onMissed(String groupId);

    void onConferenceIncoming(String groupId, String conferenceId, String mediaName,
            String from, List<String> participants);

    boolean isConferenceEnded(String conferenceId);

    void onTermination(String participant, String groupId, String conferenceId, String reason);

    void onDestroy();

    void addIceServer(String appKey, String username, String password,
            List<Server.Host> hostList);
}
