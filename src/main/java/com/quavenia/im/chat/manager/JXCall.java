package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.config.Server;
import com.quavenia.jivesoftware.smack.XMPPConnection;

import java.util.List;

/**
 * @ignore
 */
public interface JXCall {

    /**
     * JXCallImpl sends init, onDestroy and addIceServer to JXCallManager and everything else to
     * JXConferenceManager.
     */
    void init(XMPPConnection connect);

    void onMissed(String id);

    void onConferenceIncoming(String id, String fromContact, String confKey,
            String confID, List<String> callMembers);

    boolean isConferenceEnded(String id);

    void onTermination(String id, String fromUser, String from, String to);

    void onDestroy();

    void addIceServer(String url, String username, String password,
            List<Server.Host> hostList);
}
