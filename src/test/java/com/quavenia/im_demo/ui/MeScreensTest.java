/*
 * Drives the me page's screens and InviteActivity through Robolectric, with setUp logging in a
 * fresh numbered user for each test and tearDown stopping the host. The tests read results back
 * through JXImManager, SharedPreferencesUtils, result intents and the files written, and wait on
 * dialogs and toasts through DemoHost. DemoHost.Peer accounts with their own connections act as
 * friends who save a vCard or join a group's multi-user chat. The text helpers read a TextView by
 * id, and ok confirms a dialog and then pumps.
 */
package com.quavenia.im_demo.ui;

import static com.quavenia.im_demo.DemoHost.awaitOrFail;
import static com.quavenia.im_demo.DemoHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;
import com.quavenia.jivesoftware.smackx.vcardtemp.VCardManager;
import com.quavenia.jivesoftware.smackx.vcardtemp.packet.VCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The me page's screens (profile, settings, about, feedback) and the invite screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {

    /**
     * Static, so each test's user name differs: gil1, gil2 and so on.
     */
    private static int users;
    private String me;

    @Before
    public void setUp() throws Exception {
        me = "gil" + ++users;
        DemoHost.login(me);
    }

    @After
    public void tearDown() {
        DemoHost.stop();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DemoHost.pump();
    }

    @Test
    public void theProfileScreenChangesTheNickname() throws Exception {
        Activity profile = DemoHost.launch(MeActivity.class);
        assertEquals(me, text(profile, R.id.tv_username));
        profile.findViewById(R.id.rl_nickname).performClick();
        ((EditText) DemoHost.dialog().findViewById(R.id.edt_muc_dialog_text)).setText("Gilly");
        ok(DemoHost.dialog());
        awaitOrFail("nickname shown", () -> "Gilly".equals(text(profile, R.id.tv_nickname)));
        // The new nickname must reach the SDK as well as the screen.
        assertEquals("Gilly", JXImManager.Contact.getInstance().getCurrentUserNickname());
    }

    @Test
    public void settingsSwitchTheSdkAndAppOptions() throws Exception {
        Activity settings = DemoHost.launch(SettingActivity.class);
        // Each option is read before the tap and expected to be flipped after it, so the test
        // passes from either starting value.
        boolean delete = JXImManager.Config.getInstance().isAutoDeleteConversation();
        settings.findViewById(R.id.st_isAuto_delete_conversation).performClick();
        assertEquals(!delete, JXImManager.Config.getInstance().isAutoDeleteConversation());
        boolean receipts = JXImManager.Config.getInstance().isDeliveryRequired();
        settings.findViewById(R.id.st_is_delivery_required).performClick();
        assertEquals(!receipts, JXImManager.Config.getInstance().isDeliveryRequired());
        settings.findViewById(R.id.st_notification_police).performClick();
        // The default given to getParam is true, so false can only come from a value that the tap
        // stored.
        assertFalse((Boolean) SharedPreferencesUtils.getParam(settings, "setting_new_message_notification", true));
        settings.findViewById(R.id.rl_blacklist).performClick();
        DemoHost.started(BlackListActivity.class);
    }

    @Test
    public void aboutOffersANewerVersionAndDownloadsIt() throws Exception {
        byte[] apk = new byte[3000];
        // Only the file's length is checked once it is downloaded, so the 3000 bytes' content does
        // not matter.
        DemoHost.stub().publishVersion("9.9.9", "imdemo-9.9.9.apk", apk);
        Activity about = DemoHost.launch(AboutActivity.class);
        about.findViewById(R.id.tv_check_update).performClick();
        // The offer dialog's title is the is_update text followed by the version number, and
        // confirming it starts the download.
        ok(DemoHost.dialog(about.getString(R.string.is_update) + "9.9.9"));
        File file = new File(Constants.APP_DIR + Constants.DOWNLOAD_DIR + "imdemo-9.9.9.apk");
        awaitOrFail("downloaded", () -> file.length() == apk.length);
    }

    @Test
    public void feedbackNeedsATitleAndIsRefusedForThisTenant() throws Exception {
        Activity feedback = DemoHost.launch(FeedBackActivity.class);
        View send = feedback.getWindow().getDecorView().findViewById(R.id.tv_right);
        // Titles and toasts go in step: an empty title gives feedback_empty, "Hi" gives
        // feedback_too_short, and "It crashed" gives feedback_failed; the screen stays open after
        // each one.
        String[] titles = {"", "Hi", "It crashed"};
        int[] toasts = {R.string.feedback_empty, R.string.feedback_too_short, R.string.feedback_failed};
        for (int i = 0; i < titles.length; i++) {
            ((EditText) feedback.findViewById(R.id.edt_title)).setText(titles[i]);
            send.performClick();
            toast(feedback.getString(toasts[i]));
        }
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void aContactIsSharedAsAVCardThatUserInfoShows() throws Exception {
        DemoHost.Peer hal = new DemoHost.Peer("hal" + users);
        VCard own = new VCard();
        own.setNickName("Hally");
        // The vCard is saved from the peer's own connection before the friendship, so the nickname
        // reaches the user through the contact info.
        VCardManager.getInstanceFor(hal.connection).saveVCard(own);
        DemoHost.befriend(hal, me);
        awaitOrFail("nickname", () -> "Hally".equals(DemoHelper.getInstance().getContactInfo(hal.name).getNickname()));
        Activity invite = DemoHost.launch(new Intent(DemoHost.app(), InviteActivity.class).putExtra("SEND_VCARD", true));
        ListView list = (ListView) invite.findViewById(R.id.lv_invite);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The confirm dialog's text is send_vcard with its % replaced by the contact's nickname,
        // and confirming it returns the contact's name and the card's path in the result intent.
        ok(DemoHost.dialog(invite.getString(R.string.send_vcard).replace("%", "Hally")));
        Intent result = shadowOf(invite).getResultIntent();
        assertEquals(hal.name, result.getStringExtra("VCARD_CONTACT"));
        // the card is read by one who is not hal's friend
        JXImManager.Contact.getInstance().deleteFriend(hal.name);
        awaitOrFail("not a friend", () -> !DemoHelper.getInstance().getContactList().containsKey(hal.name));

        // The card file path comes from the result intent of the invite screen, so the card is
        // read from that file.
        Activity card = DemoHost.launch(new Intent(DemoHost.app(), UserInfoActivity.class).putExtra("ISVCARD", true)
                .putExtra("extra_user_name", hal.name).putExtra("VCARD_FILE_PATH", result.getStringExtra("VCARD_PATH")));
        assertEquals(hal.name, text(card, R.id.tv_name));
        assertEquals("Hally", text(card, R.id.tv_nickname));
        assertEquals(card.getString(R.string.add_contact), text(card, R.id.btn_sendMsg));
        hal.connection.disconnect();
    }

    @Test
    public void contactsAreInvitedToAGroupAndPickedForItsCall() throws Exception {
        DemoHost.Peer ivy = new DemoHost.Peer("ivy" + users);
        DemoHost.befriend(ivy, me);
        // a friend added in this session, with no nickname of its own, is offered as a card by its name
        Activity card = DemoHost.launch(new Intent(DemoHost.app(), InviteActivity.class).putExtra("SEND_VCARD", true));
        ((ListView) card.findViewById(R.id.lv_invite)).performItemClick(null, 0, 0);
        DemoHost.dialog(card.getString(R.string.send_vcard).replace("%", ivy.name));
        // Created with an empty invite list, the group holds only the user, and the invite screen
        // offers the one friend.
        String group = JXImManager.GroupChat.getInstance().createPrivateGroupChat("Team", "", new ArrayList<String>(),
                true, true, 20);
        Activity invite = DemoHost.launch(new Intent(DemoHost.app(), InviteActivity.class).putExtra("extra_group_id", group));
        ListView list = (ListView) invite.findViewById(R.id.lv_invite);
        assertEquals(1, list.getAdapter().getCount());
        // The friend's row is checked, and the action bar's right text sends the invitation;
        // success is known from the toast and the screen finishing.
        list.setItemChecked(0, true);
        invite.getWindow().getDecorView().findViewById(R.id.tv_right).performClick();
        toast(invite.getString(R.string.invite_success));
        assertTrue(invite.isFinishing());

        // ivy joins the room on her own connection, at the address built from the app key, the
        // group id and DemoHost.DOMAIN.
        MultiUserChatManager.getInstanceFor(ivy.connection)
                .getMultiUserChat(StubService.APP_KEY + "_" + group + "@groupchat." + DemoHost.DOMAIN).join(ivy.name);
        Activity pick = DemoHost.launch(new Intent(DemoHost.app(), InviteActivity.class).putExtra("extra_group_id", group)
                .putExtra("extra_is_make_group_call", true));
        list = (ListView) pick.findViewById(R.id.lv_invite);
        // The group now has two members, but only one row is offered. The call list then holds the
        // picked friend followed by the current user.
        assertEquals(1, list.getAdapter().getCount());
        list.setItemChecked(0, true);
        pick.getWindow().getDecorView().findViewById(R.id.tv_right).performClick();
        assertEquals(Arrays.asList(ivy.name, me),
                DemoHost.started(GroupAudioCallActivity.class).getStringArrayListExtra("extra_group_call_list"));
        ivy.connection.disconnect();
    }
}
