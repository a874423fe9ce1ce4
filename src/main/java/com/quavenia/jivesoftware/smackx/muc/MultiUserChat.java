/*
 * Represents one multi-user chat room on a connection. Join or create sends an initial presence to
 * room/nickname and blocks until the room answers, while two connection listeners keep the
 * occupant map and the subject current. Incoming room presences go through processPresence, which
 * updates occupants and turns status codes into participant or user events before passing each
 * presence on. Owner and admin operations are IQs to the room that block in sendAndWait. Leaving,
 * being kicked or banned, destroying the room and removeListeners all reset the join through
 * userHasLeft.
 */
package com.quavenia.jivesoftware.smackx.muc;

import com.quavenia.jivesoftware.smack.PacketCollector;
import com.quavenia.jivesoftware.smack.PresenceListener;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.SmackException.NoResponseException;
import com.quavenia.jivesoftware.smack.SmackException.NotConnectedException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException.XMPPErrorException;
import com.quavenia.jivesoftware.smack.filter.AndFilter;
import com.quavenia.jivesoftware.smack.filter.FromMatchesFilter;
import com.quavenia.jivesoftware.smack.filter.MessageTypeFilter;
import com.quavenia.jivesoftware.smack.filter.MessageWithSubjectFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.packet.Destroy;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCAdmin;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInitialPresence;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCItem;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCOwner;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.xdata.Form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One room (XEP-0045), made by MultiUserChatManager. While joined it keeps the occupants' presences
 * and the subject, and tells its listeners about occupants, the own user and subject changes.
 * Besides the usual operations: leaveOut and endSession (leave with the status "xOut", quitting
 * the room for good, or "xEnd", ending a customer-service session for everyone),
 * getAllWithoutOutcast, sendChatStateMessage and removeListeners.
 */
public class MultiUserChat {

    private final XMPPConnection connection;
    private final String room;
    /**
     * Matches stanzas from the bare room JID and from any occupant's room/nick address.
     */
    private final StanzaFilter fromRoomFilter;
    /**
     * Keyed by full room JID (room/nick), holding each occupant's latest available presence. A
     * concurrent map lets getOccupants copy the keys while a presence is being stored.
     */
    private final Map<String, Presence> occupants = new ConcurrentHashMap<String, Presence>();
    /**
     * Copy-on-write sets let a listener remove itself during a callback without breaking the loop.
     * Adding the same listener twice keeps one entry, and the add method returns false.
     */
    private final Set<PresenceListener> participantListeners = new CopyOnWriteArraySet<PresenceListener>();
    private final Set<ParticipantStatusListener> participantStatusListeners = new CopyOnWriteArraySet<ParticipantStatusListener>();
    private final Set<UserStatusListener> userStatusListeners = new CopyOnWriteArraySet<UserStatusListener>();
    private final Set<SubjectUpdatedListener> subjectUpdatedListeners = new CopyOnWriteArraySet<SubjectUpdatedListener>();
    /**
     * Last subject seen from the room. It is null until a subject message arrives and is kept
     * after leaving.
     */
    private String subject;
    /**
     * Own nickname while joined, null otherwise. processPresence compares room/nickname with each
     * sender to pick out the own presence.
     */
    private String nickname;
    private boolean joined;

    private final StanzaListener presenceListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            processPresence((Presence) packet);
        }
    };

    private final StanzaListener subjectListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            Message message = (Message) packet;
            // Every groupchat message from the room that carries a subject replaces the stored
            // one, including the echo of changeSubject.
            subject = message.getSubject();
            for (SubjectUpdatedListener listener : subjectUpdatedListeners) {
                listener.subjectUpdated(subject, message.getFrom());
            }
        }
    };

    MultiUserChat(XMPPConnection connection, String room) {
        this.connection = connection;
        this.room = room;
        fromRoomFilter = FromMatchesFilter.create(room);
    }

    public String getRoom() {
        return room;
    }

    public boolean isJoined() {
        return joined;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * The room JIDs (room/nick) of the occupants present now.
     */
    public List<String> getOccupants() {
        return new ArrayList<String>(occupants.keySet());
    }

    /**
     * Joins under nickname, leaving first if joined already. Waits for the room's presence for
     * room/nickname; an error presence is thrown as XMPPErrorException.
     */
    public synchronized void join(String nickname) throws NoResponseException, XMPPErrorException, NotConnectedException {
        // Leaving first sends an unavailable presence, so a rejoin under another nickname is a
        // full exit and entry rather than a nickname change.
        if (joined) {
            leave();
        }
        enter(nickname);
    }

    /**
     * Creates the room by joining it; the room must answer with status 201, else it is left again.
     */
    public synchronized void create(String nickname) throws SmackException, XMPPErrorException {
        if (joined) {
            throw new IllegalStateException("Creation failed - User already joined the room.");
        }
        // The reply to the initial presence is the own presence, which carries status 201 only for
        // a newly made room. Calling create on an existing room therefore leaves it again and
        // throws.
        MUCUser mucUser = MUCUser.from(enter(nickname));
        if (mucUser == null || !mucUser.getStatus().contains(201)) {
            leave();
            throw new SmackException("Creation failed - Missing acknowledge of room creation.");
        }
    }

    private Presence enter(String nickname) throws NoResponseException, XMPPErrorException, NotConnectedException {
        Presence presence = new Presence(Presence.Type.available);
        presence.addExtension(new MUCInitialPresence());
        // Occupant presences and the subject arrive before the own presence, so the listeners go on
        // first.
        connection.addSyncStanzaListener(presenceListener, new AndFilter(fromRoomFilter, StanzaTypeFilter.PRESENCE));
        connection.addSyncStanzaListener(subjectListener, new AndFilter(fromRoomFilter, MessageTypeFilter.GROUPCHAT, MessageWithSubjectFilter.INSTANCE));
        Presence reply;
        // The nickname is set before sending, so processPresence already recognises the own
        // presence when the room's echo arrives.
        this.nickname = nickname;
        try {
            reply = sendPresence(presence, nickname);
        } catch (NoResponseException | XMPPErrorException | NotConnectedException e) {
            this.nickname = null;
            removeConnectionListeners();
            throw e;
        }
        joined = true;
        return reply;
    }

    private Presence sendPresence(Presence presence, String nickname) throws NoResponseException, XMPPErrorException, NotConnectedException {
        // The reply filter accepts only a presence from exactly room/nickname, so for a nickname
        // change the answer must come from the new address.
        presence.setTo(room + "/" + nickname);
        StanzaFilter replyFilter = new AndFilter(FromMatchesFilter.createFull(room + "/" + nickname), StanzaTypeFilter.PRESENCE);
        // This blocks until the reply arrives or the connection's reply timeout passes; a timeout
        // throws NoResponseException.
        return connection.createPacketCollectorAndSend(replyFilter, presence).nextResultOrThrow();
    }

    public synchronized void changeNickname(String nickname) throws NoResponseException, XMPPErrorException, NotConnectedException {
        if (!joined) {
            throw new IllegalStateException("Must be logged into the room to change nickname.");
        }
        // The new nickname is stored only after the room accepts it, so a refused change leaves
        // the old one in place.
        sendPresence(new Presence(Presence.Type.available), nickname);
        this.nickname = nickname;
    }

    public void leave() throws NotConnectedException {
        leave(null);
    }

    public void leaveOut() throws NotConnectedException {
        leave("xOut");
    }

    public void endSession() throws NotConnectedException {
        leave("xEnd");
    }

    private synchronized void leave(String status) throws NotConnectedException {
        // Leaving a room that is not joined does nothing and sends nothing.
        if (!joined) {
            return;
        }
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setTo(room + "/" + nickname);
        // leave() passes a null status here, while leaveOut and endSession pass their marker
        // strings.
        presence.setStatus(status);
        connection.sendStanza(presence);
        // Local state is reset right after sending, without waiting for the room to confirm the
        // exit.
        userHasLeft();
    }

    /**
     * Resets the join and detaches the connection listeners, but keeps the registered room
     * listeners, so they keep working after a later join.
     */
    private synchronized void userHasLeft() {
        occupants.clear();
        nickname = null;
        joined = false;
        removeConnectionListeners();
    }

    private void removeConnectionListeners() {
        connection.removeSyncStanzaListener(presenceListener);
        connection.removeSyncStanzaListener(subjectListener);
    }

    /**
     * Drops every listener of this room and forgets the join without sending anything. Callers use
     * it when the room's session is over anyway (logout, reconnect, a destroyed room), so that a
     * later join enters the room again.
     */
    public void removeListeners() {
        participantListeners.clear();
        participantStatusListeners.clear();
        userStatusListeners.clear();
        subjectUpdatedListeners.clear();
        userHasLeft();
    }

    public void sendMessage(Message message) throws NotConnectedException {
        // Recipient and type are overwritten, so any message passed in goes to the room as
        // groupchat.
        message.setTo(room);
        message.setType(Message.Type.groupchat);
        connection.sendStanza(message);
    }

    /**
     * Sends the message to the room with the type it has (chat states go as normal messages).
     */
    public void sendChatStateMessage(Message message) throws NotConnectedException {
        message.setTo(room);
        connection.sendStanza(message);
    }

    /**
     * Waits for the room to echo the subject, or for its error.
     */
    public void changeSubject(final String subject) throws NoResponseException, XMPPErrorException, NotConnectedException {
        Message message = new Message(room, Message.Type.groupchat);
        message.setSubject(subject);
        // The wait ends on an error reply or on a message from the room whose subject equals the
        // new one; nextResultOrThrow throws an error reply as XMPPErrorException.
        StanzaFilter replyFilter = new AndFilter(fromRoomFilter, StanzaTypeFilter.MESSAGE, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                Message reply = (Message) stanza;
                return reply.getType() == Message.Type.error || subject.equals(reply.getSubject());
            }
        });
        connection.createPacketCollectorAndSend(replyFilter, message).nextResultOrThrow();
    }

    public void invite(String user, String reason) throws NotConnectedException {
        // The message is addressed to the room, with the invitee inside the muc#user invite
        // element, so the room forwards the invitation.
        Message message = new Message(room);
        MUCUser mucUser = new MUCUser();
        MUCUser.Invite invite = new MUCUser.Invite();
        invite.setTo(user);
        invite.setReason(reason);
        mucUser.setInvite(invite);
        message.addExtension(mucUser);
        connection.sendStanza(message);
    }

    public Form getConfigurationForm() throws NoResponseException, XMPPErrorException, NotConnectedException {
        // An owner query with no form asks the room for its configuration form.
        return Form.getFormFrom(sendAndWait(new MUCOwner(), IQ.Type.get));
    }

    public void sendConfigurationForm(Form form) throws NoResponseException, XMPPErrorException, NotConnectedException {
        MUCOwner iq = new MUCOwner();
        iq.addExtension(form.getDataFormToSend());
        sendAndWait(iq, IQ.Type.set);
    }

    public void destroy(String reason, String alternateJID) throws NoResponseException, XMPPErrorException, NotConnectedException {
        MUCOwner iq = new MUCOwner();
        Destroy destroy = new Destroy();
        destroy.setReason(reason);
        destroy.setJid(alternateJID);
        iq.setDestroy(destroy);
        sendAndWait(iq, IQ.Type.set);
        // Local state is reset only after the room confirms the destruction; a failure throws
        // first and leaves the join in place.
        userHasLeft();
    }

    public void banUser(String jid, String reason) throws NoResponseException, XMPPErrorException, NotConnectedException {
        MUCAdmin iq = new MUCAdmin();
        // Banning sets the user's affiliation to outcast; revokeMembership below sets it to none.
        iq.addItem(new MUCItem(MUCAffiliation.outcast, jid, reason));
        sendAndWait(iq, IQ.Type.set);
    }

    public void revokeMembership(String jid) throws NoResponseException, XMPPErrorException, NotConnectedException {
        MUCAdmin iq = new MUCAdmin();
        iq.addItem(new MUCItem(MUCAffiliation.none, jid));
        sendAndWait(iq, IQ.Type.set);
    }

    public List<Affiliate> getOutcasts() throws NoResponseException, XMPPErrorException, NotConnectedException {
        return getAffiliates(MUCAffiliation.outcast);
    }

    /**
     * Owners, admins and members, one muc#admin query each.
     */
    public List<Affiliate> getAllWithoutOutcast() throws NoResponseException, XMPPErrorException, NotConnectedException {
        // The three queries run in turn: owners first, then admins, then members. If one fails,
        // its exception ends the call and the lists already fetched are dropped.
        List<Affiliate> affiliates = getAffiliates(MUCAffiliation.owner);
        affiliates.addAll(getAffiliates(MUCAffiliation.admin));
        affiliates.addAll(getAffiliates(MUCAffiliation.member));
        return affiliates;
    }

    private List<Affiliate> getAffiliates(MUCAffiliation affiliation) throws NoResponseException, XMPPErrorException, NotConnectedException {
        MUCAdmin iq = new MUCAdmin();
        // An item that carries only the affiliation asks for every user with that affiliation.
        iq.addItem(new MUCItem(affiliation));
        MUCAdmin answer = (MUCAdmin) sendAndWait(iq, IQ.Type.get);
        List<Affiliate> affiliates = new ArrayList<Affiliate>();
        for (MUCItem item : answer.getItems()) {
            affiliates.add(new Affiliate(item));
        }
        return affiliates;
    }

    private IQ sendAndWait(IQ iq, IQ.Type type) throws NoResponseException, XMPPErrorException, NotConnectedException {
        // Recipient and type are set on the IQ passed in, so callers build it without them. The
        // reply is the result IQ, and an error reply is thrown as XMPPErrorException.
        iq.setTo(room);
        iq.setType(type);
        PacketCollector collector = connection.createPacketCollectorAndSend(iq);
        return collector.nextResultOrThrow();
    }

    public boolean addParticipantListener(PresenceListener listener) {
        return participantListeners.add(listener);
    }

    public boolean removeParticipantListener(PresenceListener listener) {
        return participantListeners.remove(listener);
    }

    public boolean addParticipantStatusListener(ParticipantStatusListener listener) {
        return participantStatusListeners.add(listener);
    }

    public boolean removeParticipantStatusListener(ParticipantStatusListener listener) {
        return participantStatusListeners.remove(listener);
    }

    public boolean addUserStatusListener(UserStatusListener listener) {
        return userStatusListeners.add(listener);
    }

    public boolean removeUserStatusListener(UserStatusListener listener) {
        return userStatusListeners.remove(listener);
    }

    public boolean addSubjectUpdatedListener(SubjectUpdatedListener listener) {
        return subjectUpdatedListeners.add(listener);
    }

    public boolean removeSubjectUpdatedListener(SubjectUpdatedListener listener) {
        return subjectUpdatedListeners.remove(listener);
    }

    /**
     * Status events go out before the participant listeners see the presence, so a listener added
     * in left() already gets the presence that caused it (e.g. its "xOut" status).
     */
    private void processPresence(Presence presence) {
        String from = presence.getFrom();
        // After a leave, nickname is null, so the comparison is against room/null and no presence
        // counts as the user's own.
        boolean isOwn = from.equals(room + "/" + nickname);
        MUCUser mucUser = MUCUser.from(presence);
        if (presence.getType() == Presence.Type.available) {
            // put returns null only for a JID not yet present. A later update from the same
            // occupant therefore reports no second join, and the own presence never reports one.
            if (occupants.put(from, presence) == null && !isOwn) {
                for (ParticipantStatusListener listener : participantStatusListeners) {
                    listener.joined(from, presence);
                }
            }
        } else if (presence.getType() == Presence.Type.unavailable) {
            occupants.remove(from);
            // An unavailable presence with any status code is handled only by processStatusCodes,
            // so no plain left event goes out for it. For example, a 303 nickname change reports
            // nicknameChanged instead.
            if (mucUser != null && mucUser.hasStatus()) {
                processStatusCodes(mucUser, isOwn, from);
            } else if (!isOwn) {
                for (ParticipantStatusListener listener : participantStatusListeners) {
                    listener.left(from);
                }
            }
        }
        // Every room presence reaches these listeners, including own and error presences, after
        // occupants and status events have been updated.
        for (PresenceListener listener : participantListeners) {
            listener.processPresence(presence);
        }
    }

    private void processStatusCodes(MUCUser mucUser, boolean isOwn, String from) {
        Set<Integer> codes = mucUser.getStatus();
        MUCItem item = mucUser.getItem();
        // Code 307 (kicked) wins over 301 (banned) when both are present. Actor and reason come
        // from the item when there is one.
        boolean kicked = codes.contains(307);
        if (kicked || codes.contains(301)) {
            String actor = item != null ? item.getActor() : null;
            String reason = item != null ? item.getReason() : null;
            if (isOwn) {
                // Own state is reset before the user listeners run, so they already see isJoined()
                // as false and may join again.
                userHasLeft();
                for (UserStatusListener listener : userStatusListeners) {
                    if (kicked) {
                        listener.kicked(room, actor, reason);
                    } else {
                        listener.banned(room, actor, reason);
                    }
                }
            } else {
                for (ParticipantStatusListener listener : participantStatusListeners) {
                    if (kicked) {
                        listener.kicked(from, actor, reason);
                    } else {
                        listener.banned(from, actor, reason);
                    }
                }
            }
        }
        // Code 303 marks a nickname change: from is the old address and the item's nick is the new
        // nickname.
        if (codes.contains(303) && item != null) {
            for (ParticipantStatusListener listener : participantStatusListeners) {
                listener.nicknameChanged(from, item.getNick());
            }
        }
    }
}
