/*
 * Implements the call hooks as a thin forwarder that holds no state of its own. Connection setup,
 * ICE servers and teardown go to JXCallManager. Conference events and the ended-conference query
 * go to the JXConferenceManager singleton.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.config.Server;
import com.quavenia.jivesoftware.smack.XMPPConnection;

import java.util.List;

public class JXCallImpl implements JXCall {

    @Override
    public void addIceServer(String appKey, String username, String password,
            List<Server.Host> hostList) {
        // Calls a static method rather than going through the shared instance, unlike the other
        // call-manager hooks.
        JXCallManager.addIceServer(appKey, username, password, hostList);
    }

    @Override
    public void init(XMPPConnection connection) {
        JXCallManager.getInstance().init(connection);
    }

    @Override
    public boolean isConferenceEnded(String conferenceId) {
        return JXConferenceManager.getInstance().isConferenceEnded(conferenceId);
    }

    @Override
    public void onConferenceIncoming(String groupId, String conferenceId,
            String mediaName, String from, List<String> participants) {
        JXConferenceManager.getInstance().onConferenceIncoming(groupId, conferenceId,
                mediaName, from, participants);
    }

    @Override
    public void onDestroy() {
        // Teardown reaches only the call manager; the conference manager gets no destroy call
        // here.
        JXCallManager.getInstance().onDestroy();
    }

    @Override
    public void onMissed(String groupId) {
        JXConferenceManager.getInstance().onMissed(groupId);
    }

    @Override
    public void onTermination(String participant, String groupId, String conferenceId,
            String reason) {
        JXConferenceManager.getInstance().onTermination(participant, groupId, conferenceId, reason);
    }

}
