/*
 * Drives group chats through JXImManager.GroupChat: creating private and public groups,
 * invitations and applications in both directions, joining, quitting, kicking, banning, subjects,
 * nicknames, message policy and the rules for creation. The other member, fox, is a Peer using
 * Smack's MultiUserChat directly. His side is raw room operations and hand-built muc#user invites
 * or applies made by create and send, while gets and notice pick out what reaches him. The SDK's
 * side is observed through group, member, subject, message and send-result recorders, all writing
 * strings into events that the tests wait on with Peer.await.
 */
package com.quavenia.im.chat.manager;

import static com.quavenia.im.chat.manager.JXImManagerContactTest.assertJXError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.JXRestGroupChat;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInvite;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.xdata.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The group chat jobs through JXImManager.GroupChat, with plain Smack clients as the other members. */
@RunWith(RobolectricTestRunner.class)
public class JXImManagerGroupChatTest {

    /**
     * Counted across test instances, so each test has its own eve and fox names and the groups
     * named after them stay distinct.
     */
    private static int users;
    private final JXImManager.GroupChat groups = JXImManager.GroupChat.getInstance();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private String me;
    private Peer fox;

    @Before
    public void setUp() throws Exception {
        users++;
        me = "eve" + users;
        StubService.loginFirst(me);
        // Group, member and subject events all go into the one events list that the awaits read.
        groups.addGroupEventListener(Peer.recorder(GroupEventListener.class, events));
        groups.addMemberEventListener(Peer.recorder(GroupMemberEventListener.class, events));
        groups.addGroupSubjectEventListener(Peer.recorder(GroupSubjectEventListener.class, events));
        JXImManager.Message.getInstance().registerEventListener(Peer.messages(events));
        JXImManager.Message.getInstance().setMessageCallback(Peer.sendResults(events));
        fox = new Peer("fox" + users);
    }

    @After
    public void tearDown() {
        fox.connection.disconnect();
        StubService.logout();
    }

    /**
     * Group rooms sit under the groupchat subdomain; for example, id "42" gives
     * <APP_KEY>_42@groupchat.<DOMAIN>, where chat rooms use chatroom instead.
     */
    private static String roomJid(String id) {
        return StubService.APP_KEY + "_" + id + "@groupchat." + StubService.DOMAIN;
    }

    private static MultiUserChat room(Peer p, String id) {
        return MultiUserChatManager.getInstanceFor(p.connection).getMultiUserChat(roomJid(id));
    }

    /** The peer makes a members-only group with the subject "Band" and returns its id. */
    private static String create(Peer p, boolean isPublic) throws Exception {
        // The nanosecond clock gives each created group a fresh numeric id.
        String id = String.valueOf(System.nanoTime());
        MultiUserChat room = room(p, id);
        room.create(p.name);
        // Fox fills in the room's configuration form: name "Band", public or not as asked, members
        // only, and members may invite.
        Form form = room.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Band");
        form.setAnswer("muc#roomconfig_publicroom", isPublic);
        form.setAnswer("muc#roomconfig_membersonly", true);
        form.setAnswer("muc#roomconfig_allowinvites", true);
        room.sendConfigurationForm(form);
        // The subject is set as well, so events that report the group's subject show "Band".
        room.changeSubject("Band");
        return id;
    }

    /** Sends an invite through the room (with the project's invite type, if given) or an apply to a user. */
    private static void send(Peer p, String id, String user, String inviteType, String applyType) throws Exception {
        MUCUser x = new MUCUser();
        // With no applyType this builds an invite addressed to the user and sent to the room;
        // otherwise it builds an apply addressed to the room and sent to the user as a chat
        // message. For example, send(fox, id, me, null, "apply") sends me a chat message holding
        // an apply to the group's room.
        MUCUser.Addressed a = applyType == null ? new MUCUser.Invite() : new MUCUser.Apply();
        a.setTo(applyType == null ? StubService.jid(user) : roomJid(id));
        a.setReason("why not");
        Message m = new Message(applyType == null ? roomJid(id) : StubService.jid(user));
        if (applyType == null) {
            x.setInvite((MUCUser.Invite) a);
        } else {
            ((MUCUser.Apply) a).setApplyType(applyType);
            x.setApply((MUCUser.Apply) a);
            m.setType(Message.Type.chat);
        }
        m.addExtension(x);
        // An invite type goes as a separate MUCInvite extension next to the muc#user one.
        if (inviteType != null) {
            MUCInvite type = new MUCInvite();
            type.setType(inviteType);
            m.addExtension(type);
        }
        p.connection.sendStanza(m);
    }

    /** What the peer gets next: a muc#user invite or apply, or (neither) a decline, which the parser skips. */
    private static MUCUser.Addressed gets(Peer p, final String element) throws InterruptedException {
        // The filter waits for a message whose muc#user part has an invite, or an apply, or, for
        // any other element name, none of invite, apply and item. MUCUser.from then reads that
        // same part from the stanza that is returned.
        MUCUser x = MUCUser.from(p.gets(new StanzaFilter() {
            @Override
            public boolean accept(Stanza s) {
                MUCUser x = s instanceof Message ? MUCUser.from(s) : null;
                return x != null && (element.equals("invite") ? x.getInvite() != null : element.equals("apply")
                        ? x.getApply() != null : x.getInvite() == null && x.getApply() == null && x.getItem() == null);
            }
        }));
        // Anything but "invite" returns the apply, which is null for a decline; the decline call
        // site ignores the result.
        return element.equals("invite") ? x.getInvite() : x.getApply();
    }

    /**
     * Matches any stanza holding a "ts" element in the given namespace, whatever the stanza's
     * type.
     */
    private static StanzaFilter notice(final String namespace) {
        return new StanzaFilter() {
            @Override
            public boolean accept(Stanza s) {
                return s.getExtension("ts", namespace) != null;
            }
        };
    }

    /** Whether the group is in my list (local or from the server). */
    private boolean listed(String id, boolean local) throws Exception {
        for (JXGroupChat g : groups.getGroupChatList(local)) {
            if (g.getGroupId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> names(List<JXMember> members) {
        List<String> names = new ArrayList<String>();
        for (JXMember m : members) {
            names.add(m.getUserName());
        }
        // Sorted so order does not matter: me and fox, such as eve1 and fox1, always compare as
        // [eve1, fox1].
        Collections.sort(names);
        return names;
    }

    @Test
    public void privateGroupFromCreationToKick() throws Exception {
        // A private group with subject "Team", description "our team", fox invited at creation and
        // room for 50; fox's invite must come from my JID.
        String id = groups.createPrivateGroupChat("Team", "our team", new ArrayList<String>(Arrays.asList(fox.name)),
                true, true, 50);
        assertEquals(StubService.jid(me), gets(fox, "invite").getFrom());
        MultiUserChat foxRoom = room(fox, id);
        foxRoom.join(fox.name);
        // Fox's join is reported as onJoined with the group id and his name.
        Peer.await(events, "onJoined " + id + " " + fox.name);
        TextMessage sent = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.GROUP_CHAT, id, "hi all");
        JXImManager.Message.getInstance().sendMessage(sent);
        // My own message is reported as sent but never comes back as a new message, while fox's
        // text does.
        Peer.await(events, "sent " + sent.getMessageId());
        foxRoom.sendMessage(Peer.text(fox.name, id, "hello"));
        Peer.await(events, "MESSAGE_NEW GROUP_CHAT " + id + " hello");
        assertFalse(events.contains("MESSAGE_NEW GROUP_CHAT " + id + " hi all"));
        // The group shows in both my local and my server list. Its details give the subject, the
        // description, the limit of 50, two members, me as owner and nickname, and private.
        assertTrue(listed(id, true));
        assertTrue(listed(id, false));
        JXGroupChat details = groups.getGroupChatDetails(id, false, true);
        assertEquals("Team", details.getSubject());
        assertEquals("our team", details.getDescription());
        assertEquals(50, details.getMaxCount());
        assertEquals(2, details.getCurrentCount());
        assertEquals(me, details.getOwner());
        assertEquals(me, details.getNickName());
        assertFalse(details.isPublic());
        assertEquals(Arrays.asList(me, fox.name), names(groups.getGroupChatMembers(id, true)));
        // The member lists from the local store and from the server agree.
        assertEquals(Arrays.asList(me, fox.name), names(groups.getGroupChatMembers(id, false)));

        // Subject changes from either side are reported with the group, who changed it and the new
        // subject.
        groups.setSubject(id, "Crew");
        Peer.await(events, "onChanged " + id + " " + me + " Crew");
        foxRoom.changeSubject("Band");
        Peer.await(events, "onChanged " + id + " " + fox.name + " Band");
        groups.setNickname(id, "boss");
        assertEquals("boss", groups.getMember(id, me).getNickName());
        // Fox's nickname change is reported with the group, his user name, his old nickname (his
        // user name, from the join) and the new one.
        foxRoom.changeNickname("foxy");
        Peer.await(events, "onNicknameChanged " + id + " " + fox.name + " " + fox.name + " foxy");
        // The NOTREC policy reads back from the server details as 3.
        groups.setMessagePolicy(id, me, JXImManager.GroupChat.MESSAGE_POLICY_NOTREC);
        assertEquals(3, groups.getGroupChatDetails(id, false, true).getPolicy());

        groups.kickOut(id, fox.name);
        fox.gets(notice("urn:xmpp:xKick"));
        assertNull(groups.getMember(id, fox.name));
        // Disbanding drops the group from both the server list and the local list.
        groups.disband(id);
        assertFalse(listed(id, false));
        assertFalse(listed(id, true));
    }

    @Test
    public void banListAndInvitesOfOutcasts() throws Exception {
        final String id = groups.createPrivateGroupChat("Club", "", new ArrayList<String>(Arrays.asList(fox.name)),
                true, true, 10);
        gets(fox, "invite");
        room(fox, id).join(fox.name);
        Peer.await(events, "onJoined " + id + " " + fox.name);
        // Banning fox raises onBanned and puts him on the group blacklist; inviting a banned user
        // fails with 1400.
        groups.addToBlacklist(id, fox.name);
        Peer.await(events, "onBanned " + id + " " + fox.name);
        assertEquals(Arrays.asList(fox.name), names(groups.getBlacklist(id, true)));
        assertJXError(1400, new JXImManagerContactTest.Call() {
            public void run() throws Exception {
                groups.invite(id, Arrays.asList(fox.name));
            }
        });

        // Once unbanned, fox can be invited again and rejoin.
        groups.removeBlacklist(id, fox.name);
        assertTrue(groups.getBlacklist(id, true).isEmpty());
        groups.invite(id, Arrays.asList(fox.name));
        gets(fox, "invite");
        room(fox, id).join(fox.name);
        Peer.await(events, "onJoined " + id + " " + fox.name);
        groups.getGroupChatMembers(id, true);
        // Fox leaving on his own raises onQuitted.
        room(fox, id).leaveOut();
        Peer.await(events, "onQuitted " + id + " " + fox.name);
    }

    @Test
    public void invitationsToMeJoinQuitAndDisband() throws Exception {
        // Fox owns this group and invites me; the plain invite is reported with the group, its
        // subject Band, fox and the reason.
        String id = create(fox, false);
        send(fox, id, me, null, null);
        Peer.await(events, "onInvitationReceived " + id + " Band " + fox.name + " why not");
        // Refusing sends fox a decline. Accepting and then quitting right after sends him a
        // presence with status "xOut" and leaves the group off my local list.
        groups.refuseInvatation(id, fox.name, "busy");
        gets(fox, "decline");
        groups.acceptInvatation(id);
        groups.quit(id);
        fox.gets(new StanzaFilter() {
            @Override
            public boolean accept(Stanza s) {
                return s instanceof Presence && "xOut".equals(((Presence) s).getStatus());
            }
        });
        assertFalse(listed(id, true));

        // With the "privateInvite" type, the group goes straight onto my local list without any
        // accept call.
        send(fox, id, me, "privateInvite", null);
        Peer.await(events, "onInvitationReceived " + id + " Band " + fox.name);
        assertTrue(listed(id, true));
        // Revoking my membership is reported as onKickOut with me, the subject and fox.
        room(fox, id).revokeMembership(StubService.jid(me));
        Peer.await(events, "onKickOut " + id + " " + me + " Band " + fox.name);
        assertFalse(listed(id, true));
        send(fox, id, me, "privateInvite", null);
        Peer.await(events, "onInvitationReceived " + id);
        // Being banned is reported as onBanned with me and the subject, and the group leaves my
        // list.
        room(fox, id).banUser(StubService.jid(me), "out");
        Peer.await(events, "onBanned " + id + " " + me + " Band");
        assertFalse(listed(id, true));

        // My affiliation is set back from outcast before the next invite.
        room(fox, id).revokeMembership(StubService.jid(me));
        send(fox, id, me, "privateInvite", null);
        Peer.await(events, "onInvitationReceived " + id);
        // Destroying the room is reported as onDisband with the subject.
        room(fox, id).destroy("over", null);
        Peer.await(events, "onDisband " + id + " Band");
        assertFalse(listed(id, true));
    }

    @Test
    public void applicationsApprovedAndRefusedBothWays() throws Exception {
        // The name carries the test counter, so a search by it finds only this group, whose id
        // matches the one returned by creation.
        String id = groups.createPublicGroupChat("Open" + users, "all", null, true, true, 20);
        List<JXRestGroupChat.SearchGroupChatResult> found = groups.queryPublicGroupChatList("Open" + users, 0, 10);
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).groupId);
        // Fox applies to my public group. Accepting sends him an invite, and refusing sends him an
        // apply of type "unapply" with the reason "full".
        send(fox, id, me, null, "apply");
        Peer.await(events, "onApplicationReceived " + id + " " + fox.name + " Open" + users);
        groups.acceptApplication(id, fox.name);
        gets(fox, "invite");
        groups.refuseApplication(id, fox.name, "full");
        MUCUser.Apply refused = (MUCUser.Apply) gets(fox, "apply");
        assertEquals("unapply", refused.getApplyType());
        assertEquals("full", refused.getReason());

        String band = create(fox, true);
        groups.applyJoin(band, "let me in");
        assertEquals("let me in", gets(fox, "apply").getReason());
        // Fox answers first with an unapply, reported as onApplicationRefused with his reason and
        // the subject. He then sends a publicInviteAccept invite, reported as
        // onApplicationApproved, which puts the group on my local list.
        send(fox, band, me, null, "unapply");
        Peer.await(events, "onApplicationRefused " + band + " " + fox.name + " why not Band");
        send(fox, band, me, "publicInviteAccept", null);
        Peer.await(events, "onApplicationApproved " + band + " " + fox.name + " Band");
        assertTrue(listed(band, true));
    }

    @Test
    public void rulesOfCreationOwnershipAndMessagePolicy() throws Exception {
        // Each row is the expected code, a subject and a limit: a space in the name gives 1015, a
        // 21-letter name gives 1017 and a limit of 101 gives 1016.
        for (final Object[] bad : new Object[][] {{1015, "no spaces", 10}, {1017, "abcdefghijklmnopqrstu", 10}, {1016, "ok", 101}}) {
            assertJXError((Integer) bad[0], new JXImManagerContactTest.Call() {
                public void run() throws Exception {
                    groups.createPrivateGroupChat((String) bad[1], "", null, true, true, (Integer) bad[2]);
                }
            });
        }
        // Applying to one of fox's groups that is not public fails with 1403.
        final String band = create(fox, false);
        assertJXError(1403, new JXImManagerContactTest.Call() {
            public void run() throws Exception {
                groups.applyJoin(band, "please");
            }
        });
        // Joining a members-only group without an invite fails with 1400; after fox's invite, the
        // same join to band succeeds.
        final String closed = create(fox, false);
        assertJXError(1400, new JXImManagerContactTest.Call() {
            public void run() throws Exception {
                groups.join(closed);
            }
        });
        send(fox, band, me, null, null);
        Peer.await(events, "onInvitationReceived " + band);
        groups.join(band);
        assertTrue(listed(band, true));
        assertJXError(1400, new JXImManagerContactTest.Call() {
            public void run() throws Exception {
                groups.kickOut(band, fox.name);
            }
        });
        assertJXError(1400, new JXImManagerContactTest.Call() {
            public void run() throws Exception {
                groups.disband(band);
            }
        });
        groups.getGroupChatMembers(band, true);
        // Policies 1 and 2 each read back from the server details.
        for (int policy = 1; policy <= 2; policy++) {
            groups.setMessagePolicy(band, me, policy);
            assertEquals(policy, groups.getGroupChatDetails(band, false, true).getPolicy());
        }

        // While the server holds group chat requests, an invite fails with 9999; the finally block
        // releases the hold so that later tests are not held too.
        StubService.get().holdGroupChats(true);
        try {
            assertJXError(9999, new JXImManagerContactTest.Call() {
                public void run() throws Exception {
                    groups.invite(band, Arrays.asList(fox.name));
                }
            });
        } finally {
            StubService.get().holdGroupChats(false);
        }
    }
}
