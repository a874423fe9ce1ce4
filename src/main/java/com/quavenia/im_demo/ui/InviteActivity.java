/*
 * Lets the user pick entries from one multi-choice list and acts on the picks in one of four modes
 * chosen by intent extras: sending a contact card, inviting contacts into a group, starting a
 * group call, or adding members to a running call. onCreate reads the extras, loads contacts or
 * group members through JXImManager and DemoHelper, filters and sorts them, and binds an adapter
 * to inviteListView. In card mode a row tap leads to sendVcard, which returns a file path as the
 * activity result. In the other modes the action bar's text button leads through onClick to
 * invite, makeGroupCall or addMemberJoinCall, and each of these reads the list's checked
 * positions. Background work is bracketed by showOrDismissProgress.
 */
package com.quavenia.im_demo.ui;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.manager.JXConferenceManager;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.ContactAdapter;
import com.quavenia.im_demo.adapters.CreateMucAdapter;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.models.GroupCallMember;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.PinyinComparator;
import com.quavenia.im_demo.utils.StringUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class InviteActivity extends BaseActivity {
    private ListView inviteListView;
    private ContactAdapter contactAdapter;
    private CreateMucAdapter groupCallAdapter;
    private JXGroupChat jxGroupChat;
    private String groupID;
    /**
     * Rows shown in card and invite modes, already filtered and sorted before the ContactAdapter
     * is built on them.
     */
    private List<Contact> contactList = new ArrayList<>();
    private List<String> contactBlackList = new ArrayList<>();
    private List<JXMember> groupBlackList = new ArrayList<>();
    private List<JXMember> mMembers = new ArrayList<>();
    /**
     * User names gathered from checked rows; these are handed to the SDK invite calls or passed on
     * as the group call list.
     */
    private ArrayList<String> inviteList = new ArrayList<>();
    private LoadingDialog progressDialog;
    private boolean isSendVcard = false;
    private boolean isMakeCall = false;
    private boolean isAddMember = false;
    /**
     * Raw group members, filled either synchronously in onCreate or by the background fetch in
     * getMemberListFromServer.
     */
    private List<JXMember> groupMemberList = new ArrayList<>();
    /**
     * Backing list of groupCallAdapter. It is bound while still empty and later filled in place
     * and refreshed with notifyDataSetChanged, so it must remain the same list object.
     */
    private List<GroupCallMember> callMemberList = new ArrayList<>();
    private List<GroupCallMember> callInviteList = new ArrayList<>();
    /**
     * Members already in the call, read from extras in add-member mode. removeAll drops them from
     * callMemberList, which relies on GroupCallMember's equals.
     */
    private List<GroupCallMember> onlineMembers = new ArrayList<>();
    /**
     * Entry for the current user, kept out of the pickable list and appended to the call lists in
     * makeGroupCall. It stays an empty member if the loops never match the user name.
     */
    private GroupCallMember myOwn = new GroupCallMember();

    boolean isPublic;

    /**
     * Creates a non-cancelable LoadingDialog on the first show and reuses it afterwards; hiding
     * only dismisses it, so the same instance serves the next show.
     */
    private void showOrDismissProgress(boolean isShow) {
        if (isShow) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The right text button is invisible in card mode and is ignored here, because a card is
     * picked by tapping a row instead. In every other mode the call flags decide which action
     * runs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                if (!isSendVcard) {
                    if (isMakeCall) {
                        if (isAddMember) {
                            addMemberJoinCall();
                        } else {
                            makeGroupCall();
                        }
                    } else {
                        invite();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        actionbarTitleView.setText(R.string.invite_friends);
        actionbarRightView.setVisibility(View.GONE);
        actionbarRightTextView.setVisibility(View.VISIBLE);
        actionbarRightTextView.setText(R.string.sure);

        inviteListView = (ListView) findViewById(R.id.lv_invite);
        // The card flag is checked before anything else, so when it is set the call and group
        // extras are never read.
        isSendVcard = getIntent().getBooleanExtra("SEND_VCARD", false);
        if (isSendVcard) {
            actionbarRightTextView.setVisibility(View.INVISIBLE);
            actionbarTitleView.setText(getString(R.string.choice_contact));
            try {
                String chatWith = null;
                // chatWith stays null unless this is a single chat, which is the default when the
                // extra is absent. In a single chat the current partner is left out of the list.
                if (getIntent().getBooleanExtra("IS_SINGLECHAT", true))
                    chatWith = getIntent().getStringExtra("CHAT_WITH");
                contactBlackList = JXImManager.Contact.getInstance().getBlacklist(true);
                Map<String, Contact> contactMap = DemoHelper.getInstance().getContactList();
                if (contactMap != null) {
                    Logger.e("contact map = " + contactMap.toString());
                    for (Map.Entry<String, Contact> entry : contactMap.entrySet()) {
                        // A contact is kept only if it is not blacklisted and is not the current
                        // partner. When chatWith is null, equals is false for every key, so all
                        // non-blacklisted contacts are shown.
                        if (!(contactBlackList.contains(entry.getKey())) && !entry.getKey().equals(chatWith)) {
                            contactList.add(entry.getValue());
                        }
                    }
                }
            } catch (JXException e) {
                e.printStackTrace();
            }
            Collections.sort(contactList, new PinyinComparator());
            contactAdapter = new ContactAdapter(this, contactList, false);
            inviteListView.setAdapter(contactAdapter);
            // Only card mode registers a row listener; the other modes rely on the list's own
            // check toggling.
            inviteListView.setOnItemClickListener(itemClickListener);
        } else {
            isMakeCall = getIntent().getBooleanExtra("extra_is_make_group_call", false);
            groupID = getIntent().getStringExtra("extra_group_id");
            isAddMember = getIntent().getBooleanExtra("isAddMember", false);
            try {
                jxGroupChat = JXImManager.GroupChat.getInstance().getGroupChatDetails(groupID, false, true);
                // A null result ends the activity with a toast before any adapter is bound.
                if (jxGroupChat == null) {
                    ToastUtils.showShort(this, getString(R.string.is_not_member));
                    finish();
                    return;
                }
            } catch (JXException e) {
                e.printStackTrace();
                finish();
                return;
            }
            isPublic = jxGroupChat.isPublic();
            if (isMakeCall) {
                actionbarTitleView.setText(R.string.choice_member);
                // The adapter is attached before its data is filled so that the asynchronous
                // server fetch can refresh the same adapter later.
                groupCallAdapter = new CreateMucAdapter(this, callMemberList);
                inviteListView.setAdapter(groupCallAdapter);
                try {
                    groupMemberList.addAll(JXImManager.GroupChat.getInstance().getGroupChatMembers(groupID, true));
                } catch (JXException e) {
                    e.printStackTrace();
                }
                // An empty first lookup starts a background fetch that fills callMemberList
                // afterwards in its onPostExecute. In that case the loops below run over an empty
                // list.
                if (groupMemberList.size() == 0) {
                    getMemberListFromServer();
                }
                if (isAddMember) {
                    onlineMembers = getIntent().getParcelableArrayListExtra("onlineMembers");
                    for (JXMember jxMember : groupMemberList) {
                        GroupCallMember groupCallMember = new GroupCallMember();
                        groupCallMember.setUserName(jxMember.getUserName());
                        groupCallMember.setNickname(jxMember.getNickName());
                        // In add-member mode the sort letter always comes from the user name, and
                        // the current user's row is not split off into myOwn.
                        groupCallMember.setSortLetters(DemoHelper.getSortLetter(jxMember.getUserName()));
                        groupCallMember.setStatus(GroupCallMember.MEMBER_STATUS_WAITING);
                        callMemberList.add(groupCallMember);
                    }
                    // Leaves only members who are not already in the call.
                    callMemberList.removeAll(onlineMembers);
                } else {
                    for (JXMember jxMember : groupMemberList) {
                        GroupCallMember groupCallMember = new GroupCallMember();
                        groupCallMember.setUserName(jxMember.getUserName());
                        groupCallMember.setNickname(jxMember.getNickName());
                        if (TextUtils.isEmpty(groupCallMember.getNickname())) {
                            groupCallMember.setSortLetters(DemoHelper.getSortLetter(jxMember.getUserName()));
                        } else {
                            groupCallMember.setSortLetters(DemoHelper.getSortLetter(jxMember.getNickName()));
                        }
                        groupCallMember.setStatus(GroupCallMember.MEMBER_STATUS_WAITING);
                        callMemberList.add(groupCallMember);
                        // The user's own row is added and then removed at once; keeping it in
                        // myOwn lets makeGroupCall add the caller to the call without offering the
                        // caller as a choice.
                        if (jxMember.getUserName().equals(DemoHelper.getInstance().getUserName())) {
                            myOwn = groupCallMember;
                            callMemberList.remove(groupCallMember);
                        }
                    }
                }
                Collections.sort(callMemberList, new callMemberPinyinComparator());
                groupCallAdapter.notifyDataSetChanged();
            } else {
                try {
                    contactBlackList = JXImManager.Contact.getInstance().getBlacklist(true);
                    mMembers = JXImManager.GroupChat.getInstance().getGroupChatMembers(groupID, true);
                    groupBlackList = JXImManager.GroupChat.getInstance().getBlacklist(groupID, true);
                    Map<String, Contact> contactMap = DemoHelper.getInstance().getContactList();
                    if (contactMap != null) {
                        Logger.e("contact map = " + contactMap.toString());
                        for (Map.Entry<String, Contact> entry : contactMap.entrySet()) {
                            // A probe member carrying only the group ID and user name, built
                            // solely for the contains checks against the member list and the group
                            // blacklist.
                            JXMember jxMember = new JXMember(0, groupID, entry.getKey(), null, 0, 0L);
                            // A contact is offered only if it is not on the personal blacklist,
                            // not already a member, and not on the group blacklist.
                            if (!(contactBlackList.contains(entry.getKey())) && !mMembers.contains(jxMember) && !groupBlackList.contains(jxMember)) {
                                contactList.add(entry.getValue());
                            }
                        }
                    }
                } catch (JXException e) {
                    e.printStackTrace();
                }
                Collections.sort(contactList, new PinyinComparator());
                contactAdapter = new ContactAdapter(this, contactList, true);
                inviteListView.setAdapter(contactAdapter);
            }
        }
        // Non-focusable rows let a tap reach the list, and multiple choice makes each tap toggle
        // that row's checked state. The methods below read these checked positions.
        inviteListView.setItemsCanFocus(false);
        inviteListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that a background task may still be showing, so it does not outlive
        // the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Used in card mode only. Choosing "no" closes the activity with no result set.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Contact contact = (Contact) contactAdapter.getItem(position);

            AlertDialog.Builder builder = new AlertDialog.Builder(InviteActivity.this);
            // String.replace swaps every "%" in the message for the nickname, not just the first.
            builder.setMessage(getString(R.string.send_vcard).replace("%", contact.getNickname()));
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //创建名片
                            sendVcard(contact);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    };

    /**
     * Writes a vCard 3.0 file into the app's external files directory under VCard/<current user
     * name>. The file name is the contact's user name followed by the current time in
     * milliseconds, so user "bob" at millis 123 gives "bob123.vcf". The user name goes into the
     * card's name and the nickname into its company field. On success the path and user name are
     * returned with RESULT_OK; on a vCard or IO failure only a stack trace is printed and the
     * activity stays open.
     */
    public void sendVcard(Contact contact) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {    // check sdcard is exists
            try {
                // A missing directory is created before the file is opened.
                File appDir = getExternalFilesDir("VCard" + "/" + DemoHelper.getInstance().getUserName());
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                File filepath = new File(appDir, contact.getUsername() + System.currentTimeMillis() + ".vcf");
                try {
                    OutputStreamWriter _writer;
                    _writer = new OutputStreamWriter(new FileOutputStream(filepath), "UTF-8");
                    VCardComposer _composer = new VCardComposer();
                    ContactStruct c = new ContactStruct();
                    c.name = contact.getUsername();
                    c.company = contact.getNickname();
                    String _vCard = _composer.createVCard(c, VCardComposer.VERSION_VCARD30_INT);
                    _writer.write(_vCard);
                    _writer.close();
                    Intent intent = new Intent();
                    // The result is set and the activity closed only when the written file is
                    // present.
                    if (filepath != null && filepath.exists()) {
                        intent.putExtra("VCARD_PATH", filepath.getAbsolutePath());
                        intent.putExtra("VCARD_CONTACT", contact.getUsername());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (VCardException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "没有找到储存目录", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "没有储存卡", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 邀请成员
     */
    public void invite() {
        // Needs a non-blank group ID, since the SDK invite is keyed by it.
        if (!StringUtils.isBlank(groupID)) {
            SparseBooleanArray checked = inviteListView.getCheckedItemPositions();
            if (checked != null && checked.size() > 0) {
                for (int i = 0; i < checked.size(); i++) {
                    // The checked array can keep false entries for rows that were checked and then
                    // unchecked. For example, rows 0 and 2 checked with row 1 toggled off gives
                    // {0:true, 1:false, 2:true}, which yields two names.
                    if (checked.valueAt(i)) {
                        int position = checked.keyAt(i);
                        Contact item = new Contact();
                        item = (Contact) contactAdapter.getItem(position);
                        inviteList.add(item.getUsername());
                        Logger.e("invitelist = " + inviteList);
                    }
                }
                // Can still be empty when every entry in the checked array is false.
                if (inviteList != null && inviteList.size() > 0) {
                    new AsyncTask<Void, Void, Boolean>() {
                        // Written by the background call and read in onPostExecute. Code 1400
                        // selects its own message string; any other failure code shows the generic
                        // one.
                        int errorCode = 0;

                        @Override
                        protected Boolean doInBackground(Void... params) {

                            try {
                                // The SDK invite runs off the UI thread, with the progress dialog
                                // covering it.
                                JXImManager.GroupChat.getInstance().invite(groupID, inviteList);
                            } catch (JXException e) {
                                Logger.e("invite execption,groupid = " + groupID);
                                errorCode = e.getErrorCode();
                                return false;
                            }
                            return true;
                        }

                        @Override
                        protected void onPreExecute() {
                            showOrDismissProgress(true);
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            showOrDismissProgress(false);

                            // The activity closes after both success and failure, each with its
                            // own toast.
                            if (result) {
                                ToastUtils.showShort(InviteActivity.this, getString(R.string.invite_success));
                                finish();
                            } else {
                                if (errorCode == 1400) {
                                    ToastUtils.showShort(InviteActivity.this, getString(R.string.can_not_invite_outcast));
                                } else {
                                    ToastUtils.showShort(InviteActivity.this, getString(R.string.invite_failed));
                                }
                                finish();
                            }
                        }
                    }.execute();
                } else {
                    ToastUtils.showShort(InviteActivity.this, getString(R.string.invite_empty));
                }
            } else {
                ToastUtils.showShort(InviteActivity.this, getString(R.string.invite_empty));
            }
        } else {
            ToastUtils.showShort(InviteActivity.this, getString(R.string.invite_failed));
        }
    }

    /**
     * 发起群组电话会议
     */
    public void makeGroupCall() {
        // Direction and type come through from the launching intent, defaulting to an outgoing
        // voice call.
        int inviteDir = getIntent().getIntExtra("extra_call_direction", Constants.CALL_OUT);
        int inviteType = getIntent().getIntExtra("extra_call_type", Constants.CALL_TYPE_VOICE);
        SparseBooleanArray checked = inviteListView.getCheckedItemPositions();
        if (checked != null && checked.size() > 0) {
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    int position = checked.keyAt(i);
                    GroupCallMember item = new GroupCallMember();
                    item = (GroupCallMember) groupCallAdapter.getItem(position);
                    callInviteList.add(item);
                    inviteList.add(item.getUserName());
                }
            }
            // The caller is appended only after at least one member has been picked, so the call
            // list never holds the caller alone.
            if (callInviteList != null && callInviteList.size() > 0) {
                callInviteList.add(myOwn);
                inviteList.add(myOwn.getUserName());
                // Voice calls also receive the full member objects; the cast works because
                // callInviteList is declared as an ArrayList.
                if (inviteType == Constants.CALL_TYPE_VOICE) {
                    startActivity(new Intent(this, GroupAudioCallActivity.class).putExtra("extra_group_id", groupID).
                            putStringArrayListExtra("extra_group_call_list", inviteList).
                            putParcelableArrayListExtra("callInviteList", (ArrayList<? extends Parcelable>) callInviteList).
                            putExtra("extra_call_direction", inviteDir).
                            putExtra("extra_call_type", inviteType));
                } else {
                    startActivity(new Intent(this, GroupCallActivity.class).putExtra("extra_group_id", groupID).
                            putStringArrayListExtra("extra_group_call_list", inviteList).
                            putExtra("extra_call_direction", inviteDir).
                            putExtra("extra_call_type", inviteType));
                }
                finish();
            } else {
                ToastUtils.showShort(InviteActivity.this, getString(R.string.group_call_invite_empty));
            }
        } else {
            ToastUtils.showShort(InviteActivity.this, getString(R.string.group_call_invite_empty));
        }
    }

    /**
     * 邀请选中的成员加入当前群组电话会议
     */
    public void addMemberJoinCall() {
        // Collects the user names of checked members and sends them through JXConferenceManager on
        // the UI thread, then closes without waiting for any reply.
        SparseBooleanArray checked = inviteListView.getCheckedItemPositions();
        if (checked != null && checked.size() > 0) {
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    int position = checked.keyAt(i);
                    GroupCallMember item = new GroupCallMember();
                    item = (GroupCallMember) groupCallAdapter.getItem(position);
                    inviteList.add(item.getUserName());
                }
            }
            if (inviteList != null && inviteList.size() > 0) {
                JXConferenceManager.getInstance().invite(inviteList);
                finish();
            } else {
                ToastUtils.showShort(InviteActivity.this, getString(R.string.group_call_invite_empty));
            }
        } else {
            ToastUtils.showShort(InviteActivity.this, getString(R.string.group_call_invite_empty));
        }
    }

    /**
     * 根据群id从服务器获取群成员
     */
    public void getMemberListFromServer() {
        // Runs a second member lookup, with the flag set to false, in the background, then builds
        // the call rows in onPostExecute on the UI thread. The rows match those from onCreate's
        // non-add-member branch: nickname-based sort letters, with the user's own row moved into
        // myOwn.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    groupMemberList.addAll(JXImManager.GroupChat.getInstance().getGroupChatMembers(groupID, false));
                    // A probe member carrying only the current user name, used to remove the user
                    // from the fetched list through JXMember's equals.
                    JXMember jxMember = new JXMember();
                    jxMember.setUserName(DemoHelper.getInstance().getUserName());
                    groupMemberList.remove(jxMember);
                } catch (JXException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPreExecute() {
                showOrDismissProgress(true);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showOrDismissProgress(false);

                if (result) {
                    for (JXMember jxMember : groupMemberList) {
                        GroupCallMember groupCallMember = new GroupCallMember();
                        groupCallMember.setUserName(jxMember.getUserName());
                        groupCallMember.setNickname(jxMember.getNickName());
                        if (TextUtils.isEmpty(groupCallMember.getNickname())) {
                            groupCallMember.setSortLetters(DemoHelper.getSortLetter(jxMember.getUserName()));
                        } else {
                            groupCallMember.setSortLetters(DemoHelper.getSortLetter(jxMember.getNickName()));
                        }
                        groupCallMember.setStatus(GroupCallMember.MEMBER_STATUS_WAITING);
                        callMemberList.add(groupCallMember);
                        if (jxMember.getUserName().equals(DemoHelper.getInstance().getUserName())) {
                            myOwn = groupCallMember;
                            callMemberList.remove(groupCallMember);
                        }
                    }
                    // onCreate's removeAll ran while the list was still empty, so the members
                    // already in the call must be removed again here.
                    if (isAddMember) {
                        callMemberList.removeAll(onlineMembers);
                    }
                    Collections.sort(callMemberList, new callMemberPinyinComparator());
                    groupCallAdapter.notifyDataSetChanged();
                    Logger.e("contact list = " + groupMemberList);
                }
            }
        }.execute();
    }

    /**
     * Orders rows by sort letter: "@" comes before everything, "#" comes after everything, and any
     * other letters follow String order. For example, "@", "B" and "#" sort as "@", "B", "#".
     */
    public class callMemberPinyinComparator implements Comparator<GroupCallMember> {

        @Override
        public int compare(GroupCallMember o1, GroupCallMember o2) {
            //这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
            if (o1.getSortLetters().equals(o2.getSortLetters())) {
                return 0;
            } else if (o1.getSortLetters().equals("@")
                    || o2.getSortLetters().equals("#")) {
                // The "@" test comes first, so comparing "@" with "#" returns -1, and the reverse
                // pair falls to the next branch and returns 1.
                return -1;
            } else if (o1.getSortLetters().equals("#")
                    || o2.getSortLetters().equals("@")) {
                return 1;
            } else {
                // Letters that are neither "@" nor "#" use plain lexicographic order, so "A" comes
                // before "B".
                return o1.getSortLetters().compareTo(o2.getSortLetters());
            }
        }

    }

}
