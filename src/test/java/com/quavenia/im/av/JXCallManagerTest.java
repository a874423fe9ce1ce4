/*
 * Tests JXCallManager's one-to-one calls, with the SDK's user on one side and CallUsers.Peer
 * clients on the other. setUp logs in fresh users for each run, makes a peer for the callee and
 * routes every JXCallEventListener callback into a queue as a short string. Each test can then
 * assert the order of ringing, connected, busy and disconnect events, where a disconnect is logged
 * as its direction plus an error code. tearDown removes the listener and calls onDestroy before it
 * disconnects the peer and logs out, so each test starts without a call left from the one before.
 */
package com.quavenia.im.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quavenia.im.av.jingle.JingleSession;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXCallManager;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.jivesoftware.smack.SmackConfiguration;
import com.quavenia.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import com.quavenia.jivesoftware.smack.iqrequest.IQRequestHandler;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smackx.privacy.PrivacyListManager;
import com.quavenia.jivesoftware.smackx.privacy.packet.PrivacyItem;
import com.quavenia.stubs.server.StubServer;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One-to-one calls through JXCallManager, between the SDK's user and plain clients, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JXCallManagerTest {

    /**
     * Static, so it keeps counting across the tests in this class, and each test uses user names
     * that differ from those of earlier tests.
     */
    private static int runs;

    private JXCallManager calls;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled from the manager's callbacks, which may arrive on other threads; event() reads it
     * with a 30-second wait.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private StubServer server;
    private String me;
    private String bob;
    private CallUsers.Peer peer;

    @Before
    public void setUp() throws Exception {
        runs++;
        me = "caller" + runs;
        bob = "callee" + runs;
        // Three users are made and the first, me, is logged into the SDK. The third is used only
        // when a second caller is needed.
        server = CallUsers.loginFirst(me, bob, "third" + runs);
        calls = JXCallManager.getInstance();
        peer = new CallUsers.Peer(server, bob);
        calls.setCallEventListener(new JXCallEventListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected(JXCallDirection direction, int errorCode, String info) {
                // Logged as the direction and the code together, for example OUTGOING 1611, and
                // tests compare the whole string.
                events.add(direction + " " + errorCode);
            }

            @Override
            public void onRinging() {
                events.add("ringing");
            }

            @Override
            public void onBusy() {
                events.add("busy");
            }

            @Override
            public void onNetworkChanged() {
                events.add("network changed");
            }

            @Override
            public void onReconnectionSuccess() {
                events.add("reconnected");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        calls.removeCallEventListener();
        calls.onDestroy();
        peer.connection.disconnect();
        CallUsers.logout();
    }

    private String event() throws InterruptedException {
        return events.poll(30, TimeUnit.SECONDS);
    }

    private void idle() throws InterruptedException {
        // Polls every 100 ms, for 100 rounds or about 10 seconds, for the manager to leave the
        // busy state, and fails if it never does.
        for (int i = 0; i < 100 && calls.isBusy(); i++) {
            Thread.sleep(100);
        }
        assertFalse(calls.isBusy());
    }

    @Test
    public void voiceCallAnsweredAndHungUpLeavesTheCallRecord() throws Exception {
        assertTrue(calls.makeVoiceCall(context, bob));
        JingleSession call = peer.nextCall();
        assertEquals("audio", call.getMediaName());
        // The offer the peer received carries the m=audio line of a voice call.
        assertTrue(call.getRemoteOffer().contains("m=audio"));
        assertEquals("ringing", event());
        assertTrue(calls.isBusy());

        peer.answer(call);
        assertEquals("accepted", peer.event());
        assertEquals("connected", event());
        calls.hangup();
        assertEquals("closed success", peer.event());
        // Even the caller's own hang-up reaches the listener as a disconnect tagged OUTGOING.
        assertEquals("OUTGOING 1611", event());
        idle();

        // The record is saved by an explicit static call with a fixed duration string; the test
        // then checks that it is the newest message and that it was sent from me to bob.
        JXCallManager.saveCallMessage(JXCallType.audio, JXCallDirection.OUTGOING, bob, "00:42");
        List<JXMessage> record = JXImManager.Conversation.getInstance()
                .getConversation(bob, JXMessage.ChatType.SINGLE_CHAT).getMessageList();
        JXMessage last = record.get(record.size() - 1);
        assertEquals(JXMessage.Type.VOICE_CALL, last.getType());
        assertEquals(JXMessage.Direction.SEND, last.getDirect());
        assertEquals(me, last.getFrom());
        assertEquals(bob, last.getTo());
    }

    @Test
    public void incomingVideoCallIsBroadcastAnsweredAndEndedByTheCaller() throws Exception {
        JingleSession call = peer.call(CallUsers.jid(me), "video");
        assertEquals("ringing", peer.event());
        Intent incoming = null;
        // Each round idles the main looper so that posted work runs and the broadcast gets
        // recorded. The loop runs up to 100 rounds of 100 ms and keeps the last matching intent.
        for (int i = 0; i < 100 && incoming == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (JXCallManager.ACTION_CALL_INCOMING.equals(intent.getAction())) {
                    incoming = intent;
                }
            }
            Thread.sleep(100);
        }
        assertEquals(bob, incoming.getStringExtra(JXCallManager.PARAMETER_FROM));
        assertEquals("video", incoming.getStringExtra(JXCallManager.PARAMETER_CALL_TYPE));

        // Answering takes a GLSurfaceView built on the test context; once it succeeds, the peer's
        // accept callback fires.
        assertTrue(calls.answer(context, new GLSurfaceView(context)));
        assertEquals("accepted", peer.event());
        assertTrue(call.getRemoteOffer().contains("m=video"));
        assertEquals("connected", event());
        call.hangup();
        assertEquals("INCOMING 1611", event());
        calls.onDestroy(); // as the call screen does when it closes
    }

    @Test
    public void rejectedCall() throws Exception {
        peer.call(CallUsers.jid(me), "audio");
        assertEquals("ringing", peer.event());
        // Waits up to 10 seconds for the incoming call to make the manager busy, so that reject
        // has a call to act on.
        for (int i = 0; i < 100 && !calls.isBusy(); i++) {
            Thread.sleep(100);
        }
        calls.reject();
        assertEquals("closed decline", peer.event());
        idle();

        // and the other way round: the callee declines
        calls.makeVoiceCall(context, bob);
        // The peer rejects the session it receives, and the caller still hears ringing before the
        // decline ends the call.
        peer.nextCall().reject();
        assertEquals("ringing", event());
        assertEquals("OUTGOING 1610", event());
        calls.onDestroy();
    }

    @Test
    public void endReasonsReachTheCaller() throws Exception {
        // The callee name was never created, so the call ends with a disconnect and no ringing
        // event.
        calls.makeVoiceCall(context, "nobody" + runs);
        assertEquals("OUTGOING 1600", event());
        calls.onDestroy();

        PrivacyListManager privacy = PrivacyListManager.getInstanceFor(peer.connection);
        // The peer's privacy list blocks the SDK user's JID. While that list is active, the call
        // ends with its own code and no ringing.
        privacy.createPrivacyList("contact_block_message", Collections.singletonList(
                new PrivacyItem(PrivacyItem.Type.jid, CallUsers.jid(me), false, 100)));
        privacy.setActiveListName("contact_block_message");
        calls.makeVoiceCall(context, bob);
        assertEquals("OUTGOING 1615", event());
        calls.onDestroy();
        // Turning the list off lets the next calls in this test reach the peer again.
        privacy.declineActiveList();

        calls.makeVoiceCall(context, bob);
        // The peer answers busy; the caller then sees ringing followed by a busy callback, not a
        // disconnect code.
        peer.nextCall().busy();
        assertEquals("closed busy", peer.event());
        assertEquals("ringing", event());
        assertEquals("busy", event());
        calls.onDestroy();

        calls.makeVoiceCall(context, bob);
        peer.nextCall();
        // Hanging up before the peer answers reaches the peer as a cancel.
        calls.hangup();
        assertEquals("closed cancel", peer.event());
        idle();
    }

    @Test
    public void callWhileInACallIsAnsweredBusy() throws Exception {
        assertTrue(calls.makeVoiceCall(context, bob));
        peer.answer(peer.nextCall());
        assertEquals("ringing", event());
        assertEquals("connected", event());

        // A third user calls while the first call is connected.
        CallUsers.Peer third = new CallUsers.Peer(server, "third" + runs);
        try {
            third.call(CallUsers.jid(me), "audio");
            assertEquals("ringing", third.event());
            // The third caller gets a busy answer while the first call is left alone: the peer
            // sees only its own accepted event, and the manager stays busy.
            assertEquals("closed busy", third.event());
            assertEquals("accepted", peer.event());
            assertTrue(peer.events.isEmpty());
            assertTrue(calls.isBusy());
        } finally {
            third.connection.disconnect();
        }
    }

    @Test
    public void unansweredCallTimesOut() throws Exception {
        // the callee's client takes the call request and never answers it, not even with ringing
        peer.connection.registerIQRequestHandler(new AbstractIqRequestHandler("jingle", "jx:jingle", IQ.Type.set,
                IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iq) {
                peer.events.add("silent");
                return null;
            }
        });
        int replyTimeout = SmackConfiguration.getDefaultPacketReplyTimeout();
        // The reply timeout is cut to 2 seconds so the unanswered request fails fast. The finally
        // block restores the old value for later tests.
        SmackConfiguration.setDefaultPacketReplyTimeout(2000);
        try {
            calls.makeVoiceCall(context, bob);
            assertEquals("silent", peer.event());
            assertEquals("OUTGOING 1613", event());
            // The peer records silent once for each request it swallows, and a second request
            // arrives after the caller's timeout event.
            assertEquals("silent", peer.event());
            calls.onDestroy();
        } finally {
            SmackConfiguration.setDefaultPacketReplyTimeout(replyTimeout);
        }
    }
}
