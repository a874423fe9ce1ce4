/*
 * Decides once, when the class is first used, whether the app runs as the agent client, by probing
 * for a class that exists only in the agent build, and reports the result through isAgent.
 */
package com.quavenia.im.chat.common.factory;

import com.quavenia.im.chat.common.config.ImConstants;
import com.quavenia.im.util.log.JXLog;

/**
 * 返回客户端类型的类
 */
public final class ClientTypeDetector {

    /**
     * Starts as the user client and changes only inside the static block below.
     */
    private static ClientType clientType = ClientType.IM_USER;
    static {
        // 如果存在座席端代码，切换到座席端，TAG设为JX-MCS-A
        try {
            if (Class.forName("com.quavenia.mcs.config.JXAgentUri") != null) {
                clientType = ClientType.IM_AGENT;
                // The log tag changes as a side effect of first touching this class, so log lines
                // written earlier keep the previous tag.
                ImConstants.TAG = "JX-MCS-A";
            }
        } catch (Exception e) {
            // Class.forName throws ClassNotFoundException when the agent class is absent, so this
            // branch is the normal user-client case and clientType stays IM_USER.
            JXLog.e(JXLog.Module.config, "clienttype", "init", "com.quavenia.mcs.config.JXAgentUri not exist");
        }
    }

    /**
     * @return true，如果是客户座席端
     */
    public static boolean isAgent() {
        return ClientType.IM_AGENT == clientType;
    }
}
