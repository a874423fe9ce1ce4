package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.roster.Roster;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: another user of the app as a plain Smack client, keeping every stanza it gets; SDK listener recorders. */
final class Peer {

    final String name;
    final XMPPTCPConnection connection;
    /**
     * Filled from Smack's async listener thread and drained by gets; it is unbounded, so no stanza
     * is refused.
     */
    final BlockingQueue<Stanza> inbox = new LinkedBlockingQueue<Stanza>();

    Peer(String name) throws Exception {
        this.name = name;
        StubService.get().addUser(StubService.APP_KEY, name, "pw");
        connection = StubService.client(name);
        // In manual mode the roster does not answer subscription requests itself, so they reach
        // the inbox and the test answers them.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.manual);
        // The listener is added before online connects, so stanzas that arrive right after login
        // are also queued.
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                inbox.add(stanza);
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                // Every stanza is kept; choosing among them is left to the filter given to gets.
                return true;
            }
        });
        StubService.online(connection);
    }

    /** The next stanza the peer gets that the filter accepts. */
    Stanza gets(StanzaFilter filter) throws InterruptedException {
        // Each poll waits up to 30 seconds, and the wait starts again after every stanza that
        // fails the filter. Rejected stanzas are dropped, so a later call cannot see them.
        for (Stanza s = inbox.poll(30, TimeUnit.SECONDS); s != null; s = inbox.poll(30, TimeUnit.SECONDS)) {
            if (filter.accept(s)) {
                return s;
            }
        }
        // This is reached only after a 30-second poll returns no stanza at all.
        throw new AssertionError(name + " got nothing such");
    }

    /** A listener of the given type that records each call as "method arg arg ...". */
    static <T> T recorder(Class<T> type, final List<String> events) {
        // The proxy implements only the given type, so that type must be an interface.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // equals, hashCode and toString are answered here and not recorded: equals is
                // identity and toString returns "recorder". Logging the listener or putting it in
                // a set therefore adds no events.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                            ? System.identityHashCode(proxy) : "recorder";
                }
                StringBuilder call = new StringBuilder(method.getName());
                // args is null for a method with no parameters. So onSuccess() records
                // "onSuccess", and onError(5, "x") records "onError 5 x".
                for (Object arg : args == null ? new Object[0] : args) {
                    call.append(' ').append(arg);
                }
                // Callbacks may arrive on other threads. await locks the list object itself, which
                // matches the lock that Collections.synchronizedList uses for add.
                events.add(call.toString());
                return null;
            }
        }));
    }

    /** Waits for a recorded call that starts with the given text and takes it from the list. */
    static String await(List<String> events, String start) throws InterruptedException {
        // 600 rounds of 50 ms sleeps give about 30 seconds in all.
        for (int i = 0; i < 600; i++) {
            synchronized (events) {
                for (Iterator<String> it = events.iterator(); it.hasNext();) {
                    String e = it.next();
                    if (e.startsWith(start)) {
                        // The oldest matching entry is removed, so a second await with the same
                        // prefix needs a new call.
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
                // Events whose data is not a TextMessage are ignored.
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
                // Only the numeric code is kept; the error text is not recorded.
                events.add("failed " + message.getMessageId() + " " + code);
            }
        };
    }

    /** A group message with the SDK's JSON body. */
    static Message text(String from, String to, String text) {
        // Only the body is set; recipient and type are left to the caller.
        Message m = new Message();
        // text("a", "b", "hi") gives {"from":"a","to":"b","body":{"type":1,"msg":"hi"},"ext":{}}.
        // The text is inserted unescaped, so it must not contain quotes or backslashes.
        m.setBody("{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"body\":{\"type\":1,\"msg\":\"" + text + "\"},\"ext\":{}}");
        return m;
    }
}
