/*
 * Exercises the contacts tab of LauncherActivity and the screens it leads to, with each test
 * logging in a fresh user facing Smack peers that send presences and messages directly. setUp
 * leaves the launcher on the contacts tab and finds the contacts ListView through the index
 * sidebar's parent. Three fixed rows come before the contacts: with no friends the list has 3
 * rows, one friend makes 4, and the first contact sits at position 3. Row 0 opens the notices
 * screen. Every peer action is followed by awaitOrFail, count or Peer.gets, so the app's
 * asynchronous handling finishes before anything is asserted.
 */
package com.quavenia.im_demo.ui;

import static com.quavenia.im_demo.DemoHost.awaitOrFail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** The contacts tab, notices, blacklist, user search and user info against the stand-in, with peers as Smack clients. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    private static int users;
    private String me;
    private DemoHost.Peer bea;
    private Activity launcher;
    private ListView contacts;

    @Before
    public void setUp() throws Exception {
        // The pre-increment gives the first test eve1 and bea1, and each later test the next
        // number.
        me = "eve" + ++users;
        DemoHost.login(me);
        bea = new DemoHost.Peer("bea" + users);
        launcher = DemoHost.launch(LauncherActivity.class);
        ((RadioButton) launcher.findViewById(R.id.rdoBtn_contact)).setChecked(true);
        DemoHost.settle();
        // The list is looked up as the lv view inside the sidebar's parent, the container that
        // holds the index bar.
        contacts = (ListView) ((View) launcher.findViewById(R.id.sidebar).getParent()).findViewById(R.id.lv);
    }

    @After
    public void tearDown() {
        bea.connection.disconnect();
        DemoHost.stop();
    }

    private static void count(ListView list, int rows) throws Exception {
        // Waits until the adapter reports exactly that many rows, and fails with the row count in
        // the message.
        awaitOrFail(rows + " rows", () -> list.getAdapter().getCount() == rows);
    }

    private static View row(ListView list, int position) {
        // Settles layout first, then turns an adapter position into a child index by subtracting
        // the first visible position. getChildAt gives null for a row that is not laid out.
        DemoHost.settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Long-presses the first contact, picks the menu item and confirms. */
    private void operate(int item) {
        // Calls the long-click listener directly with a null view at position 3, the first contact
        // after the three fixed rows.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, 3, 0);
        // DemoHost.dialog is read twice: first for the item menu, then for the confirmation that
        // picking an item brings up.
        shadowOf(DemoHost.dialog()).clickOnItem(item);
        DemoHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DemoHost.pump();
    }

    private Activity openNotices() throws Exception {
        View dot = launcher.findViewById(R.id.iv_unread_notice);
        // The launcher's unread dot showing is the sign that the notice has arrived before row 0
        // is opened.
        awaitOrFail("notice dot", () -> dot.getVisibility() == View.VISIBLE);
        contacts.performItemClick(null, 0, 0);
        // DemoHost.started takes the intent the launcher started, and launch brings NoticeActivity
        // up from it. The notices list must then hold exactly one row.
        Activity notices = DemoHost.launch(DemoHost.started(NoticeActivity.class));
        count((ListView) notices.findViewById(R.id.lv_notice), 1);
        return notices;
    }

    @Test
    public void aFriendRequestIsAcceptedOnTheNoticesScreen() throws Exception {
        bea.presence(Presence.Type.subscribe, me);
        Activity notices = openNotices();
        View row = row((ListView) notices.findViewById(R.id.lv_notice), 0);
        assertEquals(bea.name, text(row, R.id.tv_name));
        // Accepting sends a subscribe back to bea. Once bea answers subscribed, the contacts list
        // grows from 3 rows to 4.
        row.findViewById(R.id.btn_agree).performClick();
        bea.gets(Presence.Type.subscribe);
        bea.presence(Presence.Type.subscribed, me);
        count(contacts, 4);
    }

    @Test
    public void aFriendRequestInTheBackgroundIsNotifiedAndOpensTheNotices() throws Exception {
        DemoHost.background();
        bea.presence(Presence.Type.subscribe, me);
        NotificationManager nm = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the app in the background, the request has to appear as a notification whose
        // content intent targets NoticeActivity.
        awaitOrFail("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(NoticeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aFriendRequestIsRefusedOnTheNoticesScreen() throws Exception {
        bea.presence(Presence.Type.subscribe, me);
        Activity notices = openNotices();
        View row = row((ListView) notices.findViewById(R.id.lv_notice), 0);
        row.findViewById(R.id.btn_reject).performClick();
        // Refusing sends unsubscribed to bea. The same row view is read again after settle to find
        // the refused status text.
        bea.gets(Presence.Type.unsubscribed);
        DemoHost.settle();
        assertEquals(notices.getString(R.string.refused), text(row, R.id.tv_noticeStatus));
    }

    @Test
    public void aGroupApplicationIsAcceptedOnTheNoticesScreen() throws Exception {
        String group = JXImManager.GroupChat.getInstance().createPublicGroupChat("Open" + users, "", null, true, true, 20);
        MUCUser.Apply apply = new MUCUser.Apply();
        // The apply is addressed to the group's JID, built as app key, underscore, group id,
        // '@groupchat.' and the domain. It is wrapped in a MUC user extension on a chat message
        // that bea sends to this user.
        apply.setTo(StubService.APP_KEY + "_" + group + "@groupchat." + DemoHost.DOMAIN);
        apply.setApplyType("apply");
        MUCUser x = new MUCUser();
        x.setApply(apply);
        Message m = new Message(StubService.APP_KEY + "_" + me + "@" + DemoHost.DOMAIN, Message.Type.chat);
        m.addExtension(x);
        bea.connection.sendStanza(m);
        Activity notices = openNotices();
        row((ListView) notices.findViewById(R.id.lv_notice), 0).findViewById(R.id.btn_agree).performClick();
        // Reads bea's inbox until a MUC user extension carrying an invite arrives. A null poll
        // after 30 s reaches assertNotNull, which then fails.
        for (Stanza s = bea.inbox.poll(30, TimeUnit.SECONDS); ; s = bea.inbox.poll(30, TimeUnit.SECONDS)) {
            MUCUser got = s == null ? null : (MUCUser) s.getExtension("x", "http://jabber.org/protocol/muc#user");
            if (s == null || got != null && got.getInvite() != null) {
                assertNotNull("invited", s);
                break;
            }
        }
    }

    @Test
    public void contactsAreListedUnderTheirLettersAndTheIndexBarJumps() throws Exception {
        DemoHost.Peer zoe = new DemoHost.Peer("zoe" + users);
        // befriend makes each peer a contact. With two friends the list has 5 rows: bea under B at
        // 3 and zoe under Z at 4.
        DemoHost.befriend(zoe, me);
        DemoHost.befriend(bea, me);
        count(contacts, 5);
        assertEquals("B", text(row(contacts, 3), R.id.tv_letter));
        assertEquals("Z", text(row(contacts, 4), R.id.tv_letter));
        View sidebar = launcher.findViewById(R.id.sidebar);
        // The touch point sits at 25.5/27 of the bar's height, the middle of the 26th of 27 equal
        // bands. The test expects that point to select the Z contact at position 4.
        float z = sidebar.getHeight() * 25.5f / 27;
        long now = SystemClock.uptimeMillis();
        // A down and an up at x 5 and that height are dispatched straight to the sidebar, and the
        // list's selection is checked after them.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, z, 0));
        sidebar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, z, 0));
        assertEquals(4, contacts.getSelectedItemPosition());

        contacts.performItemClick(row(contacts, 4), 4, 0);
        Activity info = DemoHost.launch(DemoHost.started(UserInfoActivity.class));
        assertEquals(zoe.name, text(info, R.id.tv_name));
        // For a friend the info button reads send_message. For a searched stranger, as in
        // aFoundUserIsAskedToBeAFriend, it reads add_contact.
        assertEquals(info.getString(R.string.send_message), text(info, R.id.btn_sendMsg));
        // zoe is not covered by tearDown, so its connection is closed here.
        zoe.connection.disconnect();
    }

    @Test
    public void aContactIsDeletedFromTheList() throws Exception {
        DemoHost.befriend(bea, me);
        count(contacts, 4);
        // Menu item 0 deletes the contact: the list falls back to 3 rows, and getContacts(false)
        // comes back empty.
        operate(0);
        count(contacts, 3);
        assertTrue(JXImManager.Contact.getInstance().getContacts(false).isEmpty());
    }

    @Test
    public void aContactIsBlacklistedAndTakenBackOnTheBlacklistScreen() throws Exception {
        DemoHost.befriend(bea, me);
        count(contacts, 4);
        // Menu item 1 blacklists the contact: it leaves the list, and the blacklist holds exactly
        // one entry.
        operate(1);
        count(contacts, 3);
        assertEquals(1, JXImManager.Contact.getInstance().getBlacklist(false).size());

        Activity blacklist = DemoHost.launch(BlackListActivity.class);
        ListView list = (ListView) blacklist.findViewById(R.id.lv_muc_blacklist);
        count(list, 1);
        row(list, 0).findViewById(R.id.btn_remove).performClick();
        // The removal toast is checked before the blacklist is read again and found empty.
        DemoHost.toast(blacklist.getString(R.string.remove_blacklist_success));
        assertTrue(JXImManager.Contact.getInstance().getBlacklist(false).isEmpty());
    }

    @Test
    public void aFoundUserIsAskedToBeAFriend() throws Exception {
        Activity search = DemoHost.launch(SearchUserActivity.class);
        ((EditText) search.findViewById(R.id.edt_search)).setText(bea.name);
        // pump lets the search screen react to the typed name before the rl_tips row is tapped.
        // The result list must then hold exactly bea.
        DemoHost.pump();
        search.findViewById(R.id.rl_tips).performClick();
        ListView results = (ListView) search.findViewById(R.id.lv_result);
        count(results, 1);
        results.performItemClick(row(results, 0), 0, 0);
        Activity info = DemoHost.launch(DemoHost.started(UserInfoActivity.class));
        assertEquals(info.getString(R.string.add_contact), text(info, R.id.btn_sendMsg));
        info.findViewById(R.id.btn_sendMsg).performClick();
        // Asking sends a subscribe to bea, and a dialog with the userinfo_send_add_cantact text
        // has to be showing afterwards.
        bea.gets(Presence.Type.subscribe);
        DemoHost.dialog(info.getString(R.string.userinfo_send_add_cantact));
    }
}
