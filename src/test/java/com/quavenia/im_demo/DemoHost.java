package com.quavenia.im_demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.roster.Roster;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of running the demo under Robolectric, for the start and the screen tests: runs the services the app
 * starts, the main looper, and the activities it starts; reads a screen's visible texts and draws it.
 */
public final class DemoHost {

    public static final String DOMAIN = StubService.DOMAIN;

    private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

    private DemoHost() {
    }

    /** Ends what the host runs, as the system does when the app's process ends: activities, services, the login. */
    public static void stop() {
        for (ActivityController<?> a : activities) {
            a.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        activities.clear();
        services.clear();
        if (JXImManager.Login.getInstance().isLogged()) {
            JXImManager.Login.getInstance().logout();
        }
        DemoHelper.getInstance().logout();
    }

    /** Puts the app in the background: its activities are paused and stopped, as when the user leaves it. */
    public static void background() {
        for (ActivityController<?> a : activities) {
            a.pause().stop();
        }
        activities.clear();
        pump();
    }

    /** Turns the device's network on or off, and tells the app as the system does; the device has its storage card. */
    public static void network(boolean up) {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        StubService.setNetwork(up);
        pump();
    }

    /** Logs the SDK in as the user (made on the stand-in), with the app's services running, as after LoginActivity. */
    public static void login(String user) throws Exception {
        stub().addUser(StubService.APP_KEY, user, "pw");
        network(true);
        Application app = RuntimeEnvironment.getApplication();
        com.quavenia.im_demo.utils.SharedPreferencesUtils.setUserWhenLogin(app, user);
        app.startService(new Intent(app, com.quavenia.im_demo.services.DemoService.class));
        pump();
        int code = StubService.login(user, "pw");
        if (code != 0) {
            throw new AssertionError("login " + user + ": " + code);
        }
        pump();
    }

    /** Another user of the service: a plain Smack client that keeps every stanza it gets. */
    public static final class Peer {
        public final String name;
        public final XMPPTCPConnection connection;
        public final BlockingQueue<Stanza> inbox = new LinkedBlockingQueue<Stanza>();

        public Peer(String name) throws Exception {
            this.name = name;
            stub().addUser(StubService.APP_KEY, name, "pw");
            connection = StubService.client(name);
            Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.manual);
            connection.addAsyncStanzaListener(inbox::add, stanza -> true);
            StubService.online(connection);
        }

        public void presence(Presence.Type type, String to) throws Exception {
            Presence p = new Presence(type);
            p.setTo(StubService.jid(to));
            connection.sendStanza(p);
        }

        /** Sends a text chat message in the SDK's JSON body. */
        public void say(String to, String text) throws Exception {
            Message m = new Message(StubService.jid(to), Message.Type.chat);
            m.setBody("{\"from\":\"" + name + "\",\"to\":\"" + to + "\",\"body\":{\"delivery\":1,\"display\":1,"
                    + "\"barcycle\":-1,\"type\":1,\"msg\":\"" + text + "\"},\"ext\":{}}");
            connection.sendStanza(m);
        }

        /** Waits for a presence of the given type. */
        public void gets(Presence.Type type) throws InterruptedException {
            for (Stanza s = inbox.poll(30, TimeUnit.SECONDS); s != null; s = inbox.poll(30, TimeUnit.SECONDS)) {
                if (s instanceof Presence && ((Presence) s).getType() == type) {
                    return;
                }
            }
            throw new AssertionError(name + " got no presence " + type);
        }
    }

    /** Makes the logged-in user and the peer friends both ways: the peer asks, the user accepts, the peer agrees. */
    public static void befriend(final Peer peer, String me) throws Exception {
        peer.presence(Presence.Type.subscribe, me);
        awaitOrFail("request of " + peer.name, () -> com.quavenia.im_demo.db.NoticeDao.getInstance(app()).getMessagesList()
                .stream().anyMatch(notice -> peer.name.equals(notice.getFrom())));
        JXImManager.Contact.getInstance().acceptFriendRequest(peer.name);
        peer.gets(Presence.Type.subscribe);
        peer.presence(Presence.Type.subscribed, me);
        awaitOrFail("contact " + peer.name, () -> DemoHelper.getInstance().getContactList() != null
                && DemoHelper.getInstance().getContactList().containsKey(peer.name));
    }

    public static void awaitOrFail(String what, Callable<Boolean> condition) throws Exception {
        if (!await(condition, 60000)) {
            throw new AssertionError("no " + what);
        }
    }

    /** Waits for the toast with the text. */
    public static void toast(String text) throws Exception {
        awaitOrFail(text, () -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the dialog with the message, and returns it. */
    public static android.app.AlertDialog dialog(String message) throws Exception {
        awaitOrFail(message, () -> dialog() != null && message.equals(String.valueOf(shadowOf(dialog()).getMessage())));
        return dialog();
    }

    public static android.app.AlertDialog dialog() {
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the app to start the activity of the given class, and returns the intent. */
    public static Intent started(Class<?> expected) throws Exception {
        Intent next = nextActivity(60000);
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next + ", not " + expected.getSimpleName());
        }
        return next;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static StubServer stub() throws Exception {
        return StubService.get();
    }

    /** Runs the main looper and every service the app asked to start since the last call. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent service = shadowOf(app).getNextStartedService(); service != null;
                service = shadowOf(app).getNextStartedService()) {
            startService(service);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps until the app starts an activity, and returns its intent (null after the timeout). */
    public static Intent nextActivity(long timeoutMillis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            pump();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Lets the main looper's clock run on a little, so that animations end. */
    public static void settle() {
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        pump();
    }

    /** Pumps until the condition holds or the timeout passes; returns the condition. */
    public static boolean await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump();
            Thread.sleep(50);
        }
        return true;
    }

    /** Creates, starts, resumes and shows the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The texts of the shown text views of the activity's window, action bar included, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
