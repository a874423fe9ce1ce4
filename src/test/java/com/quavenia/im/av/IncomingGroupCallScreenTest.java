/*
 * Checks the demo's incoming group call screens. The peer first creates a conference through the
 * service's REST endpoint, keeps its id in a field and calls into it, so the conference is running
 * before any invite. ring then sends a conference invite from the peer in the group room and
 * builds whatever screen DemoService starts for it, checking that screen's class and its incoming
 * direction. Audio invites are rejected once, then accepted and hung up; a video invite is only
 * rejected.
 */
package com.quavenia.im.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.quavenia.im.chat.common.message.JXConferenceExtension;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.services.DemoService;
import com.quavenia.im_demo.ui.GroupAudioCallActivity;
import com.quavenia.im_demo.ui.GroupCallActivity;
import com.quavenia.jivesoftware.smack.packet.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/** The demo's group call screens for incoming invites against the stand-in: audio rejected, then answered and ended; video rejected. */
@RunWith(RobolectricTestRunner.class)
public class IncomingGroupCallScreenTest extends CallScreens {

    /**
     * Both fields are set by the test before ring is called; ring reads them to address the room
     * message and to name the conference in the invite.
     */
    private String group;
    private String conference;

    @Test
    public void groupInvitesRejectedAnsweredAndEnded() throws Exception {
        group = groupWithPeer();
        Robolectric.buildService(DemoService.class).create();
        // the member starts a conference through the service and calls into it
        HttpsURLConnection create = (HttpsURLConnection) new URL("https://api.messaging.example/rest/"
                + StubService.APP_KEY.replace('#', '/') + "/conferences").openConnection();
        create.setRequestMethod("POST");
        // The token is issued for bob, so the conference is created by the peer and not by the
        // SDK's user.
        create.setRequestProperty("X-Token", StubService.get().token(StubService.APP_KEY, bob));
        create.setDoOutput(true);
        // Closing the empty output stream sends a POST with no body before the response is read.
        create.getOutputStream().close();
        InputStream in = create.getInputStream();
        // A Scanner with the \A delimiter reads the whole response as one token; the conference id
        // sits at receipt.confId in that JSON.
        conference = new JSONObject(new Scanner(in).useDelimiter("\\A").next()).getJSONObject("receipt").getString("confId");
        in.close();
        // The peer calls into the conference as a JID, so it is already inside when the invites
        // ring.
        peer.call(CallUsers.jid(conference), "audio_conf");
        peerSees("accepted");

        ActivityController<GroupAudioCallActivity> ringing = ring("audio_conf", GroupAudioCallActivity.class);
        ringing.get().findViewById(R.id.btn_reject).performClick();
        // After a reject, the status text must read the unanswered string.
        assertEquals(app.getString(R.string.group_audio_call_unanswer),
                ((TextView) ringing.get().findViewById(R.id.tv_call_status)).getText().toString());
        closes(ringing);

        final ActivityController<GroupAudioCallActivity> answered = ring("audio_conf", GroupAudioCallActivity.class);
        answered.get().findViewById(R.id.btn_accept).performClick();
        final GridView grid = (GridView) answered.get().findViewById(R.id.gv_invitee_photo);
        // Accepting joins the conference; the test waits until the grid shows the SDK's user
        // online.
        assertTrue(DemoHost.await(() -> online(grid, me), 30000));
        answered.get().findViewById(R.id.btn_hang_up).performClick();
        closes(answered);

        // a video invite rings on the group video screen, which shows the members the invite names
        ActivityController<GroupCallActivity> video = ring("video_conf", GroupCallActivity.class);
        // The invite names only the SDK's user as a participant, so the video screen lists a
        // single tile.
        assertEquals(1, ((GridView) video.get().findViewById(R.id.gv_invitee_photo)).getCount());
        video.get().findViewById(R.id.btn_reject).performClick();
        // Rejecting the video invite finishes the activity, and the remaining lifecycle steps are
        // then run by hand.
        assertTrue(video.get().isFinishing());
        video.pause().stop().destroy();
    }

    /** The member invites the SDK's user in the group room; DemoService opens the incoming screen. */
    private <T extends Activity> ActivityController<T> ring(String type, Class<T> screen) throws Exception {
        JXConferenceExtension invite = new JXConferenceExtension();
        invite.setConferenceId(conference);
        invite.setCallType(type);
        invite.setCaller(bob);
        // Participants name only the SDK's user, which fixes the grid count checked for the video
        // screen.
        invite.setParticipants(new ArrayList<String>(Arrays.asList(me)));
        Message m = new Message(JIDUtil.getJidFromGroupId(group), Message.Type.groupchat);
        m.setBody("{\"from\":\"" + bob + "\",\"to\":\"" + group + "\",\"body\":{\"type\":1,\"msg\":\"\"},\"ext\":{}}");
        m.addExtension(invite);
        peer.connection.sendStanza(m);
        Intent incoming = DemoHost.nextActivity(30000);
        // The started component must be the screen that was passed in: GroupAudioCallActivity for
        // audio_conf, GroupCallActivity for video_conf.
        assertEquals(screen.getName(), incoming.getComponent().getClassName());
        // Direction 1 marks the screen as incoming; a missing extra reads as the default 0 and
        // fails.
        assertEquals(1, incoming.getIntExtra("extra_call_direction", 0));
        return Robolectric.buildActivity(screen, incoming).setup();
    }
}
