/*
 * Drives the launcher screen's conversation list through Robolectric while a second account, a
 * DemoHost.Peer, sends messages to the logged-in user. The tests check the rows, the unread badge,
 * the notification, the long-press menu, the plus menu and the network banner. setUp logs in a
 * fresh numbered user, creates a peer and launches LauncherActivity before every test, and
 * tearDown disconnects that peer and stops the host. The helpers rows, badge and longPressRow all
 * work on the list and launcher fields that setUp fills.
 */
package com.quavenia.im_demo.ui;

import static com.quavenia.im_demo.DemoHost.awaitOrFail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen's conversation list against the stand-in: messages from a peer, badge, pin, delete, network. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreensTest {

    /**
     * Static, so it keeps counting across the tests in this class and each test gets its own
     * names: the first test uses cy1 and dee1, the second cy2 and dee2.
     */
    private static int users;
    private String me;
    private DemoHost.Peer peer;
    private Activity launcher;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The pre-increment runs before the concatenation, so users already holds this test's
        // number when the peer's name is built two lines below.
        me = "cy" + ++users;
        DemoHost.login(me);
        peer = new DemoHost.Peer("dee" + users);
        launcher = DemoHost.launch(LauncherActivity.class);
        list = (ListView) launcher.findViewById(R.id.lv);
    }

    @After
    public void tearDown() {
        // Only the peer made in setUp is closed here, so a test that creates extra peers, such as
        // eli, disconnects them itself.
        peer.connection.disconnect();
        DemoHost.stop();
    }

    private void rows(int count) throws Exception {
        // The test waits on the adapter count rather than asserting it once, because rows appear
        // only after the messages are received; the label is what a failure reports.
        awaitOrFail(count + " rows", () -> list.getAdapter().getCount() == count);
    }

    private void badge(String count) throws Exception {
        TextView badge = (TextView) launcher.findViewById(R.id.tv_unread_meesage);
        // A null count requires the badge to be GONE, and any other value requires it to be
        // VISIBLE with exactly that text, so badge(null) means that no unread messages are left.
        awaitOrFail("badge " + count, () -> count == null ? badge.getVisibility() == View.GONE
                : badge.getVisibility() == View.VISIBLE && count.equals(badge.getText().toString()));
    }

    private void longPressRow(int item) {
        // The long-click listener is called directly for position 0 with a null view, so this
        // helper can only press the first row; item then picks an entry of the dialog that the
        // press opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(DemoHost.dialog()).clickOnItem(item);
        DemoHost.pump();
    }

    @Test
    public void messagesFromAPeerListTheConversationWithBadgeAndNotification() throws Exception {
        peer.say(me, "hello");
        // Two messages from one peer give one row with a badge of 2, and the row's last message is
        // the later one.
        peer.say(me, "are you there");
        rows(1);
        badge("2");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("are you there", ((TextView) row.findViewById(R.id.txt_last_message)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.iv_singlechat_newmessage)).getText().toString());
        NotificationManager nm = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());

        // Tapping the row starts ChatActivity with the peer's name and chat type 0, the one-to-one
        // type; the group tests expect 1 for a group and 2 for a chat room.
        list.performItemClick(row, 0, 0);
        Intent chat = DemoHost.started(ChatActivity.class);
        assertEquals(peer.name, chat.getStringExtra("extra_chat_with"));
        assertEquals(0, chat.getIntExtra("extra_chat_type", -1));

        // back from the chat, which has read them, the row shows no unread count
        Instrumentation system = new Instrumentation();
        // These steps copy a return from the chat: the launcher is paused, the chat is set up from
        // the started intent and then paused, and only then is the launcher resumed.
        system.callActivityOnPause(launcher);
        ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        open.pause();
        system.callActivityOnResume(launcher);
        badge(null);
        // getChildAt reads the laid-out row rather than a freshly built view, so the row is read
        // only after settle.
        DemoHost.settle();
        // The row's counter is hidden as INVISIBLE, not GONE, so the check uses that exact value.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iv_singlechat_newmessage).getVisibility());
        // setup left the chat activity resumed and then paused, so it is stopped and destroyed
        // here to finish its lifecycle.
        open.stop().destroy();
    }

    @Test
    public void thePlusMenuOpensUserSearchAndGroupCreation() throws Exception {
        int[] items = {R.id.tv_addFriends, R.id.tv_multichat};
        Class<?>[] screens = {SearchUserActivity.class, CreateGroupActivity.class};
        for (int i = 0; i < items.length; i++) {
            launcher.getWindow().getDecorView().findViewById(R.id.iv_right).performClick();
            PopupWindow menu = shadowOf(DemoHost.app()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            menu.getContentView().findViewById(items[i]).performClick();
            DemoHost.started(screens[i]);
            assertFalse(menu.isShowing());
        }
    }

    @Test
    public void theBadgeCountsTheUnreadMessagesOfAllConversations() throws Exception {
        // A second peer makes two rows holding 3 unread messages between them.
        DemoHost.Peer eli = new DemoHost.Peer("eli" + users);
        peer.say(me, "one");
        peer.say(me, "two");
        eli.say(me, "three");
        rows(2);
        badge("3");
        for (int i = 0; i < 2; i++) {
            JXConversation c = (JXConversation) list.getAdapter().getItem(i);
            // left is computed before markAllRead. If row 0 is the peer with 2 unread, left is 3 -
            // 2 = 1 and the badge must show 1; on the second pass it is 1 - 1 = 0, so the badge
            // must be gone. Either row order ends at 0.
            int left = JXImManager.Conversation.getInstance().getAllUnreadCount() - c.getUnreadCount();
            c.markAllRead();
            DemoHelper.getInstance().notifyConversationListChange();
            badge(left == 0 ? null : String.valueOf(left));
        }
        eli.connection.disconnect();
    }

    @Test
    public void aConversationIsPinnedUnpinnedAndDeleted() throws Exception {
        peer.say(me, "pin me");
        rows(1);
        JXConversation conversation = (JXConversation) list.getAdapter().getItem(0);
        // Item 0 of the long-press dialog toggles the pin, so two presses pin and then unpin the
        // row; item 1 deletes, and the positive button confirms it.
        longPressRow(0);
        assertTrue(conversation.isTop());
        longPressRow(0);
        assertFalse(conversation.isTop());
        longPressRow(1);
        DemoHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows(0);
        assertTrue(JXImManager.Conversation.getInstance().getAllConversations().isEmpty());
    }

    @Test
    public void theNetworkBannerFollowsTheNetworkAndReconnects() throws Exception {
        View banner = launcher.findViewById(R.id.rl_network_remind);
        View reconnect = launcher.findViewById(R.id.btn_reconnect);
        // When the device network is off, the banner shows the network_error text without the
        // reconnect button; when the network is back, the banner hides.
        DemoHost.network(false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(launcher.getString(R.string.network_error),
                ((TextView) launcher.findViewById(R.id.tv_network_remind)).getText().toString());
        assertEquals(View.GONE, reconnect.getVisibility());
        DemoHost.network(true);
        assertEquals(View.GONE, banner.getVisibility());

        // Dropping the user's connections on the server side shows the banner together with the
        // reconnect button; tapping that button must restore the login and hide the banner.
        DemoHost.stub().dropConnections(StubService.APP_KEY, me);
        awaitOrFail("server banner", () -> banner.getVisibility() == View.VISIBLE && reconnect.getVisibility() == View.VISIBLE);
        reconnect.performClick();
        awaitOrFail("reconnected", () -> JXImManager.Login.getInstance().isConnected() && banner.getVisibility() == View.GONE);
    }
}
