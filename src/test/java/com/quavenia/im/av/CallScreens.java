package com.quavenia.im.av;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.GroupCallMember;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Test helper: the demo's user logged in on the stand-in for the call screens, the other side a plain client speaking jx:jingle. */
abstract class CallScreens {

    static int runs;

    final Context app = RuntimeEnvironment.getApplication();
    String me;
    String bob;
    CallUsers.Peer peer;

    @Before
    public void setUp() throws Exception {
        runs++;
        me = "ann" + runs;
        bob = "ben" + runs;
        peer = new CallUsers.Peer(CallUsers.loginFirst(me, bob), bob);
        SharedPreferencesUtils.setUserWhenLogin(app, me);
        DemoHelper.getInstance().Init(app); // as DemoApplication does
    }

    @After
    public void tearDown() {
        peer.connection.disconnect();
        CallUsers.logout();
    }

    static boolean online(GridView grid, String user) {
        for (int i = 0; i < grid.getCount(); i++) {
            GroupCallMember member = (GroupCallMember) grid.getItemAtPosition(i);
            if (user.equals(member.getUserName())) {
                return member.getStatus() == GroupCallMember.MEMBER_STATUS_ONLINE;
            }
        }
        return false;
    }

    /** Waits for the peer's call event, passing over the others. */
    void peerSees(String event) throws InterruptedException {
        for (String e = peer.event(); !event.equals(e); e = peer.event()) {
            assertTrue("peer saw no " + event, e != null);
        }
    }

    static void awaitStatus(final Activity screen, final String status) throws Exception {
        assertTrue(status, DemoHost.await(() -> status.equals(
                ((TextView) screen.findViewById(R.id.tv_call_status)).getText().toString()), 30000));
    }

    /** The screen closes itself shortly after the call ends, and lets the call manager go. */
    static void closes(final ActivityController<? extends Activity> screen) throws Exception {
        assertTrue("screen closed", DemoHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return screen.get().isFinishing();
        }, 30000));
        screen.pause().stop().destroy();
    }
}
