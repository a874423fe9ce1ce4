package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.chat.JXCoreService;
import com.quavenia.jivesoftware.smack.ConnectionConfiguration;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import com.quavenia.jivesoftware.smackx.ping.PingManager;
import com.quavenia.stubs.server.StubServer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test helper: the service stand-in, started once for the test JVM on the ports the SDK and its DMS answer name;
 * the SDK started and logged in on it, and other users as plain Smack clients.
 */
public final class StubService {

    public static final String APP_KEY = "demo#imdemo";
    public static final String DOMAIN = "chat-service.example";

    private static StubServer server;

    private StubService() {
    }

    public static synchronized StubServer get() throws Exception {
        if (server == null) {
            StubServer.Settings settings = new StubServer.Settings();
            settings.keystore = System.getProperty("stub.keystore");
            server = StubServer.start(settings);
        }
        return server;
    }

    public static String jid(String user) {
        return APP_KEY + "_" + user + "@" + DOMAIN;
    }

    /** Starts the stand-in and the SDK with its core service and a network. */
    public static StubServer start() throws Exception {
        StubServer stub = get();
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), APP_KEY);
        Robolectric.buildService(JXCoreService.class).create().startCommand(0, 1);
        setNetwork(true);
        return stub;
    }

    /** Tells the SDK that the network is up or down, as the system does. */
    public static void setNetwork(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Logs the SDK in and returns 0 on success or the error code. */
    public static int login(String user, String password) throws InterruptedException {
        final BlockingQueue<Integer> result = new LinkedBlockingQueue<Integer>();
        JXImManager.Login.getInstance().login(user, password, new JXLoginCallback() {
            @Override
            public void onSuccess() {
                result.add(0);
            }

            @Override
            public void onError(int errorCode, String message) {
                result.add(errorCode);
            }
        });
        Integer code = result.poll(60, TimeUnit.SECONDS);
        assertNotNull("login answered", code);
        return code;
    }

    /** Starts the stand-in and the SDK with a network, adds the users (password "pw") and logs the first in. */
    public static StubServer loginFirst(String... users) throws Exception {
        StubServer stub = start();
        for (String user : users) {
            stub.addUser(APP_KEY, user, "pw");
        }
        assertEquals(0, login(users[0], "pw"));
        return stub;
    }

    public static void logout() {
        if (JXImManager.Login.getInstance().isConnected()) {
            JXImManager.Login.getInstance().logout();
        }
    }

    /** A plain Smack client of the user, with the stand-in's token as its password; not yet connected. */
    public static XMPPTCPConnection client(String user) throws Exception {
        return new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1").setPort(5222)
                .setServiceName(DOMAIN).setResource("peer").setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(APP_KEY + "_" + user, get().token(APP_KEY, user)).build());
    }

    /** Connects and logs the client in; returns once the service has its presence (a ping answered after it). */
    public static void online(XMPPTCPConnection c) throws Exception {
        c.connect().login();
        PingManager.getInstanceFor(c).pingMyServer();
    }
}
