/*
 * Keeps one manager per connection that hands out room objects, answers room queries, sends
 * declines and passes incoming muc#user messages to invitation and application listeners.
 * getInstanceFor creates the manager. Its constructor registers one asynchronous stanza listener
 * on the connection, and that listener resolves the room through getMultiUserChat and calls every
 * registered listener of the matching kind. Room lookups go through service discovery. Room
 * objects are cached by address behind weak references, so the same object is reused while
 * anything else still holds it.
 */
package com.quavenia.jivesoftware.smackx.muc;

import com.quavenia.jivesoftware.smack.Manager;
import com.quavenia.jivesoftware.smack.SmackException.NoResponseException;
import com.quavenia.jivesoftware.smack.SmackException.NotConnectedException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException.XMPPErrorException;
import com.quavenia.jivesoftware.smack.filter.AndFilter;
import com.quavenia.jivesoftware.smack.filter.MessageTypeFilter;
import com.quavenia.jivesoftware.smack.filter.NotFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaExtensionFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import com.quavenia.jivesoftware.smackx.disco.packet.DiscoverItems;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInvite;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The rooms of one connection, room info and lists, and the invitations (from a room) and
 * applications (apply/unapply, from a user) that arrive as muc#user messages.
 */
public class MultiUserChatManager extends Manager {

    /**
     * Weak keys let a manager be collected with its connection once nothing else references the
     * connection. Access is guarded by the class lock in getInstanceFor.
     */
    private static final Map<XMPPConnection, MultiUserChatManager> INSTANCES = new WeakHashMap<XMPPConnection, MultiUserChatManager>();

    static {
        // Smack loads this class at start-up, so MUCInvite can be parsed from the first stanza on.
        ProviderManager.addExtensionProvider(MUCInvite.ELEMENT, MUCInvite.NAMESPACE, new MUCInvite.Provider());
    }

    /**
     * Copy-on-write sets let the asynchronous listener iterate while other threads add or remove
     * listeners. Adding a listener that is already present has no effect.
     */
    private final Set<InvitationListener> invitationListeners = new CopyOnWriteArraySet<InvitationListener>();
    private final Set<ApplyListenter> applyListeners = new CopyOnWriteArraySet<ApplyListenter>();
    /**
     * Weak, as a room holds its connection: a joined room stays reachable through its listeners on
     * the connection.
     */
    private final Map<String, WeakReference<MultiUserChat>> multiUserChats = new HashMap<String, WeakReference<MultiUserChat>>();

    /**
     * Synchronized so that two threads asking for the same connection get one manager, and the
     * stanza listener is registered only once.
     */
    public static synchronized MultiUserChatManager getInstanceFor(XMPPConnection connection) {
        MultiUserChatManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new MultiUserChatManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private MultiUserChatManager(XMPPConnection connection) {
        super(connection);
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // The cast cannot fail, because the filter below admits only message stanzas that
                // carry a muc#user x element and are not of type error; for the same reason
                // MUCUser.from finds the extension.
                Message message = (Message) packet;
                MUCUser mucUser = MUCUser.from(message);
                MUCUser.Invite invite = mucUser.getInvite();
                if (invite != null) {
                    // For an invitation the message comes from the room that forwards it, so the
                    // room is the message sender and invite.getFrom() is the inviter; the password
                    // argument is passed as null.
                    MultiUserChat muc = getMultiUserChat(message.getFrom());
                    for (InvitationListener listener : invitationListeners) {
                        listener.invitationReceived(connection(), muc, invite.getFrom(), invite.getReason(), null, message);
                    }
                }
                // Checked separately from the invite, so a message carrying both reaches both
                // kinds of listener.
                MUCUser.Apply apply = mucUser.getApply();
                if (apply != null) {
                    // For an application the room is named in the apply's to attribute and the
                    // applicant is the message sender; e.g. an apply to "r@conf" sent by u@host
                    // gives room r@conf and applicant u@host.
                    MultiUserChat muc = getMultiUserChat(apply.getTo());
                    for (ApplyListenter listener : applyListeners) {
                        listener.applyReceived(connection(), muc, message.getFrom(), apply.getApplyType(), apply.getReason(), message);
                    }
                }
            }
        }, new AndFilter(StanzaTypeFilter.MESSAGE, new StanzaExtensionFilter(MUCUser.ELEMENT, MUCUser.NAMESPACE),
                new NotFilter(MessageTypeFilter.ERROR)));
    }

    /**
     * Returns the cached room object while some caller still holds it. If there is no entry, or
     * its weak reference has been cleared, a new MultiUserChat replaces the entry, so a room
     * address maps to at most one live object.
     */
    public synchronized MultiUserChat getMultiUserChat(String room) {
        WeakReference<MultiUserChat> reference = multiUserChats.get(room);
        MultiUserChat muc = reference != null ? reference.get() : null;
        if (muc == null) {
            muc = new MultiUserChat(connection(), room);
            multiUserChats.put(room, new WeakReference<MultiUserChat>(muc));
        }
        return muc;
    }

    public RoomInfo getRoomInfo(String room) throws NoResponseException, XMPPErrorException, NotConnectedException {
        return new RoomInfo(ServiceDiscoveryManager.getInstanceFor(connection()).discoverInfo(room));
    }

    public List<HostedRoom> getHostedRooms(String serviceName) throws NoResponseException, XMPPErrorException, NotConnectedException {
        List<HostedRoom> rooms = new ArrayList<HostedRoom>();
        // Makes one HostedRoom per disco#items entry of the service, in the order returned; a
        // service with no items gives an empty list.
        for (DiscoverItems.Item item : ServiceDiscoveryManager.getInstanceFor(connection()).discoverItems(serviceName).getItems()) {
            rooms.add(new HostedRoom(item));
        }
        return rooms;
    }

    public void decline(String room, String inviter, String reason) throws NotConnectedException {
        // Addressed to the room, with the decline's to attribute naming the inviter, mirroring how
        // the invitation arrived from the room.
        Message message = new Message(room);
        MUCUser mucUser = new MUCUser();
        MUCUser.Decline decline = new MUCUser.Decline();
        decline.setTo(inviter);
        decline.setReason(reason);
        mucUser.setDecline(decline);
        message.addExtension(mucUser);
        connection().sendStanza(message);
    }

    public void addInvitationListener(InvitationListener listener) {
        invitationListeners.add(listener);
    }

    public void removeInvitationListener(InvitationListener listener) {
        invitationListeners.remove(listener);
    }

    public void addApplyListenter(ApplyListenter listener) {
        applyListeners.add(listener);
    }

    public void removeApplyListenter(ApplyListenter listener) {
        applyListeners.remove(listener);
    }
}
