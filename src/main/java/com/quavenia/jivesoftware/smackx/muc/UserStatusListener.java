package com.quavenia.jivesoftware.smackx.muc;

/**
 * Events about the current user in a room. The first argument is the room's bare JID.
 */
public interface UserStatusListener {

    void kicked(String room, String actor, String reason);

    void banned(String room, String actor, String reason);
}
