package com.quavenia.im.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.av.jingle.JingleSession;
import com.quavenia.im.chat.common.message.JXConferenceExtension;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXConferenceManager;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.services.DemoService;
import com.quavenia.im_demo.models.GroupCallMember;
import com.quavenia.im_demo.ui.CallActivity;
import com.quavenia.im_demo.ui.GroupCallActivity;
import com.quavenia.im_demo.ui.InviteActivity;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInitialPresence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The demo's call screens against the stand-in, the other side a plain client speaking jx:jingle. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    private static int runs;

    private final Context app = RuntimeEnvironment.getApplication();
    private String me;
    private String bob;
    private CallUsers.Peer peer;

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

    @Test
    public void voiceCallMadeAndHungUpThenAnIncomingOneAnsweredAndEndedByTheCaller() throws Exception {
        ActivityController<CallActivity> made = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class).putExtra("extra_user_name", bob)).setup();
        JingleSession call = peer.nextCall();
        peer.answer(call);
        awaitStatus(made.get(), app.getString(R.string.speaking));
        made.get().findViewById(R.id.btn_hang_up).performClick();
        peerSees("closed success");
        awaitStatus(made.get(), app.getString(R.string.callee_hangup_out) + "00:00");
        closes(made);
        List<JXMessage> record = JXImManager.Conversation.getInstance()
                .getConversation(bob, JXMessage.ChatType.SINGLE_CHAT).getMessageList();
        assertEquals(JXMessage.Type.VOICE_CALL, record.get(record.size() - 1).getType());

        // DemoService turns the SDK's incoming-call broadcast into the call screen
        Robolectric.buildService(DemoService.class).create();
        call = peer.call(CallUsers.jid(me), "audio");
        Intent ringing = DemoHost.nextActivity(30000);
        assertEquals(1, ringing.getIntExtra("extra_call_direction", 0));
        ActivityController<CallActivity> answered = Robolectric.buildActivity(CallActivity.class, ringing).setup();
        answered.get().findViewById(R.id.btn_accept).performClick();
        peerSees("accepted");
        awaitStatus(answered.get(), app.getString(R.string.speaking));
        call.hangup();
        awaitStatus(answered.get(), app.getString(R.string.callee_hangup_out) + "00:00");
        closes(answered);
    }

    @Test
    public void groupVideoCallStartedFromTheMemberPickShowsTheMembersAndEnds() throws Exception {
        String group = JXImManager.GroupChat.getInstance().createPrivateGroupChat("crew" + runs, "",
                new ArrayList<String>(Arrays.asList(bob)), true, true, 50);
        final BlockingQueue<JXConferenceExtension> invites = new LinkedBlockingQueue<JXConferenceExtension>();
        peer.connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                JXConferenceExtension invite = stanza.getExtension(JXConferenceExtension.NAME, JXConferenceExtension.NAMESPACE);
                if (invite != null) {
                    invites.add(invite);
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        Presence join = new Presence(Presence.Type.available);
        join.setTo(JIDUtil.getJidFromGroupId(group) + "/" + bob);
        join.addExtension(new MUCInitialPresence());
        peer.connection.sendStanza(join);

        // the chat's video call picks the members on InviteActivity
        InviteActivity pick = DemoHost.launch(new Intent(app, InviteActivity.class).putExtra("extra_group_id", group)
                .putExtra("extra_is_make_group_call", true).putExtra("extra_call_type", 1));
        final ListView members = (ListView) pick.findViewById(R.id.lv_invite);
        assertTrue(DemoHost.await(() -> members.getCount() == 1, 30000));
        members.setItemChecked(0, true);
        pick.findViewById(R.id.tv_right).performClick();
        ActivityController<GroupCallActivity> screen = Robolectric.buildActivity(GroupCallActivity.class,
                shadowOf(pick).getNextStartedActivity()).setup();
        final GridView grid = (GridView) screen.get().findViewById(R.id.gv_invitee_photo);
        assertEquals(2, grid.getCount());

        // the member joins the conference; the grid shows him in it
        JXConferenceExtension invite = invites.poll(30, TimeUnit.SECONDS);
        peer.call(CallUsers.jid(invite.getConferenceId()), "video_conf");
        assertEquals("accepted", peer.event());
        assertTrue(DemoHost.await(() -> {
            GroupCallMember first = (GroupCallMember) grid.getItemAtPosition(0);
            return bob.equals(first.getUserName()) && first.getStatus() == GroupCallMember.MEMBER_STATUS_ONLINE;
        }, 30000));

        screen.get().findViewById(R.id.btn_hang_up).performClick();
        assertTrue(screen.get().isFinishing());
        assertTrue(JXConferenceManager.getInstance().isConferenceEnded(invite.getConferenceId()));
        screen.pause().stop().destroy();
    }

    /** Waits for the peer's call event, passing over the others. */
    private void peerSees(String event) throws InterruptedException {
        for (String e = peer.event(); !event.equals(e); e = peer.event()) {
            assertTrue("peer saw no " + event, e != null);
        }
    }

    private static void awaitStatus(final Activity screen, final String status) throws Exception {
        assertTrue(status, DemoHost.await(() -> status.equals(
                ((TextView) screen.findViewById(R.id.tv_call_status)).getText().toString()), 30000));
    }

    /** The screen closes itself shortly after the call ends, and lets the call manager go. */
    private static void closes(ActivityController<? extends Activity> screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }
}
