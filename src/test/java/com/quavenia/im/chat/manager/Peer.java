package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.JXCoreService;
import com.quavenia.jivesoftware.smack.ConnectionConfiguration;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.roster.Roster;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/** Test helper: another user of the app as a plain Smack client, keeping every stanza it gets; and the SDK login. */
final class Peer {

    static final String DOMAIN = "chat-service.example";

    final String name;
    final XMPPTCPConnection connection;
    final BlockingQueue<Stanza> inbox = new LinkedBlockingQueue<Stanza>();

    Peer(String name) throws Exception {
        this.name = name;
        StubService.get().addUser(StubService.APP_KEY, name, "pw");
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1").setPort(5222)
                .setServiceName(DOMAIN).setResource("peer").setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(StubService.APP_KEY + "_" + name, StubService.get().token(StubService.APP_KEY, name))
                .build());
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.manual);
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                inbox.add(stanza);
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                return true;
            }
        });
        connection.connect().login();
    }

    static String jid(String user) {
        return StubService.APP_KEY + "_" + user + "@" + DOMAIN;
    }

    String jid() {
        return jid(name);
    }

    /** The next stanza the peer gets that the filter accepts. */
    Stanza gets(StanzaFilter filter) throws InterruptedException {
        for (Stanza s = inbox.poll(30, TimeUnit.SECONDS); s != null; s = inbox.poll(30, TimeUnit.SECONDS)) {
            if (filter.accept(s)) {
                return s;
            }
        }
        throw new AssertionError(name + " got nothing such");
    }

    /** Logs the SDK in as a new user of the given name (network up, core service started). */
    static void login(String user) throws Exception {
        StubService.get().addUser(StubService.APP_KEY, user, "pw");
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), StubService.APP_KEY);
        Robolectric.buildService(JXCoreService.class).create().startCommand(0, 1);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final BlockingQueue<Integer> result = new LinkedBlockingQueue<Integer>();
        JXImManager.Login.getInstance().login(user, "pw", new JXLoginCallback() {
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
        assertEquals(0, code.intValue());
    }

    /** A listener of the given type that records each call as "method arg arg ...". */
    static <T> T recorder(Class<T> type, final List<String> events) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                            ? System.identityHashCode(proxy) : "recorder";
                }
                StringBuilder call = new StringBuilder(method.getName());
                for (Object arg : args == null ? new Object[0] : args) {
                    call.append(' ').append(arg);
                }
                events.add(call.toString());
                return null;
            }
        }));
    }

    /** Waits for a recorded call that starts with the given text and takes it from the list. */
    static String await(List<String> events, String start) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            synchronized (events) {
                for (Iterator<String> it = events.iterator(); it.hasNext();) {
                    String e = it.next();
                    if (e.startsWith(start)) {
                        it.remove();
                        return e;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no call " + start + " in " + events);
    }

    /** Records the messages the SDK reports as "EVENT chatType to text". */
    static JXEventListner messages(final List<String> events) {
        return new JXEventListner() {
            @Override
            public void onEvent(JXEventNotifier notifier) {
                if (notifier.getData() instanceof TextMessage) {
                    TextMessage m = (TextMessage) notifier.getData();
                    events.add(notifier.getEvent() + " " + m.getChatType() + " " + m.getTo() + " " + m.getContent());
                }
            }
        };
    }

    /** Records send results as "sent id" or "failed id code". */
    static JXMessageCallback sendResults(final List<String> events) {
        return new JXMessageCallback() {
            @Override
            public void onSuccess(JXMessage message) {
                events.add("sent " + message.getMessageId());
            }

            @Override
            public void onError(JXMessage message, int code, String error) {
                events.add("failed " + message.getMessageId() + " " + code);
            }
        };
    }

    /** A group message with the SDK's JSON body. */
    static Message text(String from, String to, String text) {
        Message m = new Message();
        m.setBody("{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"body\":{\"type\":1,\"msg\":\"" + text + "\"},\"ext\":{}}");
        return m;
    }

    static void logout() {
        if (JXImManager.Login.getInstance().isConnected()) {
            JXImManager.Login.getInstance().logout();
        }
    }
}
