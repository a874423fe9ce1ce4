/*
 * Tests JXConferenceManager with the SDK's user and a CallUsers.Peer who share a new private
 * group. setUp logs both users in and registers a listener that turns join, leave, busy and
 * refusal callbacks into strings. It also queues every message the peer receives, creates the
 * group with the peer as a member and has the peer join the group's room by presence. The peer
 * then acts in the room through roomSends and reads the SDK's conference extensions back with
 * roomGets, while await skips other events until it finds the wanted one. In one test the SDK's
 * user hosts the conference; in the other the peer hosts and invites the SDK's user.
 */
package com.quavenia.im.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quavenia.im.chat.common.message.JXConferenceExtension;
import com.quavenia.im.chat.common.message.JXConferenceTerminationExtension;
import com.quavenia.im.chat.manager.JXCallManager;
import com.quavenia.im.chat.manager.JXConferenceManager;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInitialPresence;
import com.quavenia.stubs.server.StubServer;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/** Group conferences through JXConferenceManager, the SDK's user with a plain client in the group, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JXConferenceManagerTest {

    /**
     * Counts tests across the class, so each test uses fresh host and guest names.
     */
    private static int runs;

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Holds every message stanza the peer receives, including its own room messages echoed back;
     * roomGets filters those out.
     */
    private final BlockingQueue<Message> roomMessages = new LinkedBlockingQueue<Message>();
    private JXConferenceManager conferences;
    private StubServer server;
    private String me;
    private String bob;
    private String group;
    private String room;
    private CallUsers.Peer peer;
    /**
     * Index into the application's recorded broadcasts. incoming() resumes from here, so an intent
     * it has already returned is never returned again.
     */
    private int broadcasts;

    private final JXConferenceEventListener listener = new JXConferenceEventListener() {
        @Override
        public void onJoined(String username) {
            events.add("joined " + username);
        }

        @Override
        public void onLeft(String username) {
            events.add("left " + username);
        }

        @Override
        public void onBusy(String username) {
            events.add("busy " + username);
        }

        @Override
        public void onRefused(String username) {
            events.add("refused " + username);
        }
    };

    @Before
    public void setUp() throws Exception {
        runs++;
        me = "host" + runs;
        bob = "guest" + runs;
        server = CallUsers.loginFirst(me, bob);
        conferences = JXConferenceManager.getInstance();
        conferences.registerListener(listener);
        peer = new CallUsers.Peer(server, bob);
        peer.connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                roomMessages.add((Message) stanza);
            }
        }, StanzaTypeFilter.MESSAGE);
        group = JXImManager.GroupChat.getInstance().createPrivateGroupChat("team" + runs, "",
                new ArrayList<String>(Arrays.asList(bob)), true, true, 50);
        // The SDK's user creates the group with bob as its member, and the room JID is derived
        // from the returned group id.
        room = JIDUtil.getJidFromGroupId(group);
        // The peer enters the room with a MUC presence addressed to room/bob. That makes bob its
        // nickname, which is the suffix roomGets uses to skip the peer's own messages.
        Presence join = new Presence(Presence.Type.available);
        join.setTo(room + "/" + bob);
        join.addExtension(new MUCInitialPresence());
        peer.connection.sendStanza(join);
    }

    @After
    public void tearDown() throws Exception {
        conferences.unregisterListener(listener);
        conferences.onDestroy();
        peer.connection.disconnect();
        CallUsers.logout();
    }

    /** Waits for the given conference event, passing over others (the order of joins may vary). */
    private void await(String event) throws InterruptedException {
        // Each poll waits up to 30 seconds, and every event that does not match is dropped from
        // the queue. A null poll ends the loop and fails the test.
        for (String e = events.poll(30, TimeUnit.SECONDS); e != null; e = events.poll(30, TimeUnit.SECONDS)) {
            if (e.equals(event)) {
                return;
            }
        }
        throw new AssertionError("no event " + event);
    }

    /** The next room message with the given conference extension that the peer gets from others. */
    @SuppressWarnings("unchecked")
    private <T> T roomGets(String element) throws InterruptedException {
        for (Message m = roomMessages.poll(30, TimeUnit.SECONDS); m != null; m = roomMessages.poll(30, TimeUnit.SECONDS)) {
            // Messages from the peer's own nickname are skipped, so an extension the peer sent
            // itself is not taken for one from the SDK.
            if (!m.getFrom().endsWith("/" + bob) && m.getExtension(element, JXConferenceExtension.NAMESPACE) != null) {
                return (T) m.getExtension(element, JXConferenceExtension.NAMESPACE);
            }
        }
        throw new AssertionError("room sent no " + element);
    }

    private String participants() {
        // Gives the usernames in the manager's order, separated by single spaces, for example
        // "host1 guest1"; trim removes the trailing space.
        StringBuilder names = new StringBuilder();
        for (JXParticipant p : conferences.getParticipants()) {
            names.append(p.getUsername()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void conferenceStartedJoinedListedMutedKickedAndEnded() throws Exception {
        List<String> invited = new ArrayList<String>(Arrays.asList(bob));
        assertTrue(conferences.startAudio(context, group, invited));
        // startAudio announces the conference in the group room, and the peer reads that
        // announcement to learn the conference id.
        JXConferenceExtension invite = roomGets(JXConferenceExtension.NAME);
        assertEquals(Arrays.asList(bob), invite.getParticipants());
        assertEquals("audio_conf", invite.getCallType());
        String conference = invite.getConferenceId();
        await("joined " + me);
        // the guest's decline reaches the host as a refusal; the guest then joins all the same
        JXConferenceTerminationExtension declined = new JXConferenceTerminationExtension();
        declined.setConferenceId(conference);
        declined.setReason("decline");
        // The decline is sent as a termination extension with reason decline, and it reaches the
        // host as onRefused.
        roomSends(declined);
        await("refused " + bob);

        peer.call(CallUsers.jid(conference), "audio_conf");
        assertEquals("accepted", peer.event());
        await("joined " + bob);
        // The host is listed first, then the guest who joined later.
        assertEquals(me + " " + bob, participants());
        assertTrue(conferences.disableVoice(bob));
        assertTrue(conferences.disableVideo(bob));
        assertTrue(conferences.enableVoice(bob));
        // After the three calls above, the participant's toString must show audio back on and
        // video still off.
        assertTrue(String.valueOf(conferences.getParticipants())
                .contains("username=" + bob + ", audioMuted=false, videoMuted=true"));

        // Kicking out the guest closes its session with reason cancel. The host gets a left event,
        // and the conference goes on.
        assertTrue(conferences.kickOut(bob));
        assertEquals("closed cancel", peer.event());
        await("left " + bob);
        assertFalse(conferences.isConferenceEnded(conference));

        // Ending the conference sends a termination extension with reason cancel to the room.
        conferences.end();
        JXConferenceTerminationExtension ended = roomGets(JXConferenceTerminationExtension.NAME);
        assertEquals(conference, ended.getConferenceId());
        assertEquals("cancel", ended.getReason());
        assertTrue(conferences.isConferenceEnded(conference));
        // The list passed to startAudio is unchanged afterwards.
        assertEquals(Arrays.asList(bob), invited);
    }

    @Test
    public void inviteIsBroadcastRejectedAnsweredAndBusyWhileInIt() throws Exception {
        // the guest creates a conference through the service and calls it
        HttpsURLConnection create = (HttpsURLConnection) new URL("https://api.messaging.example/rest/"
                + StubService.APP_KEY.replace('#', '/') + "/conferences").openConnection();
        create.setRequestMethod("POST");
        // The token is taken from this test's server for bob, which is why the broadcast below
        // names bob as moderator.
        create.setRequestProperty("X-Token", server.token(StubService.APP_KEY, bob));
        create.setDoOutput(true);
        create.getOutputStream().close();
        InputStream in = create.getInputStream();
        // The whole response is read as one token, and the id is taken from receipt.confId.
        String conference = new JSONObject(new Scanner(in).useDelimiter("\\A").next())
                .getJSONObject("receipt").getString("confId");
        in.close();
        peer.call(CallUsers.jid(conference), "video_conf");
        assertEquals("accepted", peer.event());

        invite(conference);
        Intent incoming = incoming();
        // For an invite from the room, the from extra is the group, while the inviting user is
        // given as moderator.
        assertEquals(group, incoming.getStringExtra(JXCallManager.PARAMETER_FROM));
        assertEquals("video_conf", incoming.getStringExtra(JXCallManager.PARAMETER_CALL_TYPE));
        assertEquals(bob, incoming.getStringExtra(JXCallManager.PARAMETER_MODERATOR));
        // Rejecting sends a decline back to the room, where the peer reads it as a termination
        // extension.
        assertTrue(conferences.reject());
        JXConferenceTerminationExtension declined = roomGets(JXConferenceTerminationExtension.NAME);
        assertEquals("decline", declined.getReason());

        invite(conference);
        incoming();
        assertTrue(conferences.answer(context, new GLSurfaceView(context)));
        await("joined " + me);
        // bob comes first because he was in the conference before the SDK's user answered.
        assertEquals(bob + " " + me, participants());

        invite(conference);
        // A third invite, arriving while the SDK's user is in the conference, is answered busy.
        JXConferenceTerminationExtension busy = roomGets(JXConferenceTerminationExtension.NAME);
        assertEquals("busy", busy.getReason());
        // the busy answer leaves the conference that is held
        conferences.invite(Arrays.asList(bob));
        JXConferenceExtension again = roomGets(JXConferenceExtension.NAME);
        assertEquals(conference, again.getConferenceId());
    }

    /** The guest invites the SDK's user into the conference in the group room, as the SDK itself does. */
    private void invite(String conference) throws Exception {
        JXConferenceExtension ext = new JXConferenceExtension();
        ext.setConferenceId(conference);
        ext.setCallType("video_conf");
        ext.setCaller(bob);
        ext.setParticipants(new ArrayList<String>(Arrays.asList(me)));
        roomSends(ext);
    }

    private void roomSends(ExtensionElement ext) throws Exception {
        Message m = new Message(room, Message.Type.groupchat);
        // Each message gets a new stanza id, so repeated invites for the same conference carry
        // different ids.
        m.setStanzaId("invite" + System.nanoTime());
        // The body is the same envelope used on other room messages; the extension carries the
        // invite or termination itself.
        m.setBody("{\"from\":\"" + bob + "\",\"to\":\"" + group + "\",\"body\":{\"type\":1,\"msg\":\"\"},\"ext\":{}}");
        m.addExtension(ext);
        peer.connection.sendStanza(m);
    }

    /** The next conference-incoming broadcast. */
    private Intent incoming() throws InterruptedException {
        // Runs up to 100 rounds of 100 ms. Each round idles the main looper so that queued
        // broadcasts are recorded, then scans only the intents not seen before.
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (; broadcasts < sent.size(); broadcasts++) {
                if (JXConferenceManager.ACTION_CONFERENCE_INCOMING.equals(sent.get(broadcasts).getAction())) {
                    // The post-increment returns this intent and moves broadcasts past it, so the
                    // next call resumes after it.
                    return sent.get(broadcasts++);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no conference-incoming broadcast");
    }
}
