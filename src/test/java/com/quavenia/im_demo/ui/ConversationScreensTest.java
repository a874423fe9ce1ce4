package com.quavenia.im_demo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** The main screen's conversation list against the stand-in: messages from a peer, badge, pin, delete, network. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreensTest {

    private static int users;
    private String me;
    private DemoHost.Peer peer;
    private Activity launcher;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        users++;
        me = "cy" + users;
        DemoHost.login(me);
        peer = new DemoHost.Peer("dee" + users);
        launcher = DemoHost.launch(LauncherActivity.class);
        list = (ListView) launcher.findViewById(R.id.lv);
    }

    @After
    public void tearDown() {
        peer.connection.disconnect();
        DemoHost.stop();
    }

    private void until(String what, Callable<Boolean> condition) throws Exception {
        assertTrue(what, DemoHost.await(condition, 30000));
    }

    private void rows(final int count) throws Exception {
        until(count + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
    }

    private TextView badge() {
        return (TextView) launcher.findViewById(R.id.tv_unread_meesage);
    }

    private void longPressRow(int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        DemoHost.pump();
    }

    @Test
    public void messagesFromAPeerListTheConversationWithBadgeAndNotification() throws Exception {
        peer.say(me, "hello");
        peer.say(me, "are you there");
        rows(1);
        until("badge 2", new Callable<Boolean>() {
            public Boolean call() {
                return badge().getVisibility() == View.VISIBLE && "2".equals(badge().getText().toString());
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("are you there", ((TextView) row.findViewById(R.id.txt_last_message)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.iv_singlechat_newmessage)).getText().toString());
        NotificationManager nm = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());

        list.performItemClick(row, 0, 0);
        Intent chat = DemoHost.nextActivity(5000);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.name, chat.getStringExtra("extra_chat_with"));
        assertEquals(0, chat.getIntExtra("extra_chat_type", -1));
    }

    @Test
    public void theBadgeCountsTheUnreadMessagesOfAllConversations() throws Exception {
        DemoHost.Peer eli = new DemoHost.Peer("eli" + users);
        peer.say(me, "one");
        peer.say(me, "two");
        eli.say(me, "three");
        rows(2);
        badge("3");
        for (int i = 0; i < 2; i++) {
            JXConversation c = (JXConversation) list.getAdapter().getItem(i);
            int left = JXImManager.Conversation.getInstance().getAllUnreadCount() - c.getUnreadCount();
            c.markAllRead();
            DemoHelper.getInstance().notifyConversationListChange();
            badge(left == 0 ? null : String.valueOf(left));
        }
        eli.connection.disconnect();
    }

    private void badge(final String count) throws Exception {
        until("badge " + count, new Callable<Boolean>() {
            public Boolean call() {
                return count == null ? badge().getVisibility() == View.GONE
                        : badge().getVisibility() == View.VISIBLE && count.equals(badge().getText().toString());
            }
        });
    }

    @Test
    public void aConversationIsPinnedUnpinnedAndDeleted() throws Exception {
        peer.say(me, "pin me");
        rows(1);
        final JXConversation conversation = (JXConversation) list.getAdapter().getItem(0);
        longPressRow(0);
        assertTrue(conversation.isTop());
        longPressRow(0);
        assertFalse(conversation.isTop());
        longPressRow(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows(0);
        assertTrue(JXImManager.Conversation.getInstance().getAllConversations().isEmpty());
    }

    @Test
    public void theNetworkBannerFollowsTheNetworkAndReconnects() throws Exception {
        final View banner = launcher.findViewById(R.id.rl_network_remind);
        final View reconnect = launcher.findViewById(R.id.btn_reconnect);
        final TextView text = (TextView) launcher.findViewById(R.id.tv_network_remind);
        DemoHost.network(false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(launcher.getString(R.string.network_error), text.getText().toString());
        assertEquals(View.GONE, reconnect.getVisibility());
        DemoHost.network(true);
        assertEquals(View.GONE, banner.getVisibility());

        DemoHost.stub().dropConnections(com.quavenia.im.chat.manager.StubService.APP_KEY, me);
        until("server banner", new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE && reconnect.getVisibility() == View.VISIBLE;
            }
        });
        reconnect.performClick();
        until("reconnected", new Callable<Boolean>() {
            public Boolean call() {
                return JXImManager.Login.getInstance().isConnected() && banner.getVisibility() == View.GONE;
            }
        });
    }
}
