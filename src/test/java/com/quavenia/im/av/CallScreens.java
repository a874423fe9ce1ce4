package com.quavenia.im.av;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.GroupCallMember;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;
import com.quavenia.jivesoftware.smack.PacketCollector;
import com.quavenia.jivesoftware.smack.filter.FromMatchesFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaExtensionFilter;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInitialPresence;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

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

    /**
     * Makes a private group with the peer, who joins its room once the invitation has made it a member (a join that
     * reaches the service before the invitation is refused), and is in when the room answers with its presence.
     */
    String groupWithPeer() throws Exception {
        PacketCollector invited = peer.connection.createPacketCollector(
                new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user"));
        String group = JXImManager.GroupChat.getInstance().createPrivateGroupChat("crew" + runs, "",
                new ArrayList<String>(Arrays.asList(bob)), true, true, 50);
        assertNotNull("peer invited", invited.nextResult(30000));
        invited.cancel();
        String nick = JIDUtil.getJidFromGroupId(group) + "/" + bob;
        PacketCollector joined = peer.connection.createPacketCollector(FromMatchesFilter.createFull(nick));
        Presence join = new Presence(Presence.Type.available);
        join.setTo(nick);
        join.addExtension(new MUCInitialPresence());
        peer.connection.sendStanza(join);
        Stanza in = joined.nextResult(30000);
        joined.cancel();
        assertTrue("peer joined: " + in, in instanceof Presence && ((Presence) in).isAvailable());
        return group;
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
