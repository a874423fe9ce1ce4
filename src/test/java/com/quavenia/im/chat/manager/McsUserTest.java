/*
 * Drives JXImManager.McsUser end to end as a customer-service visitor against a server started by
 * StubService. Agents, robots and extra visitors are played by plain Smack connections. setUp
 * gives each test a new run number n, so workgroup and user names differ between tests in the same
 * JVM; it logs the visitor in and registers three listeners that turn callbacks into strings on
 * the events queue. Tests advance only by waiting: expect matches those strings by prefix, await
 * matches stanzas reaching a plain client's inbox by XML substring, and session and served chain
 * request, invitation, room join and status events. tearDown removes the listeners before
 * disconnecting clients and logging out.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.exception.JXException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;
import com.quavenia.jivesoftware.smackx.workgroup.user.Workgroup;
import com.quavenia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Customer service through JXImManager.McsUser as a visitor, with an agent and a robot as plain clients. */
@RunWith(RobolectricTestRunner.class)
public class McsUserTest {

    /**
     * The app key prefixes every workgroup and user JID built here; served cuts K.length() + 1
     * characters off the agent's local part to get its nick.
     */
    private static final String K = StubService.APP_KEY;
    /**
     * Static, so it keeps counting across test instances; setUp pre-increments it, so the first
     * test gets n = "1".
     */
    private static int runs;

    /**
     * The same singleton serves every test, so tearDown must remove the listeners added in setUp
     * or it would keep feeding the queues of finished tests.
     */
    private final JXImManager.McsUser mcs = JXImManager.McsUser.getInstance();
    /**
     * Holds one string per callback, such as "status sales1 2 ..." or "ended sales1 1822",
     * consumed in order by expect.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Every connection opened through client, so tearDown can disconnect all of them.
     */
    private final List<XMPPTCPConnection> clients = new ArrayList<XMPPTCPConnection>();
    private StubServer server;
    private String skill;
    private String n;

    /**
     * extra is appended as it comes; the tests expect it to be the agent's nick on status 4 and
     * the robot's name on status 3.
     */
    private final JXUserSelfQueueListener queueListener = new JXUserSelfQueueListener() {
        @Override
        public void onUserSelfStatus(String skillsId, int status, String extra) {
            events.add("status " + skillsId + " " + status + " " + extra);
        }

        @Override
        public void onEnded(String skillsId, int code) {
            events.add("ended " + skillsId + " " + code);
        }

        @Override
        public void onUserSelfQueueUpdate(String skillsId, int position) {
            events.add("queue " + skillsId + " " + position);
        }
    };
    private final JXMcsStatusListener statusListener = new JXMcsStatusListener() {
        @Override
        public void onMcsOffline(String skillsId) {
            events.add("offline " + skillsId);
        }
    };
    /**
     * Only TextMessage data produces an event, giving strings such as "message MESSAGE_NEW TEXT
     * let me check"; all other notifications are ignored.
     */
    private final JXEventListner messageListener = new JXEventListner() {
        @Override
        public void onEvent(JXEventNotifier notifier) {
            if (notifier.getData() instanceof TextMessage) {
                TextMessage m = (TextMessage) notifier.getData();
                events.add("message " + notifier.getEvent() + " " + m.getType() + " " + m.getContent());
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubService.start();

        // For the third test run this gives n = "3", skill "sales3", display name "Sales 3" and
        // visitor "visitor3".
        n = String.valueOf(++runs);
        skill = "sales" + n;
        server.workgroups.addWorkgroup(K, skill, "Sales " + n);
        server.addUser(K, "visitor" + n, "pw");
        // The login result must be 0 before any listener is added; the listeners are registered on
        // the logged-in session.
        assertEquals(0, StubService.login("visitor" + n, "pw"));
        mcs.addUserSelfQueueListeners(queueListener);
        mcs.addMcsStatusListener(statusListener);
        JXImManager.Message.getInstance().registerEventListener(messageListener);
    }

    @After
    public void tearDown() {
        mcs.removeUserSelfQueueListeners(queueListener);
        mcs.removeMcsStatusListener(statusListener);
        JXImManager.Message.getInstance().removeEventListener(messageListener);
        // Plain clients are disconnected before the SDK user logs out, so agents leave while the
        // visitor is still connected.
        for (XMPPTCPConnection c : clients) {
            c.disconnect();
        }
        JXImManager.Login.getInstance().logout();
    }

    /** A plain client for a new user; what it receives goes to inbox. */
    private XMPPTCPConnection client(String user, final BlockingQueue<Stanza> inbox) throws Exception {
        // The user must exist on the server before StubService.client connects as it.
        server.addUser(K, user, "pw");
        XMPPTCPConnection c = StubService.client(user);
        // A null filter passes every stanza type, so invitations, presences and messages all reach
        // the inbox.
        c.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                inbox.add(stanza);
            }
        }, null);
        // The listener is attached before the client goes online, so stanzas that arrive right
        // after are already captured.
        StubService.online(c);
        clients.add(c);
        return c;
    }

    /** An online agent of the workgroup. */
    private XMPPTCPConnection agent(String workgroup, String name, BlockingQueue<Stanza> inbox) throws Exception {
        XMPPTCPConnection c = client(name, inbox);
        // The display name is the upper-cased user name, which served later expects as the nick in
        // the status 4 event.
        server.workgroups.addAgent(K, workgroup, name, name.toUpperCase());
        return c;
    }

    /** The next stanza that contains text, skipping others. */
    private static Stanza await(BlockingQueue<Stanza> inbox, String text) throws InterruptedException {
        // Each poll waits up to 20 s; stanzas that do not contain text are consumed and lost, so a
        // later await on the same inbox cannot find them.
        for (Stanza s = inbox.poll(20, TimeUnit.SECONDS); s != null; s = inbox.poll(20, TimeUnit.SECONDS)) {
            if (s.toXML().toString().contains(text)) {
                return s;
            }
        }
        // Reached only after 20 s with no stanza at all, since any arriving stanza restarts the
        // wait.
        throw new AssertionError("no stanza with " + text);
    }

    /** Waits for listener events that start with each of wanted, in any order, skipping others. */
    private void expect(String... wanted) throws InterruptedException {
        // A copy is needed because the list from Arrays.asList is fixed-size and remove would
        // throw.
        List<String> left = new ArrayList<String>(Arrays.asList(wanted));
        while (!left.isEmpty()) {
            String e = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no event " + left, e);
            // Each event removes at most one wanted prefix; the break also stops iteration right
            // after the list is changed. With wanted "status s 2" and "queue s 1", events "queue s
            // 1" then "status s 2" satisfy both, and events matching neither are dropped.
            for (String w : left) {
                if (e.startsWith(w)) {
                    left.remove(w);
                    break;
                }
            }
        }
    }

    /** Requests the workgroup's service; the agent takes the invitation, joins, and the session is live. */
    private MultiUserChat session(String workgroup, XMPPTCPConnection agent, BlockingQueue<Stanza> inbox)
            throws Exception {
        // requestCustomerService must return true; any error it throws fails the test here.
        assertTrue(mcs.requestCustomerService(workgroup));
        return served(workgroup, agent, inbox);
    }

    /** The queued visitor's agent takes the invitation, joins, and the session is live. */
    private MultiUserChat served(String workgroup, XMPPTCPConnection agent, BlockingQueue<Stanza> inbox)
            throws Exception {
        // The status 2 event follows the request before any invitation is read.
        expect("status " + workgroup + " 2");
        // The invitation's sender is the session room; its local part must equal the
        // conversation's session id.
        String room = await(inbox, "<invite").getFrom();
        assertEquals(room.substring(0, room.indexOf('@')), conversation().getSessionId());
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(agent).getMultiUserChat(room);
        // The agent joins with its own JID's local part as room nickname.
        muc.join(agent.getUser().substring(0, agent.getUser().indexOf('@')));
        // For an agent JID of the form "<key>_agent1@host/resource" this yields "AGENT1", the
        // display name agent() registered.
        String nick = agent.getUser().substring(K.length() + 1, agent.getUser().indexOf('@')).toUpperCase();
        // Only after the join does the visitor get status 4 with the agent's nick and the
        // conversation become Actived.
        expect("status " + workgroup + " 4 " + nick);
        assertEquals(JXConversation.SessionStatus.Actived, conversation().getSessionStatus());
        return muc;
    }

    /** A plain visitor that joins the workgroup's queue; its session room, which it is invited into at once. */
    private MultiUserChat queued(String user) throws Exception {
        BlockingQueue<Stanza> inbox = new LinkedBlockingQueue<Stanza>();
        XMPPTCPConnection c = client(user, inbox);
        // Uses Smack's workgroup client directly, with the workgroup JID built from the app key
        // and this test's skill, so this visitor bypasses the SDK.
        new Workgroup(K + "_" + skill + "@workgroup.chat-service.example", c)
                .joinQueue(new HashMap<String, Object>(), null, 2, null);
        // The room is taken from this client's own invitation, read from a new inbox made for this
        // call.
        return MultiUserChatManager.getInstanceFor(c).getMultiUserChat(await(inbox, "<invite").getFrom());
    }

    /**
     * Looks the conversation up on every call, so each assertion reads the current
     * customer-service state.
     */
    private static JXConversation conversation() {
        return JXImManager.Conversation.getInstance().getCustomerServiceConversation();
    }

    private void agentSays(MultiUserChat muc, String text) throws Exception {
        // The body is a JSON string sent into the room, addressed to this test's visitor, with
        // text type 1 and ext carrying skillsId, app and the sender nick; text is inserted
        // unescaped, so it must not contain quotes or backslashes.
        muc.sendMessage(new Message(muc.getRoom(), "{\"from\":\"agent\",\"to\":\""
                + "visitor" + n + "\",\"body\":{\"type\":1,\"msg\":\"" + text + "\"},\"ext\":{\"skillsId\":\"" + skill
                + "\",\"app\":\"mcs\",\"snick\":\"AGENT\"}}"));
    }

    @Test
    public void requestChatWithTheAgentAndClose() throws Exception {
        List<JXWorkgroup> services = mcs.getCustomerServices();
        // The workgroup added in setUp is expected to be the last one listed.
        assertEquals("Sales " + n, services.get(services.size() - 1).getDisplayName());
        BlockingQueue<Stanza> desk = new LinkedBlockingQueue<Stanza>();
        MultiUserChat muc = session(skill, agent(skill, "agent" + n, desk), desk);
        // Once the session is live, isNeedRequest reports the workgroup it belongs to.
        assertEquals(skill, mcs.isNeedRequest().getMcsId());

        JXImManager.Message.getInstance().sendMessage(
                JXMessageUtil.createSendTextMessage(JXMessage.ChatType.CUSTOMER_SERVICE, skill, "my order is late"));
        // The visitor's text must reach the agent's own inbox, not just the room.
        await(desk, "my order is late");
        mcs.sendChatStateMessage("composing", skill);
        await(desk, "composing");
        agentSays(muc, "let me check");
        expect("message MESSAGE_NEW TEXT let me check");

        mcs.closeSession(skill);
        // Closing yields ended code 1833 and an offline EVALUATION text message, accepted in
        // either order.
        expect("ended " + skill + " 1833", "message MESSAGE_OFFLINE EVALUATION");
        // The agent side also receives a stanza containing xEnd.
        await(desk, "xEnd");
        assertEquals(JXConversation.SessionStatus.Deactived, conversation().getSessionStatus());
    }

    @Test
    public void rateTheClosedSession() throws Exception {
        BlockingQueue<Stanza> desk = new LinkedBlockingQueue<Stanza>();
        session(skill, agent(skill, "agent" + n, desk), desk);
        // The session id is read while the session is live and later keys the rating the server
        // stored.
        String sessionId = conversation().getSessionId();
        mcs.closeSession(skill);
        // submitSatisfaction returns true and the server records score 2 under that session id.
        assertTrue(mcs.submitSatisfaction(sessionId, 2));
        assertEquals(Integer.valueOf(2), server.rating(sessionId));
    }

    @Test
    public void cancelWhileWaiting() throws Exception {
        BlockingQueue<Stanza> desk = new LinkedBlockingQueue<Stanza>();
        // An online agent exists, so the request is accepted, but the agent never joins the
        // invitation's room.
        agent(skill, "agent" + n, desk);
        assertTrue(mcs.requestCustomerService(skill));
        expect("status " + skill + " 2");
        mcs.cancelWait(skill);
        // Cancelling while waiting ends with code 1822.
        expect("ended " + skill + " 1822");
        try {
            // A second cancel for the same workgroup throws instead of ending again, with error
            // code 1811.
            mcs.cancelWait(skill);
            fail("cancelled twice");
        } catch (JXException e) {
            assertEquals(1811, e.getErrorCode());
        }
    }

    @Test
    public void transferToAnotherService() throws Exception {
        String support = "support" + n;
        server.workgroups.addWorkgroup(K, support, "Support " + n);
        BlockingQueue<Stanza> desk = new LinkedBlockingQueue<Stanza>();
        BlockingQueue<Stanza> desk2 = new LinkedBlockingQueue<Stanza>();
        session(skill, agent(skill, "agent" + n, desk), desk);
        // The second workgroup's agent is online before the transfer, so the transfer can queue
        // the visitor there.
        XMPPTCPConnection other = agent(support, "helper" + n, desk2);
        mcs.transferCustomerService(support);
        // The first agent sees an unavailable presence once the visitor leaves its session.
        await(desk, "unavailable");
        served(support, other, desk2); // the transfer queues the visitor: no second request
        assertEquals(support, conversation().getSkillsId());
    }

    @Test
    public void robotAndBack() throws Exception {
        BlockingQueue<Stanza> bot = new LinkedBlockingQueue<Stanza>();
        // The robot's connection is online before it is set as the workgroup's robot.
        XMPPTCPConnection robot = client("robot" + n, bot);
        server.workgroups.setRobot(K, skill, "robot" + n, "Robbie");
        mcs.transferRobot(skill);
        // transferRobot gives status 3 carrying the robot's name.
        expect("status " + skill + " 3 Robbie");

        JXImManager.Message.getInstance().sendMessage(
                JXMessageUtil.createSendTextMessage(JXMessage.ChatType.CUSTOMER_SERVICE, skill, "hours?"));
        // The question's sender is the address the robot answers to.
        Stanza asked = await(bot, "hours?");
        Message answer = new Message(asked.getFrom(), "{\"from\":\"robot" + n + "\",\"to\":\"visitor" + n
                + "\",\"body\":{\"type\":1,\"msg\":\"9 to 5\"},\"ext\":{\"skillsId\":\"" + skill + "\"}}");
        answer.setType(Message.Type.chat);
        // The answer is a chat-type message with RobotExtension attached; the visitor then gets it
        // as a new text message.
        answer.addExtension(new RobotExtension());
        robot.sendStanza(answer);
        expect("message MESSAGE_NEW TEXT 9 to 5");
        Presence handOver = new Presence(Presence.Type.available);
        // The presence goes to the visitor's bare JID, built as the app key, "_visitor" and n.
        handOver.setTo(K + "_visitor" + n + "@chat-service.example");
        // A custom element in namespace jx:mcs:robot with action joinQueue; after it the visitor
        // gets ended code 1832.
        handOver.addExtension(new ExtensionElement() {
            public String getElementName() {
                return "robot";
            }

            public String getNamespace() {
                return "jx:mcs:robot";
            }

            public String toXML() {
                return "<robot xmlns='jx:mcs:robot' action='joinQueue'/>";
            }
        });
        robot.sendStanza(handOver);
        expect("ended " + skill + " 1832");

        BlockingQueue<Stanza> desk = new LinkedBlockingQueue<Stanza>();
        XMPPTCPConnection agent = agent(skill, "agent" + n, desk);
        // The transfer is made to the same workgroup with no requestCustomerService, and served
        // waits for its queueing and invitation.
        mcs.transferCustomerService(skill);
        served(skill, agent, desk);
    }

    @Test
    public void requestErrorsWhenNoAgentIsOnline() throws Exception {
        // With no agent or robot online, the request throws code 1700.
        assertRequestError(1700, skill);
        client("robot" + n, new LinkedBlockingQueue<Stanza>());
        server.workgroups.setRobot(K, skill, "robot" + n, "Robbie");
        // With a robot online and set but still no agent, the code becomes 1812.
        assertRequestError(1812, skill);
    }

    private void assertRequestError(int code, String workgroup) {
        // A request that returns normally, true or false, fails the test; only a JXException with
        // the given code passes.
        try {
            mcs.requestCustomerService(workgroup);
            fail("request accepted");
        } catch (JXException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void waitingInTheQueueWhileTheAgentIsBusy() throws Exception {
        BlockingQueue<Stanza> desk = new LinkedBlockingQueue<Stanza>();
        XMPPTCPConnection agent = agent(skill, "agent" + n, desk);
        // Another visitor is queued first and joins its room, so the only agent is taken.
        MultiUserChat otherMuc = queued("early" + n);
        otherMuc.join("early");

        assertTrue(mcs.requestCustomerService(skill));
        // The visitor's request then shows queue position 1 besides status 2.
        expect("status " + skill + " 2", "queue " + skill + " 1");
        // Ending the other session frees the agent, which then receives a stanza naming this
        // visitor's room.
        otherMuc.endSession();
        // The sender of the first stanza whose XML contains "_visitor" + n + "@" is the room the
        // agent joins.
        MultiUserChatManager.getInstanceFor(agent).getMultiUserChat(await(desk, "_visitor" + n + "@").getFrom())
                .join("agent" + n);
        // The nick is "AGENT" + n because agent() registered the upper-cased name.
        expect("status " + skill + " 4 AGENT" + n);
    }

    @Test
    public void cancelWhileQueuedBehindAnother() throws Exception {
        BlockingQueue<Stanza> desk = new LinkedBlockingQueue<Stanza>();
        agent(skill, "agent" + n, desk);
        MultiUserChat early = queued("early" + n);
        early.join("early");
        assertTrue(mcs.requestCustomerService(skill));
        expect("status " + skill + " 2", "queue " + skill + " 1");
        // A third visitor queues behind this one before the cancel.
        queued("late" + n);
        mcs.cancelWait(skill);
        // Cancelling from the queue still ends with code 1822.
        expect("ended " + skill + " 1822");
        early.endSession();
        // After the first session ends, the agent's next stanza mentions the late visitor, not the
        // one that left.
        await(desk, "_late" + n + "@"); // the agent, free again, is given the next visitor
    }

    @Test
    public void endCodes() throws Exception {
        BlockingQueue<Stanza> desk = new LinkedBlockingQueue<Stanza>();
        XMPPTCPConnection agent = agent(skill, "agent" + n, desk);
        // The agent leaves the room right after the session goes live, giving status 6 and ended
        // code 1821.
        session(skill, agent, desk).leaveOut();
        expect("status " + skill + " 6 AGENT" + n, "ended " + skill + " 1821");

        // With a 3000 ms session timeout, the next live session ends by itself with status 6 and
        // code 1834.
        server.workgroups.setSessionTimeout(3000);
        session(skill, agent, desk);
        expect("status " + skill + " 6 AGENT" + n, "ended " + skill + " 1834");
        assertTrue(mcs.requestCustomerService(skill));
        // The agent is invited but does not join; the visitor's request then ends with code 1823.
        await(desk, "<invite"); // the agent does not come: the waiting visitor is out of the queue
        expect("ended " + skill + " 1823");
        // Restores a 20-minute timeout (1,200,000 ms) so the last session is not cut short.
        server.workgroups.setSessionTimeout(20 * 60 * 1000);

        session(skill, agent, desk);
        // The agent dropping its connection gives an offline event and the Agent_Offline
        // conversation status.
        agent.disconnect();
        expect("offline " + skill);
        assertEquals(JXConversation.SessionStatus.Agent_Offline, conversation().getSessionStatus());
    }

    @Test
    public void satisfactionQuickQuestionsLeaveWordAndFlags() throws Exception {
        // Configuration the server sends at login: three satisfaction options and three quick
        // questions.
        assertEquals(3, MessageManager.getInstance().getSatisfaction().getOptions().size());
        assertEquals(3, mcs.getQuickQuestions().size());
        // The leave-message URL is checked at both ends: a fixed prefix, then the visitor's
        // username and the current workgroup as the last parameters.
        assertTrue(mcs.getLeaveMsgWebUrl(skill).startsWith("https://web.api.messaging.example/web-phone.html?id=demo"));
        assertTrue(mcs.getLeaveMsgWebUrl(skill).endsWith("&username=visitor" + n + "&currentWorkgroup=" + skill));
        assertTrue(mcs.isVisitorSatisfyOpen());
        assertTrue(mcs.isPrepareMsgFlagOpen());
    }
}
