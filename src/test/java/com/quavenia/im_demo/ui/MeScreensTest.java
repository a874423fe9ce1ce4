package com.quavenia.im_demo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The me page's screens (profile, settings, about, feedback) and the invite screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {

    private static int users;
    private String me;

    @Before
    public void setUp() throws Exception {
        users++;
        me = "gil" + users;
        DemoHost.login(me);
    }

    @After
    public void tearDown() {
        DemoHost.stop();
    }

    private static void until(String what, Callable<Boolean> condition) throws Exception {
        DemoHost.awaitOrFail(what, condition);
    }

    private static void toast(final String text) throws Exception {
        until(text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static AlertDialog dialog(final String message) throws Exception {
        until(message, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && message.equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theProfileScreenChangesTheNickname() throws Exception {
        final Activity profile = DemoHost.launch(MeActivity.class);
        assertEquals(me, ((TextView) profile.findViewById(R.id.tv_username)).getText().toString());
        profile.findViewById(R.id.rl_nickname).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.edt_muc_dialog_text)).setText("Gilly");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("nickname shown", new Callable<Boolean>() {
            public Boolean call() {
                return "Gilly".equals(((TextView) profile.findViewById(R.id.tv_nickname)).getText().toString());
            }
        });
        assertEquals("Gilly", JXImManager.Contact.getInstance().getCurrentUserNickname());
    }

    @Test
    public void settingsSwitchTheSdkAndAppOptions() throws Exception {
        Activity settings = DemoHost.launch(SettingActivity.class);
        boolean strangers = JXImManager.Config.getInstance().isAutoDeleteConversation();
        settings.findViewById(R.id.st_isAuto_delete_conversation).performClick();
        assertEquals(!strangers, JXImManager.Config.getInstance().isAutoDeleteConversation());
        boolean receipts = JXImManager.Config.getInstance().isDeliveryRequired();
        settings.findViewById(R.id.st_is_delivery_required).performClick();
        assertEquals(!receipts, JXImManager.Config.getInstance().isDeliveryRequired());
        settings.findViewById(R.id.st_notification_police).performClick();
        assertFalse((Boolean) SharedPreferencesUtils.getParam(settings, "setting_new_message_notification", true));
        settings.findViewById(R.id.rl_blacklist).performClick();
        assertEquals(BlackListActivity.class.getName(), DemoHost.nextActivity(5000).getComponent().getClassName());
    }

    @Test
    public void aboutOffersANewerVersionAndDownloadsIt() throws Exception {
        final byte[] apk = new byte[3000];
        DemoHost.stub().publishVersion("9.9.9", "imdemo-9.9.9.apk", apk);
        Activity about = DemoHost.launch(AboutActivity.class);
        about.findViewById(R.id.tv_check_update).performClick();
        dialog(about.getString(R.string.is_update) + "9.9.9").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File file = new File(Constants.APP_DIR + Constants.DOWNLOAD_DIR + "imdemo-9.9.9.apk");
        until("downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return file.length() == apk.length;
            }
        });
    }

    @Test
    public void feedbackNeedsATitleAndIsRefusedForThisTenant() throws Exception {
        Activity feedback = DemoHost.launch(FeedBackActivity.class);
        TextView send = (TextView) feedback.getWindow().getDecorView().findViewById(R.id.tv_right);
        send.performClick();
        toast(feedback.getString(R.string.feedback_empty));
        ((EditText) feedback.findViewById(R.id.edt_title)).setText("Hi");
        send.performClick();
        toast(feedback.getString(R.string.feedback_too_short));
        ((EditText) feedback.findViewById(R.id.edt_title)).setText("It crashed");
        send.performClick();
        toast(feedback.getString(R.string.feedback_failed));
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void aContactIsSharedAsAVCardThatUserInfoShows() throws Exception {
        final DemoHost.Peer hal = new DemoHost.Peer("hal" + users);
        DemoHost.befriend(hal, me);
        until("nickname of " + hal.name, new Callable<Boolean>() {
            public Boolean call() {
                return hal.name.equals(DemoHelper.getInstance().getContactInfo(hal.name).getNickname());
            }
        });
        Activity invite = DemoHost.launch(new Intent(DemoHost.app(), InviteActivity.class).putExtra("SEND_VCARD", true));
        ListView list = (ListView) invite.findViewById(R.id.lv_invite);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        dialog(invite.getString(R.string.send_vcard).replace("%", hal.name)).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        DemoHost.pump();
        Intent result = shadowOf(invite).getResultIntent();
        assertEquals(hal.name, result.getStringExtra("VCARD_CONTACT"));
        // the card is read by one who is not hal's friend
        JXImManager.Contact.getInstance().deleteFriend(hal.name);
        until("not a friend", new Callable<Boolean>() {
            public Boolean call() {
                return !DemoHelper.getInstance().getContactList().containsKey(hal.name);
            }
        });

        Activity card = DemoHost.launch(new Intent(DemoHost.app(), UserInfoActivity.class).putExtra("ISVCARD", true)
                .putExtra("extra_user_name", hal.name).putExtra("VCARD_FILE_PATH", result.getStringExtra("VCARD_PATH")));
        assertEquals(hal.name, ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(hal.name, ((TextView) card.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals(card.getString(R.string.add_contact), ((TextView) card.findViewById(R.id.btn_sendMsg)).getText().toString());
        hal.connection.disconnect();
    }

    @Test
    public void contactsAreInvitedToAGroup() throws Exception {
        DemoHost.Peer ivy = new DemoHost.Peer("ivy" + users);
        DemoHost.befriend(ivy, me);
        String group = JXImManager.GroupChat.getInstance().createPrivateGroupChat("Team", "", new ArrayList<String>(),
                true, true, 20);
        Activity invite = DemoHost.launch(new Intent(DemoHost.app(), InviteActivity.class).putExtra("extra_group_id", group));
        ListView list = (ListView) invite.findViewById(R.id.lv_invite);
        assertEquals(1, list.getAdapter().getCount());
        list.setItemChecked(0, true);
        invite.getWindow().getDecorView().findViewById(R.id.tv_right).performClick();
        toast(invite.getString(R.string.invite_success));
        assertTrue(invite.isFinishing());
        ivy.connection.disconnect();
    }
}
