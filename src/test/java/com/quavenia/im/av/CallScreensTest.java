/*
 * Drives the demo's CallActivity through two one-to-one voice calls, with a CallUsers.Peer on the
 * other end. The first screen is built with a user name extra, so it dials out; the peer takes the
 * session from its queue and accepts it, the hang-up button ends the call, and the newest message
 * in the conversation with bob must be a voice-call record. DemoService is then created, so an
 * incoming call from the peer starts an activity. The intent for that activity, marked as
 * direction 1, builds the second screen, which accepts the call and is closed after the peer hangs
 * up.
 */
package com.quavenia.im.av;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.quavenia.im.av.jingle.JingleSession;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.services.DemoService;
import com.quavenia.im_demo.ui.CallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
/** The demo's 1:1 call screen against the stand-in: made, hung up and recorded; incoming, answered, ended by the caller. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest extends CallScreens {

    @Test
    public void voiceCallMadeAndHungUpThenAnIncomingOneAnsweredAndEndedByTheCaller() throws Exception {
        ActivityController<CallActivity> made = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class).putExtra("extra_user_name", bob)).setup();
        // nextCall waits up to 30 seconds for the session that the screen placed, and fails the
        // test if none arrives, so the screen must have dialed during setup().
        JingleSession call = peer.nextCall();
        peer.answer(call);
        awaitStatus(made.get(), app.getString(R.string.speaking));
        made.get().findViewById(R.id.btn_hang_up).performClick();
        peerSees("closed success");
        // The test expects the status to be the hang-up text followed by the elapsed time, which
        // still reads 00:00 after so short a call.
        awaitStatus(made.get(), app.getString(R.string.callee_hangup_out) + "00:00");
        closes(made);
        // The record is read back from the SDK's single-chat conversation with bob; the newest
        // entry is the last one in the list.
        List<JXMessage> record = JXImManager.Conversation.getInstance()
                .getConversation(bob, JXMessage.ChatType.SINGLE_CHAT).getMessageList();
        assertEquals(JXMessage.Type.VOICE_CALL, record.get(record.size() - 1).getType());

        // DemoService turns the SDK's incoming-call broadcast into the call screen
        Robolectric.buildService(DemoService.class).create();
        call = peer.call(CallUsers.jid(me), "audio");
        // Waits up to 30 seconds for the activity that the service starts. A missing direction
        // extra reads as the default 0 and so fails the check against 1.
        Intent ringing = DemoHost.nextActivity(30000);
        assertEquals(1, ringing.getIntExtra("extra_call_direction", 0));
        ActivityController<CallActivity> answered = Robolectric.buildActivity(CallActivity.class, ringing).setup();
        answered.get().findViewById(R.id.btn_accept).performClick();
        peerSees("accepted");
        awaitStatus(answered.get(), app.getString(R.string.speaking));
        // This time the peer ends the call from its own side, so the screen reaches the same
        // hang-up status without any button press.
        call.hangup();
        awaitStatus(answered.get(), app.getString(R.string.callee_hangup_out) + "00:00");
        closes(answered);
    }
}
