package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.config.Server;
import com.quavenia.jivesoftware.smack.XMPPConnection;

import java.util.List;

/**
 * Holds no state. Every method delegates straight to a manager, so separate instances behave
 * identically.
 */
public class JXCallImpl implements JXCall {

    @Override
    public void addIceServer(String url, String username, String password,
            List<Server.Host> hostList) {
        // This goes through a static JXCallManager method, not the getInstance object used by init
        // and onDestroy.
        JXCallManager.addIceServer(url, username, password, hostList);
    }

    @Override
    public void init(XMPPConnection connect) {
        JXCallManager.getInstance().init(connect);
    }

    @Override
    public boolean isConferenceEnded(String id) {
        return JXConferenceManager.getInstance().isConferenceEnded(id);
    }

    @Override
    public void onConferenceIncoming(String id, String fromContact,
            String confKey, String confID, List<String> callMembers) {
        JXConferenceManager.getInstance().onConferenceIncoming(id, fromContact,
                confKey, confID, callMembers);
    }

    @Override
    public void onDestroy() {
        JXCallManager.getInstance().onDestroy();
    }

    @Override
    public void onMissed(String id) {
        JXConferenceManager.getInstance().onMissed(id);
    }

    @Override
    public void onTermination(String id, String fromUser, String from,
            String to) {
        JXConferenceManager.getInstance().onTermination(id, fromUser, from, to);
    }

}
