/*
 * Runs the SDK's core account and connection jobs through JXImManager: init with an app key,
 * registration, login and its error codes, auto-login, forced logout, reconnect after the network
 * returns, the heartbeat alarm and the settings fetched after login. setUp initialises the SDK on
 * each test's Robolectric application with StubService.APP_KEY. The server object from
 * StubService.get() adds users and makes changes on the server's side. StubService.login returns 0
 * on success or else the failing error code. Connection events are caught by a listener that
 * writes codes into a blocking queue, and await reads that queue until the wanted code appears.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.exception.JXException;
import com.quavenia.stubs.server.StubServer;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The SDK core jobs through the facade, as the demo calls them, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JXImManagerCoreTest {

    private StubServer server;
    private final JXImManager.Login login = JXImManager.Login.getInstance();

    @Before
    public void setUp() throws Exception {
        server = StubService.get();
        // Init runs before every test, so each one starts with an initialised SDK.
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), StubService.APP_KEY);
    }

    @After
    public void tearDown() {
        // the SDK outlives each test's Android environment, as it outlives activities on a device
        StubService.logout();
    }

    /** Records the connection events: 0 and up are disconnect codes, -1 connected, -2 reconnecting. */
    private static JXConnectionListener recorder(final BlockingQueue<Integer> events) {
        return new JXConnectionListener() {
            @Override
            public void onConnected() {
                events.add(-1);
            }

            @Override
            public void onReconnecting() {
                events.add(-2);
            }

            @Override
            public void onDisconnectioned(int code) {
                events.add(code);
            }
        };
    }

    /** Waits for the given event, skipping others. */
    private static void await(BlockingQueue<Integer> events, int expected) throws InterruptedException {
        // Each poll waits up to 30 seconds, and a quiet spell that long ends the loop and fails
        // the test. Non-matching events are discarded, so a code awaited after it has already gone
        // by is lost.
        for (Integer event = events.poll(30, TimeUnit.SECONDS); event != null; event = events.poll(30, TimeUnit.SECONDS)) {
            // expected is an int, so event is unboxed and compared by value; this matters for
            // codes such as 1007 that lie outside the Integer cache.
            if (event == expected) {
                return;
            }
        }
        fail("no event " + expected);
    }

    @Test
    public void initRejectsMalformedAppKeys() {
        assertTrue(JXApplication.getInstance().isSDKInitialized());
        // A null key, an empty key and two malformed ones must each be refused with a
        // RuntimeException. fail throws an AssertionError, which is not a RuntimeException, so the
        // catch does not swallow it.
        for (String key : new String[] {null, "", "demoapp", "#app"}) {
            try {
                JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), key);
                fail("accepted " + key);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void registerThenLoginAndLogout() throws Exception {
        // Registration returns true, and the new account can log in straight away with login code
        // 0.
        assertTrue(login.createAccountFromServer("alice", "secret1"));
        assertEquals(0, StubService.login("alice", "secret1"));
        assertTrue(login.isConnected());
        assertEquals("alice", login.getLoginUsername());
        // Delivery receipts are switched on for alice only; the check after alan's login shows the
        // setting is kept per user.
        JXImManager.Config.getInstance().setDeliveryRequired(true);

        login.logout();
        assertFalse(login.isConnected());
        // the next user on the device reads his own receipt setting, not alice's
        assertTrue(login.createAccountFromServer("alan", "secret2"));
        assertEquals(0, StubService.login("alan", "secret2"));
        assertFalse(JXImManager.Config.getInstance().isDeliveryRequired());
    }

    @Test
    public void registerRefusesTakenAndIllegalNames() throws Exception {
        // A name already in use fails with 1011, and one starting with an underscore fails with
        // 1012.
        server.addUser(StubService.APP_KEY, "bob", "pw");
        assertRegisterError(1011, "bob");
        assertRegisterError(1012, "_bob");
    }

    /**
     * A success, or any exception other than JXException, fails the test.
     */
    private void assertRegisterError(int code, String name) {
        try {
            login.createAccountFromServer(name, "pw");
            fail("registered " + name);
        } catch (JXException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void loginErrorCodes() throws Exception {
        // Each case changes one thing from carol's good login: an empty name gives 1100, an empty
        // password 1101, a wrong password 1104 and an unknown user 1102. Disabling comes last so
        // the earlier cases run against an enabled account; after it, even the right password gets
        // 1106.
        server.addUser(StubService.APP_KEY, "carol", "right");
        assertEquals(1100, StubService.login("", "right"));
        assertEquals(1101, StubService.login("carol", ""));
        assertEquals(1104, StubService.login("carol", "wrong"));
        assertEquals(1102, StubService.login("nobody", "right"));
        server.setDisabled(StubService.APP_KEY, "carol", true);
        assertEquals(1106, StubService.login("carol", "right"));
    }

    @Test
    public void autoLoginKeepsTheSavedUserUntilSwitchedOff() throws Exception {
        server.addUser(StubService.APP_KEY, "dave", "pw");
        // Auto-login is on before the login, so isLogged holds afterwards; switched off before
        // logout, it leaves isLogged false.
        login.setAutoLogin(true);
        assertEquals(0, StubService.login("dave", "pw"));
        assertTrue(login.isLogged());

        login.setAutoLogin(false);
        login.logout();
        assertFalse(login.isLogged());
    }

    @Test
    public void passwordChangedElsewhereForcesLogout() throws Exception {
        server.addUser(StubService.APP_KEY, "erin", "pw");
        // Sixteen places; add throws IllegalStateException if more events pile up unread.
        BlockingQueue<Integer> events = new ArrayBlockingQueue<Integer>(16);
        JXConnectionListener listener = recorder(events);
        login.addConnectionListener(listener);
        try {
            assertEquals(0, StubService.login("erin", "pw"));
            // Changing the password on the server makes the session drop with disconnect code
            // 1007.
            server.changePassword(StubService.APP_KEY, "erin", "pw2");
            await(events, 1007);
        } finally {
            login.removeConnectionListener(listener);
        }
    }

    @Test
    public void networkComingBackReconnectsTheSession() throws Exception {
        // The core service is created and given a start command before login, so it is running
        // when the network changes below.
        Robolectric.buildService(com.quavenia.im.chat.JXCoreService.class).create().startCommand(0, 1);
        server.addUser(StubService.APP_KEY, "fay", "pw");
        assertEquals(0, StubService.login("fay", "pw"));
        BlockingQueue<Integer> events = new ArrayBlockingQueue<Integer>(16);
        JXConnectionListener listener = recorder(events);
        login.addConnectionListener(listener);
        try {
            // With the network reported down, the server dropping fay's connection must give
            // disconnect code 0.
            StubService.setNetwork(false);
            server.dropConnections(StubService.APP_KEY, "fay");
            await(events, 0);
            // Once the network is back, reconnecting (-2) and then connected (-1) must follow in
            // that order: await discards what it skips, so a -1 seen while waiting for -2 would be
            // lost.
            StubService.setNetwork(true);
            await(events, -2);
            await(events, -1);
            assertTrue(login.isConnected());
        } finally {
            login.removeConnectionListener(listener);
        }
    }

    @Test
    public void heartbeatRunsWhileLoggedIn() throws Exception {
        server.addUser(StubService.APP_KEY, "gus", "pw");
        Context sdkContext = com.quavenia.im.chat.JXApplication.getInstance().getContext();
        // The alarm service of the SDK's own context: an alarm must be pending while gus is logged
        // in, and none after logout.
        AlarmManager alarms = (AlarmManager) sdkContext.getSystemService(Context.ALARM_SERVICE);
        assertEquals(0, StubService.login("gus", "pw"));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        login.logout();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void serverSettingsAreFetchedAfterLogin() throws Exception {
        server.addUser(StubService.APP_KEY, "hal", "pw");
        assertEquals(0, StubService.login("hal", "pw"));
        // After login the develop config is loaded, quick questions are present and the version
        // check URL has its expected value.
        assertNotNull(MessageManager.getInstance().getDevelopConfig());
        assertFalse(JXImManager.McsUser.getInstance().getQuickQuestions().isEmpty());
        assertEquals("https://api.messaging.example:443/rest/demo/imdemo/sdk/version", JXImManager.getInstance().getCheckVersionUrl());

        // One place suffices: the callback puts 0 on success or its error code on failure.
        final BlockingQueue<Integer> codes = new ArrayBlockingQueue<Integer>(1);
        JXImManager.getInstance().reportBugs("title", "content", false, new JXCallback() {
            @Override
            public void onSuccess() {
                codes.add(0);
            }

            @Override
            public void onError(int code, String message) {
                codes.add(code);
            }
        });
        // The bug report must fail with 9999 within ten seconds; on a timeout poll returns null
        // and the assertion fails.
        assertEquals(Integer.valueOf(9999), codes.poll(10, TimeUnit.SECONDS));
    }
}
