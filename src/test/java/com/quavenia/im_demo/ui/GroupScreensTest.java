/*
 * Drives the group screens through Robolectric, with accounts and groups made on the service
 * returned by DemoHost.stub() and through JXImManager.GroupChat. Each test logs in its own
 * numbered users, opens screens with DemoHost.launch and follows navigation with DemoHost.started,
 * which returns the Intent the last screen started so that it can be launched in turn. tearDown
 * logs out through StubService. The helpers info, edit and toast hold the shared waits: an info
 * screen is ready when its action bar title ends with the member count in parentheses, and each
 * server action is confirmed by its toast text.
 */
package com.quavenia.im_demo.ui;

import static com.quavenia.im_demo.DemoHost.awaitOrFail;
import static com.quavenia.im_demo.DemoHost.launch;
import static com.quavenia.im_demo.DemoHost.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.JXRestChatroom.SearchChatroomResult;
import com.quavenia.im.chat.common.entity.JXRestGroupChat.SearchGroupChatResult;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The group screens against the stand-in: list, create with an invitation, the info screen's actions, search and join. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    /**
     * Static, so the numbered user names stay distinct across every test in this class.
     */
    private static int users;

    @After
    public void tearDown() {
        StubService.logout();
    }

    @Test
    public void createGroupThenManageItFromItsInfoScreen() throws Exception {
        String me = "owner" + (++users);
        final String peer = "member" + users;
        // The member only has to exist on the service to be invited; he never logs in during this
        // test.
        DemoHost.stub().addUser(StubService.APP_KEY, peer, "pw");
        DemoHost.login(me);
        Contact contact = new Contact(peer);
        contact.setNickname(peer);
        contact.setSortLetters("M");
        Map<String, Contact> contacts = new HashMap<String, Contact>();
        contacts.put(peer, contact);
        DemoHelper.getInstance().setContactList(contacts);

        // the list's first header creates a group: public, inviting the contact
        final GroupListActivity list = launch(GroupListActivity.class);
        final ListView groups = (ListView) list.findViewById(R.id.lv_muc);
        groups.performItemClick(null, 0, 0);
        // The header tap only started CreateGroupActivity's Intent, so the screen is launched from
        // that Intent here.
        final CreateGroupActivity create = launch(started(CreateGroupActivity.class));
        ((EditText) create.findViewById(R.id.edt_mucname)).setText("team");
        create.findViewById(R.id.cbx_ispublic).performClick();
        ((ListView) create.findViewById(R.id.lv_contacts)).setItemChecked(0, true);
        // The action bar's right text submits the form, and success is known from the toast and
        // from the screen finishing.
        create.actionbarRightTextView.performClick();
        toast(R.string.create_muc_success);
        assertEquals(true, create.isFinishing());

        // pull to refresh lists it from the server; its row opens the group chat
        list.onRefresh();
        // After the refresh the list must hold 3 rows, with the new group at position 2, which is
        // the row tapped next.
        awaitOrFail("group listed", () -> groups.getCount() == 3);
        groups.performItemClick(null, 2, 0);
        Intent chat = started(ChatActivity.class);
        // Chat type 1 marks a group chat, and extra_chat_with carries the group's id, which the
        // info screen must show.
        assertEquals(1, chat.getIntExtra("extra_chat_type", 0));
        String groupId = chat.getStringExtra("extra_chat_with");

        // The group has 2 members: the owner and the invited contact.
        final GroupInfoActivity info = info(groupId, 2);
        assertEquals(groupId, ((TextView) info.findViewById(R.id.tv_groupId)).getText().toString());

        // rename, own nickname, message policy
        edit(info, R.id.rl_muc_subject, "teamtwo", R.string.change_subject_success);
        assertEquals("teamtwo", ((TextView) info.findViewById(R.id.tv_muc_subject_value)).getText().toString());
        edit(info, R.id.rl_muc_nickname, "boss", R.string.change_group_nickname_success);
        assertEquals("boss", ((TextView) info.findViewById(R.id.tv_muc_nickname_value)).getText().toString());
        info.findViewById(R.id.tv_switchmode).performClick();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        ListView modes = (ListView) policy.findViewById(R.id.lv_dialog_video);
        // Choosing position 1 and confirming must show the second entry of the recev_mode array as
        // the policy.
        modes.performItemClick(null, 1, 1);
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.change_policy_success);
        assertEquals(info.getResources().getStringArray(R.array.recev_mode)[1],
                ((TextView) info.findViewById(R.id.tv_police)).getText().toString());

        // the owner puts the member on the group blacklist, then takes him off on the blacklist screen
        AdapterView<?> grid = (AdapterView<?>) info.findViewById(R.id.gv_mucinfo);
        int at = 0;
        // The member's position in the grid is found by user name, since the grid's order is not
        // set by the test; if he were missing, the loop would run past the end and fail.
        while (!peer.equals(((JXMember) grid.getAdapter().getItem(at)).getUserName())) {
            at++;
        }
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, at);
        // Entry 1 of the member's long-press dialog adds him to the blacklist once the next dialog
        // is confirmed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.add_blacklist_success);
        // With the member on the blacklist, only the owner is left, so the title must end in (1).
        awaitOrFail("one member left", () -> info.actionbarTitleView.getText().toString().endsWith("(1)"));
        info.findViewById(R.id.rl_blacklist).performClick();
        BlackListActivity blacklist = launch(started(BlackListActivity.class));
        final ListView banned = (ListView) blacklist.findViewById(R.id.lv_muc_blacklist);
        awaitOrFail("blacklist shown", () -> banned.getCount() == 1);
        // The remove button is taken from a row built by getView and clicked directly, and the
        // list must then empty.
        banned.getAdapter().getView(0, null, banned).findViewById(R.id.btn_remove).performClick();
        toast(R.string.remove_blacklist_success);
        awaitOrFail("blacklist emptied", () -> banned.getCount() == 0);

        // disband: back to the main screen
        info.findViewById(R.id.btn_leave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(LauncherActivity.class);
    }

    @Test
    public void searchPublicGroupsAndChatRoomsThenJoinThem() throws Exception {
        final String owner = "founder" + (++users);
        String me = "seeker" + users;
        DemoHost.login(owner);
        final String subject = "pub" + owner;
        // The two groups differ only in the fourth argument. The second group, made with true, is
        // the one this test later expects to require an application before joining.
        String groupId = JXImManager.GroupChat.getInstance().createPublicGroupChat(subject, "about", null, false, false, 100);
        String approved = JXImManager.GroupChat.getInstance().createPublicGroupChat("ask" + owner, "", null, true, false, 100);
        // The owner logs out so that the searching user is a different account who belongs to
        // neither group.
        StubService.logout();
        DemoHost.login(me);

        // the group search: by name with the Enter key, the group's details, join, its chat
        Context app = RuntimeEnvironment.getApplication();
        SearchGroupChatAndChatRoom search = launch(new Intent(app, SearchGroupChatAndChatRoom.class).putExtra("isOpen", false));
        final ListView found = (ListView) search.findViewById(R.id.lv_disco);
        // The screen loads a first page on its own, and the query is typed only after that page
        // has arrived.
        awaitOrFail("first page", () -> found.getCount() > 0);
        EditText query = (EditText) search.findViewById(R.id.edt_search);
        query.setText(subject);
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The match is looked for in the last row, the same row the next line taps.
        awaitOrFail("found", () -> found.getCount() > 0 && subject.equals(
                ((SearchGroupChatResult) found.getItemAtPosition(found.getCount() - 1)).groupSubject));
        found.performItemClick(null, found.getCount() - 1, 0);
        final SearchGroupInfoActivity details = launch(started(SearchGroupInfoActivity.class));
        // The details load after the screen opens, so the test waits for the owner's name to
        // appear as the admin.
        awaitOrFail("details", () -> owner.equals(((TextView) details.findViewById(R.id.tv_admin_name)).getText().toString()));
        assertEquals("about", ((TextView) details.findViewById(R.id.tv_desc_value)).getText().toString());
        details.findViewById(R.id.bt_join_group).performClick();
        Intent chat = started(ChatActivity.class);
        // A public group without approval opens its chat as soon as the join is done, and the
        // chat's id is the group's id.
        assertEquals(groupId, chat.getStringExtra("extra_chat_with"));

        // the chat-room search lists the service's rooms; a tap joins one and opens its chat
        String room = "lobby" + me;
        DemoHost.stub().addChatroom(StubService.APP_KEY, room, "Lobby", 10);
        SearchGroupChatAndChatRoom rooms = launch(new Intent(app, SearchGroupChatAndChatRoom.class).putExtra("isOpen", true));
        final ListView listed = (ListView) rooms.findViewById(R.id.lv_disco);
        awaitOrFail("rooms", () -> listed.getCount() > 0);
        int at = 0;
        // The room is found by its chatroomId among the service's rooms; chat type 2 in the
        // started intent marks a chat room.
        while (!room.equals(((SearchChatroomResult) listed.getItemAtPosition(at)).chatroomId)) {
            at++;
        }
        listed.performItemClick(null, at, at);
        chat = started(ChatActivity.class);
        assertEquals(room, chat.getStringExtra("extra_chat_with"));
        assertEquals(2, chat.getIntExtra("extra_chat_type", 0));

        // a group that needs approval: the application is sent and the user told so
        final SearchGroupInfoActivity ask = launch(new Intent(app, SearchGroupInfoActivity.class)
                .putExtra("extra_group_id", approved).putExtra("isOpen", false));
        final TextView apply = (TextView) ask.findViewById(R.id.bt_join_group);
        // For the approval group the join button reads apply_to_join_muc, and tapping it must show
        // the groupinfo_send_application dialog.
        awaitOrFail("apply", () -> app.getString(R.string.apply_to_join_muc).equals(apply.getText().toString()));
        apply.performClick();
        DemoHost.dialog(app.getString(R.string.groupinfo_send_application));
    }

    @Test
    public void aNewSearchPagesAgainAndAJoinedGroupOpensItsChat() throws Exception {
        String me = "pager" + (++users);
        DemoHost.login(me);
        String prefix = "pg" + me;
        for (int i = 0; i < 11; i++) {
            JXImManager.GroupChat.getInstance().createPublicGroupChat(prefix + i, "", null, false, false, 100);
        }
        SearchGroupChatAndChatRoom search = launch(new Intent(RuntimeEnvironment.getApplication(),
                SearchGroupChatAndChatRoom.class).putExtra("isOpen", false));
        final ListView found = (ListView) search.findViewById(R.id.lv_disco);
        awaitOrFail("first page", () -> found.getCount() > 0);
        EditText query = (EditText) search.findViewById(R.id.edt_search);
        // A query that matches nothing must give the search_result_is_null toast.
        query.setText("nothing" + me);
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        toast(R.string.search_result_is_null);

        // after that short answer, a search with a full page still pages on when its last row shows
        query.setText(prefix);
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        awaitOrFail("a full page", () -> found.getCount() >= 10);
        // (a page that an earlier search asked for may still come in: the rows are told by their names)
        found.getAdapter().getView(found.getAdapter().getCount() - 1, null, found);
        awaitOrFail("the next page", () -> {
            // Only distinct names with this test's prefix are counted, so duplicate rows or rows
            // left from the earlier search cannot make the count reach 11.
            Set<String> names = new HashSet<String>();
            for (int i = 0; i < found.getCount(); i++) {
                String name = ((SearchGroupChatResult) found.getItemAtPosition(i)).groupSubject;
                if (name.startsWith(prefix)) {
                    names.add(name);
                }
            }
            return names.size() == 11;
        });

        // the user's own group is found locally: its chat opens at once
        found.performItemClick(null, 0, 0);
        // The first row is opened without a join step, and the started chat has the group type, 1.
        assertEquals(1, started(ChatActivity.class).getIntExtra("extra_chat_type", 0));
    }

    @Test
    public void aMemberWhoLeavesStaysOutOfPublicAndPrivateGroups() throws Exception {
        String owner = "host" + (++users);
        String me = "quitter" + users;
        DemoHost.stub().addUser(StubService.APP_KEY, me, "pw");
        DemoHost.login(owner);
        final JXImManager.GroupChat groups = JXImManager.GroupChat.getInstance();
        // A public and a private group both invite the member, so each starts with 2 members.
        String[] ids = {groups.createPublicGroupChat("open", "", new ArrayList<String>(Arrays.asList(me)), false, false, 100),
                groups.createPrivateGroupChat("closed", "", new ArrayList<String>(Arrays.asList(me)), true, true, 100)};
        for (String id : ids) {
            // While the owner is still logged in, each info screen is opened and must show 2
            // members, which shows that the member joined before he logs in himself.
            info(id, 2);
        }
        StubService.logout();

        // the member leaves both on their info screens, which stay open behind the main screen
        DemoHost.login(me);
        // The member's own group list, read with getGroupChatList(true), must hold both groups
        // before he leaves them.
        awaitOrFail("both groups", () -> groups.getGroupChatList(true).size() == 2);
        for (String id : ids) {
            info(id, 2).findViewById(R.id.btn_leave).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            started(LauncherActivity.class);
        }
        // The condition never holds, so this waits for its full 4000 timeout and gives both leave
        // requests time to finish before the lists are checked.
        DemoHost.await(() -> false, 4000);
        assertEquals(0, groups.getGroupChatList(true).size());
        // Both list variants, true and false, must be empty for the member after he leaves.
        assertEquals(0, groups.getGroupChatList(false).size());
        StubService.logout();

        // Back as the owner, each group's info screen must now count only 1 member.
        DemoHost.login(owner);
        for (String id : ids) {
            info(id, 1);
        }
    }

    private static void toast(int text) throws Exception {
        // Resolves the string resource id through the app before waiting for a toast with that
        // text.
        DemoHost.toast(DemoHost.app().getString(text));
    }

    /** Opens the group's info screen and waits for it to show the number of members. */
    private static GroupInfoActivity info(String id, int members) throws Exception {
        final GroupInfoActivity info = launch(new Intent(DemoHost.app(), GroupInfoActivity.class).putExtra("extra_group_id", id));
        // The title must end with the count in parentheses: for 2 it must end in "(2)", and a
        // title ending in "(12)" does not match because the parenthesis comes first.
        awaitOrFail(members + " members", () -> info.actionbarTitleView.getText().toString().endsWith("(" + members + ")"));
        return info;
    }

    /** Opens one of the info screen's edit dialogs, enters the text and waits for the result. */
    private static void edit(GroupInfoActivity info, int row, String text, int result) throws Exception {
        // Each edit row opens its own AlertDialog, and all of them use the edt_muc_dialog_text
        // field; the result is known from the toast id passed in.
        info.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_muc_dialog_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(result);
    }
}
