/*
 * Exercises JXImManager.Message and Conversation for one logged-in user, with a second user driven
 * by a plain Smack connection as the peer, against a server from StubService. setUp makes a new
 * pair of names per test and sets a message callback that puts the message on success, the error
 * code on failure and the transferred byte count on progress onto queues. It then logs in, turns
 * on the delivery, display and send-display flags, and brings the peer online. Helpers poll these
 * queues with timeouts, skipping items that do not match; the peer sends JSON bodies and delivery
 * receipts that drive the SDK's receive path. Tests check what the queues and the conversation
 * store show.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.LocationMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.jivesoftware.smackx.privacy.PrivacyListManager;
import com.quavenia.jivesoftware.smackx.privacy.packet.PrivacyItem;
import com.quavenia.jivesoftware.smackx.receipts.DeliveryReceipt;
import com.quavenia.jivesoftware.smackx.xevent.MessageEventManager;
import com.quavenia.jivesoftware.smackx.xevent.packet.MessageEvent;
import com.quavenia.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The messaging jobs through the facade, between the SDK's user and a plain Smack client, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Static counter: the first test uses "amy1" and "bob1", the next "amy2" and "bob2", so names
     * differ between tests.
     */
    private static int users;

    private StubServer server;
    private String me;
    private String peerName;
    private XMPPTCPConnection peer;
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<Message>();
    /**
     * A JXMessage on success or an Integer error code, so assertEquals compares against either a
     * message or a number.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    /**
     * The current value of each transfer callback, used only to check that an upload or download
     * reported progress.
     */
    private final BlockingQueue<Long> progress = new LinkedBlockingQueue<Long>();
    private final BlockingQueue<JXEventNotifier> events = new LinkedBlockingQueue<JXEventNotifier>();
    private final JXEventListner eventListener = new JXEventListner() {
        @Override
        public void onEvent(JXEventNotifier notifier) {
            events.add(notifier);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubService.start();

        users++;
        me = "amy" + users;
        peerName = "bob" + users;
        server.addUser(StubService.APP_KEY, me, "pw");
        server.addUser(StubService.APP_KEY, peerName, "pw");
        // Set before login; sendErrorCodes turns it off to get the stranger error and back on
        // afterwards.
        JXImManager.Config.getInstance().setAllowSendToStrangers(true);
        // The callback is set before login, so every send result of the test reaches results.
        JXImManager.Message.getInstance().setMessageCallback(new JXMessageCallback() {
            @Override
            public void onSuccess(JXMessage message) {
                results.add(message);
            }

            @Override
            public void onError(JXMessage message, int code, String error) {
                results.add(code);
            }

            @Override
            public void onTransfered(JXMessage message, long total, long current) {
                progress.add(current);
            }
        });
        JXImManager.Message.getInstance().registerEventListener(eventListener);
        assertEquals(0, StubService.login(me, "pw"));
        // These flags are set only after login returns 0; outgoing bodies then carry display 1, as
        // the round-trip test checks.
        JXImManager.Config.getInstance().setDeliveryRequired(true);
        JXImManager.Config.getInstance().setDisplayRequired(true);
        JXImManager.Config.getInstance().setAllowSendDisplay(true);
        peer = StubService.client(peerName);
        peer.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                // The MESSAGE filter means only Message stanzas reach this cast.
                peerInbox.add((Message) stanza);
            }
        }, StanzaTypeFilter.MESSAGE);
        StubService.online(peer);
    }

    @After
    public void tearDown() {
        JXImManager.Message.getInstance().removeEventListener(eventListener);
        peer.disconnect();
        StubService.logout();
    }

    /** The next message the peer gets that carries the given extension (null: a body). */
    private Message peerGets(String element, String namespace) throws InterruptedException {
        // Each poll waits up to 30 s; messages that do not match are dropped for good.
        for (Message m = peerInbox.poll(30, TimeUnit.SECONDS); m != null; m = peerInbox.poll(30, TimeUnit.SECONDS)) {
            // With a null element any message with a body matches; otherwise the message must
            // carry that extension.
            if (element == null ? m.getBody() != null : m.getExtension(element, namespace) != null) {
                return m;
            }
        }
        throw new AssertionError("peer got no " + (element == null ? "body" : element));
    }

    /** The next event of the given kind. */
    private JXMessage event(JXEventNotifier.Event kind) throws InterruptedException {
        // Events of other kinds are consumed and lost, so tests ask for events in the order they
        // arrive.
        for (JXEventNotifier e = events.poll(30, TimeUnit.SECONDS); e != null; e = events.poll(30, TimeUnit.SECONDS)) {
            if (e.getEvent() == kind) {
                return (JXMessage) e.getData();
            }
        }
        throw new AssertionError("no event " + kind);
    }

    /** The peer sends a chat message with the given body JSON and id. */
    private void peerSends(String id, String body) throws Exception {
        // The id is set explicitly, so tests can reuse or compare it, as the duplicate and offline
        // tests do.
        Message m = new Message(StubService.jid(me), Message.Type.chat);
        m.setStanzaId(id);
        m.setBody(body);
        peer.sendStanza(m);
    }

    /** The peer acknowledges a message as the server does. */
    private void ack(Message got) throws Exception {
        // A normal-type message back to the sender with a DeliveryReceipt naming the received
        // stanza id; the send success callback waits for it.
        Message ack = new Message(got.getFrom(), Message.Type.normal);
        ack.addExtension(new DeliveryReceipt(got.getStanzaId()));
        peer.sendStanza(ack);
    }

    private String text(String content) {
        // Asks for delivery and display notices, with barcycle -1; burnAfterReading swaps in 5 to
        // get a burn-after-read message.
        return "{\"from\":\"" + peerName + "\",\"to\":\"" + me + "\",\"body\":{\"delivery\":1,\"display\":1,\"barcycle\":-1,"
                + "\"type\":1,\"msg\":\"" + content + "\"},\"ext\":{}}";
    }

    @Test
    public void textRoundTripWithAckDeliveryAndReadNotices() throws Exception {
        TextMessage sent = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, peerName, "hello");
        JXImManager.Message.getInstance().sendMessage(sent);
        Message got = peerGets(null, null);
        // The SDK sends with the message's own id as stanza id, which the peer's receipts and
        // notices then refer to.
        assertEquals(sent.getMessageId(), got.getStanzaId());
        assertTrue(got.getBody().contains("\"display\":1,\"barcycle\":-1,\"type\":1,\"msg\":\"hello\""));

        ack(got);
        // Success comes only after the ack, and the message status is then SENDED.
        assertEquals(sent, results.poll(30, TimeUnit.SECONDS));
        assertEquals(JXMessage.Status.SENDED, sent.getStatus());
        // Delivered and displayed notices go through the jabber:x:event extension and raise
        // MESSAGE_DELIVERIED and MESSAGE_DISPLAYED for the sent message.
        MessageEventManager.getInstanceFor(peer).sendDeliveredNotification(StubService.jid(me), got.getStanzaId());
        assertEquals(sent, event(JXEventNotifier.Event.MESSAGE_DELIVERIED));
        MessageEventManager.getInstanceFor(peer).sendDisplayedNotification(StubService.jid(me), got.getStanzaId());
        assertEquals(sent, event(JXEventNotifier.Event.MESSAGE_DISPLAYED));
        assertTrue(sent.isRead());

        peerSends("in1", text("hi there"));
        TextMessage in = (TextMessage) event(JXEventNotifier.Event.MESSAGE_NEW);
        assertEquals("hi there", in.getContent());
        // For the incoming message the peer first gets a delivery receipt naming "in1", then a
        // delivered event.
        assertEquals("in1", ((DeliveryReceipt) peerGets("received", DeliveryReceipt.NAMESPACE)
                .getExtension("received", DeliveryReceipt.NAMESPACE)).getId());
        assertTrue(((MessageEvent) peerGets("x", "jabber:x:event").getExtension("x", "jabber:x:event")).isDelivered());
        // Marking the message read makes the SDK send a displayed event to the peer.
        in.setAsRead();
        assertTrue(((MessageEvent) peerGets("x", "jabber:x:event").getExtension("x", "jabber:x:event")).isDisplayed());
    }

    @Test
    public void imageGoesUpThroughStorageAndComesDownOnDemand() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 640 by 480 PNG written to the app's cache directory serves as the upload source.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageMessage sent = JXMessageUtil.createSendImageMessage(JXMessage.ChatType.SINGLE_CHAT, peerName, png);
        JXImManager.Message.getInstance().sendMessage(sent);
        Message got = peerGets(null, null);
        ack(got);
        // The longer wait covers the upload before the body is sent and acked.
        assertEquals(sent, results.poll(60, TimeUnit.SECONDS));

        // the peer sends the stored image back: the thumbnail comes down at once, the image on demand
        JSONObject json = new JSONObject(got.getBody()).put("from", peerName).put("to", me);
        peerSends("img1", json.toString());
        ImageMessage in = (ImageMessage) event(JXEventNotifier.Event.MESSAGE_NEW);
        // The incoming image also yields a success callback once its thumbnail is stored locally.
        assertEquals(in, results.poll(30, TimeUnit.SECONDS));
        assertTrue(new File(in.getThumbnailUrl()).length() > 0);
        JXImManager.Message.getInstance().download(in.getMessageId());
        assertEquals(in, results.poll(30, TimeUnit.SECONDS));
        // The downloaded file's length must equal the filesize in the body the peer sent.
        assertEquals(json.getJSONObject("body").getLong("filesize"), new File(in.getLocalUrl()).length());
        assertFalse(progress.isEmpty());

        // A type 7 body with a remote URL on the storage host; downloading it later reports error
        // 1316.
        peerSends("gone1", "{\"from\":\"" + peerName + "\",\"to\":\"" + me + "\",\"body\":{\"type\":7,\"remoteurl\":"
                + "\"http://files.storage.example/demo/imdemo/2020/01/01/gone.txt\",\"filename\":\"gone.txt\",\"filesize\":9}}");
        JXImManager.Message.getInstance().download(event(JXEventNotifier.Event.MESSAGE_NEW).getMessageId());
        assertEquals(1316, results.poll(30, TimeUnit.SECONDS));

        // a video with no thumbnail to fetch still arrives
        peerSends("vid1", "{\"from\":\"" + peerName + "\",\"to\":\"" + me + "\",\"body\":{\"type\":4,\"remoteurl\":"
                + "\"http://files.storage.example/demo/imdemo/2020/01/01/clip.mp4\",\"filename\":\"clip.mp4\",\"filesize\":9,"
                + "\"thumbremoteurl\":\"\",\"duration\":3}}");
        // A type 4 body with an empty thumbremoteurl still produces MESSAGE_NEW under its id.
        assertEquals("vid1", event(JXEventNotifier.Event.MESSAGE_NEW).getMessageId());
    }

    @Test
    public void burnAfterReading() throws Exception {
        // The last argument is the burn cycle, the value sent as barcycle.
        TextMessage sent = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, peerName, "secret", 10);
        JXImManager.Message.getInstance().sendMessage(sent);
        ack(peerGets(null, null));
        // Once acked, the sent message raises MESSAGE_BURNED and is no longer in the conversation.
        assertEquals(sent, event(JXEventNotifier.Event.MESSAGE_BURNED));
        JXConversation chat = JXImManager.Conversation.getInstance().getConversation(peerName, JXMessage.ChatType.SINGLE_CHAT);
        assertFalse(chat.getMessageList().contains(sent));

        peerSends("burn1", text("read once").replace("\"barcycle\":-1", "\"barcycle\":5"));
        JXMessage in = event(JXEventNotifier.Event.MESSAGE_NEW);
        // barcycle 5 marks the incoming message burn-after-read; burn() raises MESSAGE_BURNED and
        // leaves the conversation empty.
        assertTrue(in.isBurnAfterRead());
        in.burn();
        assertEquals(in, event(JXEventNotifier.Event.MESSAGE_BURNED));
        assertTrue(chat.getMessageList().isEmpty());
    }

    @Test
    public void offlineMessagesArriveAtNextLogin() throws Exception {
        // After logout the listener is registered again, so events from the next login still reach
        // the queue.
        JXImManager.Login.getInstance().logout();
        JXImManager.Message.getInstance().registerEventListener(eventListener); // logout drops the listeners
        peerSends("off1", text("while you were away"));
        // The receipt reaches the peer while the user is offline, so it does not come from the
        // SDK.
        assertEquals("off1", ((DeliveryReceipt) peerGets("received", DeliveryReceipt.NAMESPACE)
                .getExtension("received", DeliveryReceipt.NAMESPACE)).getId());
        assertEquals(0, StubService.login(me, "pw"));
        // At login the stored message arrives as MESSAGE_OFFLINE, not MESSAGE_NEW.
        TextMessage in = (TextMessage) event(JXEventNotifier.Event.MESSAGE_OFFLINE);
        assertEquals("off1", in.getMessageId());
        assertEquals("while you were away", in.getContent());
    }

    @Test
    public void conversationsCountUnreadSortAndDelete() throws Exception {
        JXImManager.Conversation conversations = JXImManager.Conversation.getInstance();
        peerSends("c1", text("one"));
        JXMessage first = event(JXEventNotifier.Event.MESSAGE_NEW);
        peerSends("c2", text("two"));
        event(JXEventNotifier.Event.MESSAGE_NEW);
        JXConversation chat = conversations.getConversation(peerName, JXMessage.ChatType.SINGLE_CHAT);
        // Both incoming messages stay unread, so the conversation and the total each count 2.
        assertEquals(2, chat.getUnreadCount());
        assertEquals(2, conversations.getAllUnreadCount());

        // Adds a second conversation, "zed", that the sort then places first until the chat is
        // pinned with top().
        JXMessageUtil.saveNotification("zed", "a local notice");
        conversations.sort();
        assertEquals(2, conversations.getAllConversations().size());
        assertEquals("zed", conversations.getAllConversations().get(0).getUsername());
        chat.top();
        conversations.sort();
        assertEquals(chat, conversations.getAllConversations().get(0));
        chat.markAllRead();
        assertEquals(0, conversations.getAllUnreadCount());
        // Removing the first message leaves "two" as the body and the only message after reload.
        chat.removeMessage(first.getMessageId());

        // at the next start the conversations load from storage as they were left
        JXImManager.Login.getInstance().logout();
        assertEquals(0, StubService.login(me, "pw"));
        // Reloading after a new login must restore the same id, pinned state, zero unread and the
        // remaining message.
        conversations.loadAllConversations();
        JXConversation loaded = conversations.getConversation(peerName, JXMessage.ChatType.SINGLE_CHAT);
        assertEquals(chat.getId(), loaded.getId());
        assertTrue(loaded.isTop());
        assertEquals(0, loaded.getUnreadCount());
        assertEquals("two", loaded.getBody());
        assertEquals(1, loaded.getMessageList().size());
        // Each removal returns 1 for the one conversation it removed.
        assertEquals(1, conversations.removeConversation(loaded.getId()));
        assertEquals(1, conversations.getAllConversations().size());
        assertEquals(1, conversations.removeAllConversation());
        assertTrue(conversations.getAllConversations().isEmpty());
    }

    @Test
    public void messageJsonRoundTrip() throws Exception {
        // The last argument 3 comes back as the bar cycle.
        LocationMessage sent = JXMessageUtil.createSendLocationMessage(JXMessage.ChatType.SINGLE_CHAT, peerName, "Pier 7",
                22.5, 114.25, 3);
        // The embedded quote checks that attribute values survive JSON escaping.
        sent.setAttributes("k", "v \" quoted");
        Message stanza = new Message(StubService.jid(peerName), Message.Type.chat);
        stanza.setStanzaId(sent.getMessageId());
        stanza.setBody(MessageJsonUtil.getJson(sent, true));
        LocationMessage back = (LocationMessage) MessageJsonUtil.parseFromXmpp(stanza);
        assertEquals(sent.getMessageId(), back.getMessageId());
        // The parsed sender is the logged-in user and the receiver is the stanza's target.
        assertEquals(me, back.getFrom());
        assertEquals(peerName, back.getTo());
        assertEquals("Pier 7", back.getLabel());
        assertEquals(22.5, back.getLatitude(), 0);
        assertEquals(114.25, back.getLongitude(), 0);
        assertEquals(3, back.getBarCycle());
        // 1 because setDeliveryRequired(true) was set in setUp.
        assertEquals(1, back.getDeliveryRequired());
        assertEquals("v \" quoted", back.getStringAttribute("k", null));
    }

    @Test
    public void duplicateIdsAreDropped() throws Exception {
        peerSends("dup1", text("once"));
        // The second send repeats id "dup1", so only two MESSAGE_NEW events and two stored
        // messages follow.
        peerSends("dup1", text("once"));
        peerSends("dup2", text("twice"));
        assertEquals("dup1", event(JXEventNotifier.Event.MESSAGE_NEW).getMessageId());
        assertEquals("dup2", event(JXEventNotifier.Event.MESSAGE_NEW).getMessageId());
        assertEquals(2, JXImManager.Conversation.getInstance().getConversation(peerName, JXMessage.ChatType.SINGLE_CHAT)
                .getMessageList().size());
    }

    @Test
    public void sendErrorCodes() throws Exception {
        JXImManager.Message.getInstance().sendMessage(
                JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, peerName, ""));
        // An empty text fails with 1305 before any ack is needed.
        assertEquals(1305, results.poll(10, TimeUnit.SECONDS));

        JXImManager.Config.getInstance().setAllowSendToStrangers(false);
        TextMessage toStranger = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, peerName, "hi");
        JXImManager.Message.getInstance().sendMessage(toStranger);
        // With sending to strangers off, the send fails with 1319 and status FAILED.
        assertEquals(1319, results.poll(10, TimeUnit.SECONDS));
        assertEquals(JXMessage.Status.FAILED, toStranger.getStatus());
        JXImManager.Config.getInstance().setAllowSendToStrangers(true);

        PrivacyListManager privacy = PrivacyListManager.getInstanceFor(peer);
        // The peer's list denies messages from the user's JID with order 100; once active, the
        // send fails with 1321 and status REJECTED.
        privacy.createPrivacyList("contact_block_message",
                Collections.singletonList(new PrivacyItem(PrivacyItem.Type.jid, StubService.jid(me), false, 100)));
        privacy.setActiveListName("contact_block_message");
        TextMessage blocked = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, peerName, "hi");
        JXImManager.Message.getInstance().sendMessage(blocked);
        assertEquals(1321, results.poll(10, TimeUnit.SECONDS));
        assertEquals(JXMessage.Status.REJECTED, blocked.getStatus());
    }

    @Test
    public void unacknowledgedMessageIsResentThenFails() throws Exception {
        TextMessage sent = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, peerName, "anyone?");
        JXImManager.Message.getInstance().sendMessage(sent);
        int copies = 0;
        Object result = null;
        // the sender waits 30 s of device time for each ack, then 5 s before sending again
        for (int second = 0; second < 200 && result == null; second++) {
            // Each pass moves device time 10 s and waits up to 1 s of real time, for at most 200
            // passes, so the resend timers fire without real waiting.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            result = results.poll(1, TimeUnit.SECONDS);
            // Copies carrying the sent message's id are counted while other peer messages are
            // drained.
            for (Message m = peerInbox.poll(); m != null; m = peerInbox.poll()) {
                copies += sent.getMessageId().equals(m.getStanzaId()) ? 1 : 0;
            }
        }
        // No ack ever comes, so the send ends with code 9999 after the peer saw the message 4
        // times.
        assertEquals(9999, result);
        assertEquals(4, copies);
        assertEquals(JXMessage.Status.FAILED, sent.getStatus());

        // resendMessage takes the failed message again; one ack now gives success and status
        // SENDED.
        JXImManager.Message.getInstance().resendMessage(sent);
        ack(peerGets(null, null));
        assertEquals(sent, results.poll(30, TimeUnit.SECONDS));
        assertEquals(JXMessage.Status.SENDED, sent.getStatus());
    }
}
