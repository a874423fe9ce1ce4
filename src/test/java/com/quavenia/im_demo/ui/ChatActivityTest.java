/*
 * Drives ChatActivity end to end under Robolectric. Each test logs in a fresh user and opens a
 * chat with a fresh peer, where the peer is a plain Smack connection. Each test checks both what
 * arrives in the peer's inbox and what the chat list shows. The peer plays the server's part by
 * answering with delivery receipts through ack, which is what moves a sent row to SENDED. It
 * injects incoming messages as JSON bodies, either built by text or copied from what it received.
 * Every wait goes through until, so the app's asynchronous work has landed before any assertion
 * runs.
 */
package com.quavenia.im_demo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.receipts.DeliveryReceipt;
import com.quavenia.jivesoftware.smackx.xevent.MessageEventManager;
import com.quavenia.jivesoftware.smackx.xevent.packet.MessageEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The chat screen's jobs against the stand-in, with the second user a plain Smack client. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Incremented in each setUp and appended to both names, giving cara1 and dan1 when it reaches
     * 1, cara2 and dan2 at 2, and so on.
     */
    private static int users;

    private final Context app = RuntimeEnvironment.getApplication();
    private String me;
    private String peerName;
    private DemoHost.Peer peer;

    @Before
    public void setUp() throws Exception {
        users++;
        me = "cara" + users;
        peerName = "dan" + users;
        // as at the app's start (JXImManager.init): DemoHost.stop ended the last test's core service and its burn handler
        app.startService(new Intent(app, JXCoreService.class));
        DemoHost.login(me);
        peer = new DemoHost.Peer(peerName);
        // Strangers are allowed by default because the peer is never made a contact.
        // resendsAFailedMessage turns this off to force a send failure.
        JXImManager.Config.getInstance().setAllowSendToStrangers(true);
    }

    @After
    public void tearDown() {
        // Closes the peer connection opened in setUp. DemoHost.stop then ends the app-side core
        // service, which the next setUp starts again.
        peer.connection.disconnect();
        DemoHost.stop();
    }

    /** Runs the main looper (DemoHost) until the condition holds. */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        // Fails with the description of what was awaited if the condition has not become true
        // within 30000 ms.
        assertTrue("timed out waiting for " + what, DemoHost.await(condition, 30000));
    }

    /** The chat with the peer, opened as the user info screen and the conversation list open it. */
    private ChatActivity openChat() {
        return DemoHost.launch(new Intent(app, ChatActivity.class).putExtra("extra_chat_with", peerName)
                .putExtra("extra_chat_type", 0));
    }

    private static ListView list(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.lv_chat);
    }

    /** Row i as the list draws it, with the adapter's listeners bound. */
    private static View row(ChatActivity chat, int i) {
        // Builds a fresh view with a null convertView instead of reading a child of the ListView.
        // The row therefore reflects the adapter's current data even when the list has not been
        // laid out again. Each call returns a new, detached view.
        return list(chat).getAdapter().getView(i, null, list(chat));
    }

    private static JXMessage item(ChatActivity chat, int i) {
        return (JXMessage) list(chat).getAdapter().getItem(i);
    }

    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edtContent)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    /** Taps a function panel cell by its code; the panel lists the codes in order. */
    private static void function(ChatActivity chat, int code) {
        GridView panel = (GridView) chat.findViewById(R.id.gv_function_panel);
        for (int i = 0; i < panel.getCount(); i++) {
            // Matches on the Integer item code, not the index. The click then goes through the
            // panel's own item click handling, with the index passed as both position and id. An
            // unknown code falls through to fail.
            if ((Integer) panel.getItemAtPosition(i) == code) {
                panel.performItemClick(null, i, i);
                return;
            }
        }
        fail("no function " + code);
    }

    /** The next message the peer gets with a body, or with the given extension. */
    private Message peerGets(String element, String namespace) throws InterruptedException {
        // Waits up to 30 s for each stanza and skips any that do not match, such as receipts or
        // event-only messages. With element null, any Message carrying a body matches; otherwise
        // the Message must carry that extension. A null poll ends the loop, and the AssertionError
        // names what was expected.
        for (Stanza s = peer.inbox.poll(30, TimeUnit.SECONDS); s != null; s = peer.inbox.poll(30, TimeUnit.SECONDS)) {
            if (s instanceof Message && (element == null ? ((Message) s).getBody() != null : s.getExtension(element, namespace) != null)) {
                return (Message) s;
            }
        }
        throw new AssertionError("peer got no " + (element == null ? "body" : element));
    }

    /** The peer acknowledges a message as the server does, which marks it sent. */
    private void ack(Message got) throws Exception {
        // The receipt goes back to the sender's address and names the received stanza id, which is
        // how the app ties it to the row it sent.
        Message ack = new Message(got.getFrom(), Message.Type.normal);
        ack.addExtension(new DeliveryReceipt(got.getStanzaId()));
        peer.connection.sendStanza(ack);
    }

    private void peerSends(String id, String body) throws Exception {
        // Builds the user's JID from the app key, an underscore, the name, '@' and
        // DemoHost.DOMAIN, the same form the group test uses with the groupchat subdomain.
        Message m = new Message(StubService.APP_KEY + "_" + me + "@" + DemoHost.DOMAIN, Message.Type.chat);
        // The caller picks the stanza id (in1, in2, img1, voice1, burn1), so each injected message
        // has its own id.
        m.setStanzaId(id);
        m.setBody(body);
        peer.connection.sendStanza(m);
    }

    private String text(String content, int barCycle) {
        // Message JSON built by hand. from and to are bare user names. type 1 matches the app's
        // own sent text, as checked in the first test, and barcycle is -1 for a normal message and
        // 1 for burn after reading. content is spliced in unescaped, so it must hold no quote or
        // backslash.
        return "{\"from\":\"" + peerName + "\",\"to\":\"" + me + "\",\"body\":{\"delivery\":1,\"display\":1,\"barcycle\":"
                + barCycle + ",\"type\":1,\"msg\":\"" + content + "\"},\"ext\":{}}";
    }

    @Test
    public void sendsAndReceivesTextWithReadNotices() throws Exception {
        // the settings screen's read-notice switches, both ways
        JXImManager.Config.getInstance().setDisplayRequired(true);
        // Both switches are on, so the test can see a read notice arrive for the sent row and one
        // go out for the received row.
        JXImManager.Config.getInstance().setAllowSendDisplay(true);
        final ChatActivity chat = openChat();
        type(chat, "hello [:D]");
        Message got = peerGets(null, null);
        // The body sent is JSON: barcycle -1 marks an ordinary message, and the emoticon code [:D]
        // appears exactly as typed.
        assertTrue(got.getBody().contains("\"barcycle\":-1,\"type\":1,\"msg\":\"hello [:D]\""));
        // The ack comes first and then the displayed event. The wait watches the status label's
        // visibility, and the next assertion pins its text to message_status_displayed.
        ack(got);
        MessageEventManager.getInstanceFor(peer.connection).sendDisplayedNotification(got.getFrom(), got.getStanzaId());
        until("the read notice", () -> ((TextView) row(chat, 0).findViewById(R.id.tv_message_status)).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.message_status_displayed),
                ((TextView) row(chat, 0).findViewById(R.id.tv_message_status)).getText().toString());
        assertEquals("hello [:D]", ((TextView) row(chat, 0).findViewById(R.id.tv_message)).getText().toString());

        peerSends("in1", text("hi there", -1));
        // A count of 2 means the sent row sits at 0 and the received one at 1.
        until("the received row", () -> list(chat).getAdapter().getCount() == 2);
        assertEquals("hi there", ((TextView) row(chat, 1).findViewById(R.id.tv_message)).getText().toString());
        // the open chat has read it, so the peer gets the display notice
        for (Message m = peerGets("x", "jabber:x:event"); !((MessageEvent) m.getExtension("x", "jabber:x:event")).isDisplayed(); ) {
            m = peerGets("x", "jabber:x:event");
        }

        // what comes while the chat is paused stays unread until the user is back
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(chat);
        peerSends("in2", text("still there?", -1));
        until("the row while paused", () -> list(chat).getAdapter().getCount() == 3);
        // The row that arrived while the chat was paused is listed but unread. It is checked as
        // read straight after the resume call, with no wait in between.
        assertFalse(item(chat, 2).isRead());
        system.callActivityOnResume(chat);
        assertTrue(item(chat, 2).isRead());
    }

    @Test
    public void sendsAPickedImageAndOpensAReceivedOne() throws Exception {
        // A 640x480 black PNG in the cache dir serves as the picked file. Its length is compared
        // later with the downloaded original.
        File png = new File(app.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", png);
        final ChatActivity chat = openChat();
        // Cell code 0 starts an ACTION_PICK for a result. receiveResult hands back the file URI
        // the way a gallery would, and the app then sends the image.
        function(chat, 0);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Message got = peerGets(null, null);
        ack(got);
        // The wait relies on the ack to see item 0 reach SENDED.
        until("the image sent", () -> item(chat, 0).getStatus() == JXMessage.Status.SENDED);

        // Sends the app's own image JSON back with from and to swapped, so the incoming message
        // carries the same image fields as the one just sent.
        JSONObject json = new JSONObject(got.getBody()).put("from", peerName).put("to", me);
        peerSends("img1", json.toString());
        until("the received image", () -> list(chat).getAdapter().getCount() == 2);
        final ImageMessage in = (ImageMessage) item(chat, 1);
        // Tapping the image starts PhotoActivity. Once its progress bar pb is GONE, the original
        // is expected at the message's local URL with the picked PNG's length.
        row(chat, 1).findViewById(R.id.iv_img).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), view.getComponent().getClassName());
        final PhotoActivity photo = DemoHost.launch(view);
        until("the original shown", () -> photo.findViewById(R.id.pb).getVisibility() == View.GONE);
        assertEquals(png.length(), new File(in.getLocalUrl()).length());
    }

    @Test
    public void aReceivedVoiceMessagePlaysThroughTheEarpieceWhenSet() throws Exception {
        File clip = new File(app.getCacheDir(), "clip.amr");
        // The clip is 2048 zero bytes, enough to give a file to send and to download back.
        java.nio.file.Files.write(clip.toPath(), new byte[2048]);
        // Sent through JXImManager before the chat screen exists. openChat must then show both the
        // sent row and the echoed one that comes in afterwards.
        JXImManager.Message.getInstance().sendMessage(
                JXMessageUtil.createSendVoiceMessage(JXMessage.ChatType.SINGLE_CHAT, peerName, clip, 2));
        Message got = peerGets(null, null);
        ack(got);
        peerSends("voice1", new JSONObject(got.getBody()).put("from", peerName).put("to", me).toString());
        final ChatActivity chat = openChat();
        // Waits for the incoming row and also for its downloaded file, because the click below
        // plays from that local file.
        until("the received voice downloaded", () -> list(chat).getAdapter().getCount() == 2
                && ((VoiceMessage) item(chat, 1)).getLocalUrl() != null && new File(((VoiceMessage) item(chat, 1)).getLocalUrl()).isFile());

        // the settings screen's earpiece switch routes the clip to the earpiece
        DemoHost.launch(SettingActivity.class).findViewById(R.id.st_speakerphone).performClick();
        row(chat, 1).findViewById(R.id.tv_voice_message).performClick();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void burnAfterReadingBothWays() throws Exception {
        final ChatActivity chat = openChat();
        // Code 5 puts the composer into burn mode: the burn marker shows, and the next text goes
        // out with barcycle 1.
        function(chat, 5);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.iv_burn_marker).getVisibility());
        type(chat, "secret");
        Message got = peerGets(null, null);
        assertTrue(got.getBody().contains("\"barcycle\":1"));
        ack(got);
        // Once acked, the sent burn message leaves the list entirely, taking the count to 0.
        until("the sent one burned", () -> list(chat).getAdapter().getCount() == 0);

        peerSends("burn1", text("read once", 1));
        until("the received burn row", () -> list(chat).getAdapter().getCount() == 1);
        // Tapping the burn icon starts BurnMessageActivity. It is built with its own controller so
        // the test can pause it, and that pause is what clears the received row.
        row(chat, 0).findViewById(R.id.iv_message_burn).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        ActivityController<BurnMessageActivity> burn = Robolectric.buildActivity(BurnMessageActivity.class, open).setup();
        assertEquals("read once", ((TextView) burn.get().findViewById(R.id.tv_text_message)).getText().toString());
        burn.pause();
        until("the received one burned", () -> list(chat).getAdapter().getCount() == 0);
        // Finishes the controller's lifecycle so the activity is not left paused after the test.
        burn.stop().destroy();
    }

    @Test
    public void resendsAFailedMessage() throws Exception {
        // With strangers disallowed, the send fails. The list then holds two rows, the failed text
        // at 0 and the notice the app saves with it.
        JXImManager.Config.getInstance().setAllowSendToStrangers(false);
        final ChatActivity chat = openChat();
        type(chat, "anyone?");
        // the failure, and the notice the app saves with it
        until("the failure", () -> item(chat, 0).getStatus() == JXMessage.Status.FAILED && list(chat).getCount() == 2);
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.iv_message_status).getVisibility());

        // Allows strangers again before the resend. Tapping the failed text opens a dialog whose
        // first item resends it.
        JXImManager.Config.getInstance().setAllowSendToStrangers(true);
        row(chat, 0).findViewById(R.id.tv_message).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Message got = peerGets(null, null);
        // The resend reuses the row's message id as the stanza id, so the ack settles the same
        // item 0.
        assertEquals(item(chat, 0).getMessageId(), got.getStanzaId());
        ack(got);
        until("the resent message", () -> item(chat, 0).getStatus() == JXMessage.Status.SENDED);
    }
}
