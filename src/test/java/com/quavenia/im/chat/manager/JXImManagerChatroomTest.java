/*
 * Drives chat room search, join, messaging, leave, kick and disband through JXImManager.Chatroom
 * and JXImManager.Message, while a second user, bob, sits in the same rooms over a raw Smack
 * connection. Each test logs in a fresh user and hooks up recorders that turn chat room callbacks,
 * incoming messages and send results into strings in the shared events list. The tests then wait
 * on the expected strings with Peer.await. Kicking, creating and destroying rooms is done on the
 * server's side through StubService.get().
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXRestChatroom;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The chat room jobs through JXImManager.Chatroom, with a plain Smack client as another occupant. */
@RunWith(RobolectricTestRunner.class)
public class JXImManagerChatroomTest {

    /**
     * Static so the count survives JUnit's new instance per test; each test gets fresh names such
     * as ivy1 and jay1, so server state left by earlier tests stays out of the way.
     */
    private static int users;
    private final JXImManager.Chatroom rooms = JXImManager.Chatroom.getInstance();
    /**
     * Synchronized because the recorders may add entries from other threads while the test thread
     * reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private String me;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        users++;
        me = "ivy" + users;
        StubService.loginFirst(me);
        rooms.addChatroomEventListener(Peer.recorder(ChatroomEventListener.class, events));
        JXImManager.Message.getInstance().registerEventListener(Peer.messages(events));
        JXImManager.Message.getInstance().setMessageCallback(Peer.sendResults(events));
        bob = new Peer("jay" + users);
    }

    @After
    public void tearDown() {
        bob.connection.disconnect();
        StubService.logout();
    }

    /**
     * Bob joins over his own connection under his user name as nickname.
     */
    private MultiUserChat bobIn(String roomId) throws Exception {
        // The room address is APP_KEY + "_" + roomId + "@chatroom." + DOMAIN, so "lobby" becomes
        // <APP_KEY>_lobby@chatroom.<DOMAIN>.
        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob.connection)
                .getMultiUserChat(StubService.APP_KEY + "_" + roomId + "@chatroom." + StubService.DOMAIN);
        room.join(bob.name);
        return room;
    }

    @Test
    public void searchJoinTalkAndLeave() throws Exception {
        // Searching by the fragment "lob" must return exactly one room, the lobby, with its id and
        // display name.
        List<JXRestChatroom.SearchChatroomResult> found = rooms.getChatroomFromServer("lob", 0, 10);
        assertEquals(1, found.size());
        assertEquals("lobby", found.get(0).chatroomId);
        assertEquals("Lobby", found.get(0).chatroomName);

        rooms.join("lobby");
        JXChatroom info = rooms.getChatRoomInfo("lobby");
        assertEquals("Lobby", info.getSubject());
        assertEquals(200, info.getMaxSize());
        assertEquals("admin", info.getOwner());
        assertEquals(1, info.getMemberSize());
        MultiUserChat lobby = bobIn("lobby");
        // Waiting for bob's onJoined first makes sure the member count read next already includes
        // him.
        Peer.await(events, "onJoined lobby " + bob.name);
        assertEquals(2, rooms.getChatRoomInfo("lobby").getMemberSize());

        TextMessage sent = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.CHATROOM, "lobby", "hi room");
        JXImManager.Message.getInstance().sendMessage(sent);
        // Bob's filter takes the first message with a body, skipping presences and body-less
        // messages such as a subject change.
        Message got = (Message) bob.gets(new StanzaFilter() {
            @Override
            public boolean accept(Stanza s) {
                return s instanceof Message && ((Message) s).getBody() != null;
            }
        });
        // The SDK's message id travels as the stanza id, so both ends name the same message.
        assertEquals(sent.getMessageId(), got.getStanzaId());
        // The send callback reports success separately, as "sent" plus the message id.
        Peer.await(events, "sent " + sent.getMessageId());
        lobby.sendMessage(Peer.text(bob.name, "lobby", "hello"));
        // Bob's text reaches my message listener as a new chat room message carrying the room id
        // and the text.
        Peer.await(events, "MESSAGE_NEW CHATROOM lobby hello");

        lobby.leave();
        Peer.await(events, "onLeft lobby " + bob.name);
        rooms.leave("lobby");
        // After leaving, the SDK holds no info on the room.
        assertNull(rooms.getChatRoomInfo("lobby"));
    }

    @Test
    public void kickDisbandAndFullRoom() throws Exception {
        String den = "den" + users;
        StubService.get().addChatroom(StubService.APP_KEY, den, "Den", 1);
        rooms.join(den);
        // The kick comes from the server side; my listener hears onKickOut with the room and my
        // own name, and the room info is gone.
        StubService.get().kickFromChatroom(StubService.APP_KEY, den, me);
        Peer.await(events, "onKickOut " + den + " " + me);
        assertNull(rooms.getChatRoomInfo(den));

        bobIn(den);
        // With bob holding the single place, my join must fail with 1900.
        JXImManagerContactTest.assertJXError(1900, new JXImManagerContactTest.Call() {
            public void run() throws Exception {
                rooms.join(den);
            }
        });
        StubService.get().destroyChatroom(StubService.APP_KEY, den);
        String hall = "hall" + users;
        StubService.get().addChatroom(StubService.APP_KEY, hall, "Hall", 10);
        rooms.join(hall);
        StubService.get().destroyChatroom(StubService.APP_KEY, hall);
        Peer.await(events, "onDisband " + hall);
        // The disband must be reported only once: after the awaited event, half a second more
        // passes and no further copy may appear in the list.
        Thread.sleep(500);
        assertFalse(events.contains("onDisband " + hall));
    }
}
