package com.quavenia.jivesoftware.smackx.muc;

import com.quavenia.jivesoftware.smack.packet.Presence;

/**
 * Events about other occupants of a room, as MultiUserChat reports them. The participant is the
 * occupant's room JID (room@service/nick).
 */
public interface ParticipantStatusListener {

    /**
     * A new occupant entered; presence is the one that announced it.
     */
    void joined(String participant, Presence presence);

    /**
     * An occupant left with a plain unavailable presence (no status code).
     */
    void left(String participant);

    void kicked(String participant, String actor, String reason);

    void banned(String participant, String actor, String reason);

    void nicknameChanged(String participant, String newNickname);
}
