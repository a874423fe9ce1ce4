/*
 * Keeps one manager per connection that listens asynchronously to every incoming message and turns
 * workgroup extensions into listener callbacks. A departure or a queue-status update goes to the
 * queue listeners, with the sender address identifying the workgroup. An invitation carrying a
 * workgroup extension goes to the invitation listeners. The manager also caches Workgroup objects
 * by address through weak references and keeps a set of group names that callers add or remove.
 * Listener sets are copy-on-write, so the async stanza thread can dispatch while callers register
 * or unregister.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import com.quavenia.jivesoftware.smack.Manager;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.filter.AndFilter;
import com.quavenia.jivesoftware.smack.filter.MessageTypeFilter;
import com.quavenia.jivesoftware.smack.filter.NotFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaExtensionFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.workgroup.MetaData;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SessionID;
import com.quavenia.jivesoftware.smackx.workgroup.packet.WorkgroupInformation;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class WorkGroupManager extends Manager {

    /**
     * Keys are held weakly, so a manager can be discarded once its connection is no longer
     * referenced elsewhere.
     */
    private static final Map<XMPPConnection, WorkGroupManager> INSTANCES = new WeakHashMap<XMPPConnection, WorkGroupManager>();

    /**
     * Weak values let a cached Workgroup be collected when no caller holds it, and getWorkgroup
     * then rebuilds the entry.
     */
    private final Map<String,WeakReference<Workgroup>> workGroups = new HashMap<String,WeakReference<Workgroup>>();
    /**
     * Copy-on-write iteration uses a snapshot, so listeners added during a dispatch only see later
     * messages, and adding the same listener twice keeps just one copy.
     */
    private final CopyOnWriteArraySet<WorkgroupInvitationListener> invitationListeners = new CopyOnWriteArraySet<WorkgroupInvitationListener>();
    private CopyOnWriteArraySet<WorkGroupQueueListener> queueListeners = new CopyOnWriteArraySet<WorkGroupQueueListener>();
    /**
     * Only addJoinedGroup and removeJoinedGroup change this set, and no incoming stanza updates
     * it.
     */
    private final Set<String> joinedGroups = new HashSet<String>();

    private static final StanzaFilter INVITATION_FILTER = new AndFilter(StanzaTypeFilter.MESSAGE,
            new StanzaExtensionFilter(new MUCUser()), new NotFilter(
                    MessageTypeFilter.ERROR));

    private WorkGroupManager(XMPPConnection connection) {
        super(connection);
        // Dispatches queue departures, queue status updates and workgroup invitations to the listeners
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                // The registration filter already limits delivery to Message, and this check
                // guards the cast.
                if (packet instanceof Message) {
                    Message message = (Message) packet;
                    final ExtensionElement departExt = message.getExtension("depart-queue",
                            "http://jabber.org/protocol/workgroup");
                    final ExtensionElement queueExt = message.getExtension("queue-status",
                            "http://jabber.org/protocol/workgroup");
                    // Departure is checked first, so a message carrying both a depart and a status
                    // extension reports only the departure.
                    if (departExt != null) {
                        for (WorkGroupQueueListener listener : queueListeners) {
                            listener.departedQueue(message.getFrom());
                        }
                    } else if (queueExt != null) {
                        // The cast assumes the queue-status extension was parsed into a
                        // QueueUpdate and fails with a ClassCastException otherwise.
                        QueueUpdate update = (QueueUpdate) queueExt;

                        // A value of -1 marks a field missing from the update, so position -1 with
                        // time 120 fires only the wait-time event.
                        if (update.getPosition() != -1) {
                            fireQueuePositionEvent(message.getFrom(), update.getPosition());
                        }

                        if (update.getRemaingTime() != -1) {
                            fireQueueTimeEvent(message.getFrom(), update.getRemaingTime());
                        }
                    } else {
                        // Any other message counts as an invitation only if it carries both a MUC
                        // invite and a workgroup extension.
                        WorkgroupInformation workgroupInformation = message.getExtension(
                                "workgroup", "http://jabber.org/protocol/workgroup");
                        MUCUser mucUser = message.getExtension("x", "http://jabber.org/protocol/muc#user");
                        MUCUser.Invite invite = null;
                        if (mucUser != null) {
                            invite = mucUser.getInvite();
                        }
                        // When either part is missing, the message is ignored without any
                        // callback.
                        if (invite != null && workgroupInformation != null) {
                            String sessionID = null;
                            String requestType = null;

                            // The session and metadata extensions are optional; when they are
                            // missing, the session ID, request type and metadata stay null.
                            ExtensionElement sessionExt = message.getExtension("session", "http://jivesoftware.com/protocol/workgroup");

                            if (sessionExt != null) {
                                sessionID = ((SessionID) sessionExt).getSessionID();
                                requestType = ((SessionID) sessionExt).getType();
                            }

                            ExtensionElement metaDataExt = message.getExtension("metadata", "http://jivesoftware.com/protocol/workgroup");
                            Map<String, List<String>> metaData = null;

                            if (metaDataExt != null) {
                                metaData = ((MetaData) metaDataExt).getMetaData();
                            }
                            // The sender address is passed twice, together with the workgroup
                            // address from the workgroup extension and the message body.
                            WorkgroupInvitation workgroupInvitation = new WorkgroupInvitation(connection().getUser(), message.getFrom(), workgroupInformation.getWorkgroupJID(), sessionID, message.getBody(), message.getFrom(), metaData);

                            // The type is set even when it is null because no session extension
                            // was present.
                            workgroupInvitation.setType(requestType);

                            for (WorkgroupInvitationListener invitationListener : invitationListeners) {
                                invitationListener.invitationReceived(workgroupInvitation);
                            }
                        }
                    }
                }
            }
        }, new StanzaTypeFilter(Message.class));
    }

    /**
     * This overwrites any existing entry, including one whose reference has been cleared.
     */
    private Workgroup createNewWorkGroupAndAddToMap(String workgroup) {
        Workgroup newWorkGroup = new Workgroup(workgroup, connection());
        workGroups.put(workgroup, new WeakReference<Workgroup>(newWorkGroup));
        return newWorkGroup;
    }

    /**
     * Each registered queue listener receives the sender address as the workgroup name.
     */
    private void fireQueuePositionEvent(String workgroup, int position) {
        for (WorkGroupQueueListener queueListener : queueListeners) {
            queueListener.queuePositionUpdated(workgroup, position);
        }
    }

    private void fireQueueTimeEvent(String workgroup, int approxTime) {
        for (WorkGroupQueueListener queueListener : queueListeners) {
            queueListener.queueWaitTimeUpdated(workgroup, approxTime);
        }
    }

    /**
     * Returns the instance of WorkGroupManager associated with the connection,
     * creating it if none exists yet.
     * 
     * @param connection
     *          the XMPPConnection associated with the manager.
     * @return the WorkGroupManager instance.
     */
    public synchronized static WorkGroupManager getInstanceFor(XMPPConnection connection) {
        // The static lock makes the check and the insert atomic, so each connection gets exactly
        // one manager and therefore registers only one stanza listener.
        WorkGroupManager workGroupManager = INSTANCES.get(connection);
        if (workGroupManager == null) {
            workGroupManager = new WorkGroupManager(connection);
            INSTANCES.put(connection, workGroupManager);
        }
        return workGroupManager;
    }

    public void addInvitationListener(WorkgroupInvitationListener listener) {
        invitationListeners.add(listener);
    }

    public void addJoinedGroup(String groupName) {
        joinedGroups.add(groupName);
    }

    public void addWorkGroupQueueListener(WorkGroupQueueListener listener) {
        queueListeners.add(listener);
    }

    /**
     * The returned view is read-only but live, so it reflects later add and remove calls.
     */
    public Set<String> getJoinedGroups() {
        return Collections.unmodifiableSet(this.joinedGroups);
    }

    /**
     * This reuses the cached instance while something still holds it strongly; otherwise it
     * creates a new one, so callers that keep no reference may get different instances on
     * different calls.
     */
    public synchronized Workgroup getWorkgroup(String workgroup) {
        Workgroup wgroup;
        WeakReference<Workgroup> wgroupWeakRef = workGroups.get(workgroup);
        if (wgroupWeakRef == null) {
            wgroup = createNewWorkGroupAndAddToMap(workgroup);
        } else {
            wgroup = wgroupWeakRef.get();
            // A cleared reference means the earlier Workgroup was garbage-collected, and this case
            // is handled the same way as a missing entry.
            if (wgroup == null) {
                wgroup = createNewWorkGroupAndAddToMap(workgroup);
            }
        }
        return wgroup;
    }

    public void removeInvitationListener(WorkgroupInvitationListener listener) {
        invitationListeners.remove(listener);
    }

    public void removeJoinedGroup(String groupName) {
        joinedGroups.remove(groupName);
    }

    public void removeWorkGroupQueueListener(WorkGroupQueueListener listener) {
        queueListeners.remove(listener);
    }
}
