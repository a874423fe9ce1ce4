/*
 * Gives the call tests their users. The static helpers pass straight through to StubService to log
 * users in and out and to form JIDs. Peer wraps another user's XMPP connection with its own
 * JingleManager, and it can both place and receive calls. Sessions it receives land in the
 * incoming queue, and every session it places or receives gets the Peer itself as listener, so
 * ringing, accept and close callbacks become strings in the events queue. Tests read both queues
 * with 30-second polls, which lets the test thread wait for callbacks that arrive on Smack's
 * threads.
 */
package com.quavenia.im.av;

import com.quavenia.im.av.jingle.JingleManager;
import com.quavenia.im.av.jingle.JingleSession;
import com.quavenia.im.av.jingle.listeners.JingleSessionListener;
import com.quavenia.im.av.jingle.listeners.JingleSessionRequestListener;
import com.quavenia.im.av.jingle.packet.JingleContent;
import com.quavenia.im.av.jingle.packet.JingleContentDescription;
import com.quavenia.im.av.jingle.packet.JingleIQ;
import com.quavenia.im.av.jingle.packet.JingleTransport;
import com.quavenia.im.av.jingle.packet.JingleTransportCandidate;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.stubs.server.StubServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: the SDK's user logged in on the stand-in, and other users as plain Smack clients speaking jx:jingle. */
final class CallUsers {

    private CallUsers() {
    }

    /** Starts the stand-in and the SDK with a network, adds the users (password "pw") and logs the first in. */
    static StubServer loginFirst(String... users) throws Exception {
        return StubService.loginFirst(users);
    }

    static void logout() {
        StubService.logout();
    }

    static String jid(String user) {
        return StubService.jid(user);
    }

    /**
     * Builds one Jingle content whose SDP has only a version line and a single media line. The
     * given media string, such as audio or video, becomes the m= line, which tests later search
     * for in the remote offer.
     */
    static JingleContent sdp(String creator, String media) {
        JingleContent content = new JingleContent(creator, media);
        content.setDescription(new JingleContentDescription.SDP("v=0\r\nm=" + media + " 9 RTP 0\r\n"));
        return content;
    }

    /** Another user: a plain Smack client whose calls go through the Jingle classes; it logs what happens to them. */
    static final class Peer extends JingleSessionListener implements JingleSessionRequestListener {
        final XMPPTCPConnection connection;
        final JingleManager jingle;
        /**
         * sessionRequested fills this on a Smack thread and nextCall drains it on the test thread;
         * the blocking queue hands sessions across threads without extra locking.
         */
        final BlockingQueue<JingleSession> incoming = new LinkedBlockingQueue<JingleSession>();
        /**
         * Each listener callback adds exactly one string, so tests can assert the order in which
         * the peer saw ringing, accepted and closed.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        Peer(StubServer server, String user) throws Exception {
            connection = StubService.client(user);
            StubService.online(connection);
            jingle = new JingleManager(connection);
            // Registered in the constructor, so a call placed to this user at any time after
            // construction is queued in incoming.
            jingle.addJingleSessionRequestListener(this);
        }

        /** Calls a JID with the given media. */
        JingleSession call(String to, String media) throws Exception {
            JingleSession session = jingle.createOutgoingJingleSession(to);
            session.setMediaName(media);
            // The listener is attached before the request goes out, so an early ringing or close
            // reply for this session is not missed.
            session.addListener(this);
            session.sendCallRequest(Collections.singletonList(sdp("initiator", media)));
            return session;
        }

        JingleSession nextCall() throws InterruptedException {
            // poll returns null after 30 seconds without a call. That is turned into an
            // AssertionError, so the test fails with a clear message instead of a later
            // NullPointerException.
            JingleSession session = incoming.poll(30, TimeUnit.SECONDS);
            if (session == null) {
                throw new AssertionError("no call came in");
            }
            return session;
        }

        void answer(JingleSession session) throws Exception {
            // Answers with the media name the caller asked for, so an audio call gets an audio SDP
            // answer and a video call gets a video one.
            List<JingleContent> contents = Collections.singletonList(sdp("responder", session.getMediaName()));
            session.accept(contents);
        }

        String event() throws InterruptedException {
            // Returns null after 30 seconds with no event, which makes an assertEquals against an
            // expected event fail.
            return events.poll(30, TimeUnit.SECONDS);
        }

        @Override
        public void sessionRequested(JingleSession session, JingleIQ initiate) {
            // Listening starts before the session is queued, so events for it are recorded even
            // before a test takes it with nextCall.
            session.addListener(this);
            incoming.add(session);
        }

        @Override
        public void sessionRinging(JingleSession session) {
            events.add("ringing");
        }

        /** Once a call is accepted (by either side) the client sends its candidate, so that ICE connects. */
        @Override
        public void sessionAccepted(JingleSession session) {
            events.add("accepted");
            // The same single host candidate is sent for every accepted session, tagged with that
            // session's media name.
            JingleTransport.ICE ice = new JingleTransport.ICE();
            ice.addCandidate(new JingleTransportCandidate(session.getMediaName(), 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host"));
            try {
                session.sendTransportInfo(ice);
            } catch (SmackException.NotConnectedException e) {
                events.add("not connected");
            }
        }

        @Override
        public void sessionClosed(JingleSession session, String reason) {
            events.add("closed " + reason);
        }
    }
}
