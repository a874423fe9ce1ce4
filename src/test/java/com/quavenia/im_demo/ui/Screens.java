package com.quavenia.im_demo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;
import com.quavenia.stubs.server.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

/** Test helper for the demo's screens: users on the stand-in, the demo's login, screens, and waiting on the main looper. */
final class Screens {

    private static int users;

    private Screens() {
    }

    /** A new user name on the stand-in (password "pw"). */
    static String user(String prefix) throws Exception {
        String name = prefix + (++users) + System.nanoTime() % 10000;
        StubService.get().addUser(StubService.APP_KEY, name, "pw");
        return name;
    }

    static StubServer server() throws Exception {
        return StubService.get();
    }

    /** Logs the user in through the SDK and records it as the demo's login screen does. */
    static void login(String name) throws Exception {
        final BlockingQueue<Integer> result = new LinkedBlockingQueue<Integer>();
        JXImManager.Login.getInstance().login(name, "pw", new JXLoginCallback() {
            @Override
            public void onSuccess() {
                result.add(0);
            }

            @Override
            public void onError(int errorCode, String message) {
                result.add(errorCode);
            }
        });
        assertEquals(Integer.valueOf(0), result.poll(60, TimeUnit.SECONDS));
        SharedPreferencesUtils.setUserWhenLogin(RuntimeEnvironment.getApplication(), name);
    }

    static void logout() {
        if (JXImManager.Login.getInstance().isConnected()) {
            JXImManager.Login.getInstance().logout();
        }
    }

    /** The screen the activity started last, checked by class. */
    static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the app until the condition holds (30 s at most). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        assertTrue("timed out waiting for " + what, DemoHost.await(condition, 30000));
    }

    /** Waits for the toast with the given string. */
    static void awaitToast(final int text) throws Exception {
        await("toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
