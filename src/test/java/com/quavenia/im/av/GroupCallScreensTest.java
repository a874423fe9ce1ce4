/*
 * Exercises the demo's group call screens when the SDK's user starts the call. pick drives
 * InviteActivity with the group's one other member checked, then builds whichever screen that
 * activity starts. invites() taps the peer's connection, so the test can read the conference
 * invitation and its id. The video test has the peer call into that conference, waits for both
 * members to show online in the grid, then hangs up and checks that the conference counts as
 * ended. The audio test instead sends a decline in the group room and waits for the grid to shrink
 * from two tiles to one.
 */
package com.quavenia.im.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.quavenia.im.chat.common.message.JXConferenceExtension;
import com.quavenia.im.chat.common.message.JXConferenceTerminationExtension;
import com.quavenia.im.chat.manager.JXConferenceManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.services.DemoService;
import com.quavenia.im_demo.ui.GroupAudioCallActivity;
import com.quavenia.im_demo.ui.GroupCallActivity;
import com.quavenia.im_demo.ui.InviteActivity;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
/** The demo's group call screens against the stand-in: members picked on InviteActivity, the member grid, the end. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallScreensTest extends CallScreens {

    /** The conference invitations the peer gets. */
    private BlockingQueue<JXConferenceExtension> invites() {
        final BlockingQueue<JXConferenceExtension> invites = new LinkedBlockingQueue<JXConferenceExtension>();
        // The listener is async, so invitations are queued from Smack's threads. Both tests call
        // this before pick, so the invite sent while the screen opens cannot go unheard.
        peer.connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                // Every message stanza is checked, and only those carrying the conference
                // extension are kept, so ordinary room messages are skipped.
                JXConferenceExtension invite = stanza.getExtension(JXConferenceExtension.NAME, JXConferenceExtension.NAMESPACE);
                if (invite != null) {
                    invites.add(invite);
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        return invites;
    }

    /** Picks the peer on InviteActivity for a group call of the type (0 audio, 1 video), and opens the call screen. */
    private <T extends Activity> ActivityController<T> pick(String group, int type, Class<T> screen) throws Exception {
        Robolectric.buildService(DemoService.class).create();
        InviteActivity pick = DemoHost.launch(new Intent(app, InviteActivity.class).putExtra("extra_group_id", group)
                .putExtra("extra_is_make_group_call", true).putExtra("extra_call_type", type));
        final ListView members = (ListView) pick.findViewById(R.id.lv_invite);
        // The list fills asynchronously; it must hold exactly the one other member before item 0
        // can be checked.
        assertTrue(DemoHost.await(() -> members.getCount() == 1, 30000));
        members.setItemChecked(0, true);
        // tv_right confirms the pick. The call screen is then built from the intent that
        // InviteActivity started, so the extras set up by the pick reach it.
        pick.findViewById(R.id.tv_right).performClick();
        return Robolectric.buildActivity(screen, shadowOf(pick).getNextStartedActivity()).setup();
    }

    @Test
    public void groupVideoCallStartedFromTheMemberPickShowsTheMembersAndEnds() throws Exception {
        String group = groupWithPeer();
        BlockingQueue<JXConferenceExtension> invites = invites();
        ActivityController<GroupCallActivity> screen = pick(group, 1, GroupCallActivity.class);
        final GridView grid = (GridView) screen.get().findViewById(R.id.gv_invitee_photo);
        // Two tiles: the caller and the single picked member.
        assertEquals(2, grid.getCount());

        // the caller is in the conference, then the member joins it: the grid shows both in it
        assertTrue(DemoHost.await(() -> online(grid, me), 30000));
        JXConferenceExtension invite = invites.poll(30, TimeUnit.SECONDS);
        // The peer joins by calling the conference id as a JID with video_conf media, in the same
        // way as a one-to-one call.
        peer.call(CallUsers.jid(invite.getConferenceId()), "video_conf");
        peerSees("accepted");
        assertTrue(DemoHost.await(() -> online(grid, bob), 30000));
        // the caller's own invite, echoed by the group, rings no screen
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        screen.get().findViewById(R.id.btn_hang_up).performClick();
        closes(screen);
        // Hanging up on the screen that started the call leaves the manager reporting this
        // conference as ended.
        assertTrue(JXConferenceManager.getInstance().isConferenceEnded(invite.getConferenceId()));
    }

    @Test
    public void aMemberWhoDeclinesTheGroupAudioCallLeavesTheGrid() throws Exception {
        String group = groupWithPeer();
        BlockingQueue<JXConferenceExtension> invites = invites();
        ActivityController<GroupAudioCallActivity> screen = pick(group, 0, GroupAudioCallActivity.class);
        final GridView grid = (GridView) screen.get().findViewById(R.id.gv_invitee_photo);
        assertEquals(2, grid.getCount());
        // The latch lets the test thread block for up to 30 seconds until the manager has
        // delivered the refusal to every registered listener.
        final CountDownLatch refused = new CountDownLatch(1);
        JXConferenceManager.getInstance().registerListener(new JXConferenceEventListener() {
            @Override
            public void onRefused(String username) {
                refused.countDown();
            }
        });

        // the member declines in the group room; the screen has had the refusal once this listener, after its own, has
        JXConferenceTerminationExtension declined = new JXConferenceTerminationExtension();
        declined.setConferenceId(invites.poll(30, TimeUnit.SECONDS).getConferenceId());
        declined.setReason("decline");
        Message m = new Message(JIDUtil.getJidFromGroupId(group), Message.Type.groupchat);
        // Uses the same JSON envelope that the tests put on every room message: from bob, to the
        // group, type 1 with an empty msg. The decline itself travels in the extension added next.
        m.setBody("{\"from\":\"" + bob + "\",\"to\":\"" + group + "\",\"body\":{\"type\":1,\"msg\":\"\"},\"ext\":{}}");
        m.addExtension(declined);
        peer.connection.sendStanza(m);
        assertTrue(refused.await(30, TimeUnit.SECONDS));
        // a layout pass before the screen's refresh has run draws the members the grid was last told of
        for (int i = 0; i < grid.getCount(); i++) {
            // Asking the adapter for each view mimics that layout pass, so drawing a stale member
            // list is exercised before the count drops.
            grid.getAdapter().getView(i, null, grid);
        }
        // Once the screen's refresh has run, only the caller's own tile is left.
        assertTrue(DemoHost.await(() -> grid.getCount() == 1, 30000));

        screen.get().findViewById(R.id.btn_hang_up).performClick();
        closes(screen);
    }
}
