/*
 * Drives friend requests, presence, nicknames, user search and the blacklist through
 * JXImManager.Contact, while the other user, bob, answers over a raw Smack connection. Bob's side
 * is plain presence and message stanzas sent with bobSends or bobMessage and read back with
 * bob.gets and a filter. The SDK's side is observed through a JXContactListener recorder that
 * writes strings to events. befriend gives the tests a mutual subscription to start from, and
 * assertJXError, shared with the chat room and group tests, checks that a call fails with a given
 * JXException code.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.exception.JXException;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smackx.receipts.DeliveryReceipt;
import com.quavenia.jivesoftware.smackx.vcardtemp.VCardManager;
import com.quavenia.jivesoftware.smackx.vcardtemp.packet.VCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The contact and blacklist jobs through JXImManager.Contact, with a plain Smack client as the other user. */
@RunWith(RobolectricTestRunner.class)
public class JXImManagerContactTest {

    /**
     * Counted across test instances, so each test logs in a new user (cat1, cat2, ...) and meets a
     * new bob (dan1, ...).
     */
    private static int users;
    private final JXImManager.Contact contacts = JXImManager.Contact.getInstance();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private String me;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        users++;
        me = "cat" + users;
        StubService.loginFirst(me);
        contacts.addContactListener(Peer.recorder(JXContactListener.class, events));
        bob = new Peer("dan" + users);
    }

    @After
    public void tearDown() {
        bob.connection.disconnect();
        StubService.logout();
    }

    /**
     * Bob sends a bare presence of the given type addressed to my JID.
     */
    private void bobSends(Presence.Type type) throws Exception {
        Presence p = new Presence(type);
        p.setTo(StubService.jid(me));
        bob.connection.sendStanza(p);
    }

    /**
     * Matches presences of one type only, so bob.gets can wait for a subscribe or an unsubscribed
     * among other traffic.
     */
    private static StanzaFilter presence(final Presence.Type type) {
        return new StanzaFilter() {
            @Override
            public boolean accept(Stanza s) {
                return s instanceof Presence && ((Presence) s).getType() == type;
            }
        };
    }

    /** Bob asks, the SDK user accepts and asks back, bob agrees: friends both ways. */
    private void befriend() throws Exception {
        bobSends(Presence.Type.subscribe);
        // My listener must report bob's request before it can be accepted.
        Peer.await(events, "processContactInivited " + bob.name);
        // Accepting is followed on bob's side by a subscribe from me: the SDK asks back.
        contacts.acceptFriendRequest(bob.name);
        bob.gets(presence(Presence.Type.subscribe));
        bobSends(Presence.Type.subscribed);
        Peer.await(events, "processContactStatus " + bob.name + " null true");
    }

    /**
     * Reduces contacts to user names so that lists compare with plain equals.
     */
    private static List<String> names(List<JXContact> list) {
        List<String> names = new ArrayList<String>();
        for (JXContact c : list) {
            names.add(c.getUsername());
        }
        return names;
    }

    @Test
    public void acceptedRequestMakesAContactWithPresenceAndNicknameUntilDeleted() throws Exception {
        befriend();
        // Contact-added events carry a list of names, written in brackets.
        Peer.await(events, "processContactAdded [" + bob.name + "]");
        // Both the true and the false form of getContacts must now hold bob alone.
        assertEquals(Collections.singletonList(bob.name), names(contacts.getContacts(true)));
        assertEquals(Collections.singletonList(bob.name), names(contacts.getContacts(false)));
        // Adding someone who is already a contact fails with 1200.
        assertJXError(1200, new Call() {
            public void run() throws Exception {
                contacts.addFriend(bob.name);
            }
        });

        // An available presence in away mode with the status text "lunch" and priority 0; the
        // status event passes the text on.
        Presence away = new Presence(Presence.Type.available, "lunch", 0, Presence.Mode.away);
        away.setTo(StubService.jid(me));
        bob.connection.sendStanza(away);
        Peer.await(events, "processContactStatus " + bob.name + " lunch true");

        VCard card = new VCard();
        card.setNickName("Danny");
        // Bob saves his nickname in his own vCard; the SDK must read it from there both directly
        // and through asyncContactNickname, whose first entry is bob.
        VCardManager.getInstanceFor(bob.connection).saveVCard(card);
        assertEquals("Danny", contacts.getContactNickname(bob.name));
        assertEquals("Danny", contacts.asyncContactNickname().get(0).getNickname());

        // Deleting fires the deleted event, empties the contact list and makes bob receive an
        // unsubscribed presence.
        contacts.deleteFriend(bob.name);
        Peer.await(events, "processContactDeleted [" + bob.name + "]");
        assertTrue(contacts.getContacts(true).isEmpty());
        bob.gets(presence(Presence.Type.unsubscribed));
    }

    @Test
    public void requestsAreRefusedBothWays() throws Exception {
        // Refusing bob's request answers him with unsubscribed.
        bobSends(Presence.Type.subscribe);
        Peer.await(events, "processContactInivited " + bob.name);
        contacts.refuseFriendRequest(bob.name);
        bob.gets(presence(Presence.Type.unsubscribed));

        // The other direction: my request reaches bob as a subscribe, and his subscribed answer is
        // reported as processContactAgree.
        contacts.addFriend(bob.name);
        bob.gets(presence(Presence.Type.subscribe));
        bobSends(Presence.Type.subscribed);
        Peer.await(events, "processContactAgree " + bob.name);
        // Delete and ask again, so that bob can turn down a fresh request; his unsubscribed is
        // reported as processContactRefused and no contact is left.
        contacts.deleteFriend(bob.name);
        contacts.addFriend(bob.name);
        bob.gets(presence(Presence.Type.subscribe));
        bobSends(Presence.Type.unsubscribed);
        Peer.await(events, "processContactRefused " + bob.name);
        assertTrue(contacts.getContacts(false).isEmpty());
    }

    @Test
    public void searchUsersAndOwnNickname() throws Exception {
        // Searching by bob's exact name finds him; a name starting with an underscore is refused
        // with 1012.
        assertTrue(contacts.searchUsers(bob.name, true).contains(bob.name));
        assertJXError(1012, new Call() {
            public void run() throws Exception {
                contacts.searchUsers("_dan", true);
            }
        });

        // "Cathy" is accepted and read back, while "sixteen letters!", exactly 16 characters long,
        // is refused with 1018.
        contacts.setCurrentUserNickname("Cathy");
        assertEquals("Cathy", contacts.getCurrentUserNickname());
        assertJXError(1018, new Call() {
            public void run() throws Exception {
                contacts.setCurrentUserNickname("sixteen letters!");
            }
        });
    }

    @Test
    public void blacklistRefusesTheUsersMessagesUntilRemoved() throws Exception {
        // Blacklisting someone who is not yet a contact fails with 1201, so befriend has to come
        // first.
        assertJXError(1201, new Call() {
            public void run() throws Exception {
                contacts.addBlacklist(bob.name);
            }
        });
        befriend();
        contacts.addBlacklist(bob.name);
        // The local list and the server's list must both hold bob alone, and blacklisting him a
        // second time fails with 1202.
        assertEquals(Collections.singletonList(bob.name), contacts.getBlacklist(true));
        assertEquals(Collections.singletonList(bob.name), contacts.getBlacklistFromServer());
        assertJXError(1202, new Call() {
            public void run() throws Exception {
                contacts.addBlacklist(bob.name);
            }
        });
        // While bob is blacklisted, his chat message comes back to him as an error with the
        // not_acceptable condition.
        Message refused = (Message) bob.gets(bobMessage("m1"));
        assertEquals(XMPPError.Condition.not_acceptable, refused.getError().getCondition());

        // Removing him returns true and empties both lists; his next message is then answered with
        // a delivery receipt naming its id, m2.
        assertTrue(contacts.deleteBlacklist(bob.name));
        assertTrue(contacts.getBlacklist(false).isEmpty());
        assertTrue(contacts.getBlacklist(true).isEmpty());
        Message receipt = (Message) bob.gets(bobMessage("m2"));
        assertEquals("m2", ((DeliveryReceipt) receipt.getExtension("received", DeliveryReceipt.NAMESPACE)).getId());
    }

    /** Bob sends a chat message with the given id; the filter takes the answer to it (error or receipt). */
    private StanzaFilter bobMessage(final String id) throws Exception {
        // The message is sent before the filter is handed back, so the caller's bob.gets waits for
        // the answer to a message already on its way.
        Message m = new Message(StubService.jid(me), Message.Type.chat);
        m.setStanzaId(id);
        // The body is JSON text built by hand: from and to names, a body object with type 1 and
        // the text, and an empty ext object.
        m.setBody("{\"from\":\"" + bob.name + "\",\"to\":\"" + me + "\",\"body\":{\"type\":1,\"msg\":\"hi\"},\"ext\":{}}");
        bob.connection.sendStanza(m);
        return new StanzaFilter() {
            @Override
            public boolean accept(Stanza s) {
                // && binds before ||, so the filter takes an error answer with this message's id,
                // or any message carrying a receipt, whatever its id.
                return s instanceof Message && (id.equals(s.getStanzaId()) && s.getError() != null
                        || s.getExtension("received", DeliveryReceipt.NAMESPACE) != null);
            }
        };
    }

    /**
     * Lets a block that may throw be handed to assertJXError; the chat room and group chat tests
     * use it too.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * A call that returns normally fails the test, naming the expected code. A JXException must
     * carry exactly that code, and any other exception passes out unchanged and fails the test.
     */
    static void assertJXError(int code, Call call) throws Exception {
        try {
            call.run();
            fail("no error " + code);
        } catch (JXException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
