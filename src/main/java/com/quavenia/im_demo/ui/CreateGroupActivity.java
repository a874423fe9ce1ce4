/*
 * Lets the user name a group chat, set its options and pick contacts, then creates the group and
 * invites the picked contacts. onCreate builds the pickable list from the helper's contact map,
 * leaving out blacklisted names, and sorts it into a multiple-choice list. The confirm action
 * checks the subject, copies the checkbox states into fields, and starts a background task that
 * creates a public or private group. On success, inviteContact reads the checked rows and invites
 * them in a second task. One progress dialog stays up across both tasks and is dismissed on the
 * path that ends the flow.
 */
package com.quavenia.im_demo.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.ContactAdapter;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.ui.views.SlidingListView;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.PinyinComparator;
import com.quavenia.im_demo.utils.StringUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CreateGroupActivity extends BaseActivity {

    /**
     * Written by the creation task in doInBackground and read on the main thread in inviteContact
     * after onPostExecute; it stays null if creation fails.
     */
    private String groupID = null;
    private EditText mucEditText;
    private EditText descEditText;
    /**
     * Public and private groups use different boxes: the listener on isPulicBox shows
     * ifNeedApplyBox only for public groups and isOpenInviteBox only for private ones.
     */
    private CheckBox isOpenChangeSubject, isPulicBox, isOpenInviteBox, ifNeedApplyBox;
    private LoadingDialog progressDialog;

    private List<Contact> contactList = new ArrayList<Contact>();
    private SlidingListView contactListView;
    private ContactAdapter contactAdapter;

    /**
     * User names from the blacklist; contacts with these keys are left out of the pickable list.
     */
    private List<String> blackList = new ArrayList<String>();

    /**
     * Gathers the user names of the checked rows and is passed whole to the invite call.
     */
    private List<String> inviteList = new ArrayList<String>();

    //群最大人数，默认是100
    int defaultMaxCount = 100;

    /**
     * Snapshot of the form taken on the main thread by createGroupChatType, so the background task
     * reads fixed values instead of the views.
     */
    String subject;
    String desc;

    /**
     * approveRequired is only set and read for public groups and canInvite only for private ones;
     * the unused flag keeps whatever value it had before.
     */
    boolean approveRequired;
    boolean canInvite;
    boolean canChangeSubject;
    boolean isPublic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_muc);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        actionbarTitleView.setText(R.string.add_muc);
        actionbarRightView.setVisibility(View.GONE);
        actionbarRightTextView.setVisibility(View.VISIBLE);
        actionbarRightTextView.setText(R.string.sure);

        contactListView = (SlidingListView) findViewById(R.id.lv_contacts);

        isPulicBox = (CheckBox) findViewById(R.id.cbx_ispublic);
        isOpenChangeSubject = (CheckBox) findViewById(R.id.cbx_isopen_changeSubject);
        isOpenInviteBox = (CheckBox) findViewById(R.id.cbx_isopen_invite);
        ifNeedApplyBox = (CheckBox) findViewById(R.id.cbx_ifapply);
        descEditText = (EditText) findViewById(R.id.edt_desc);
        mucEditText = (EditText) findViewById(R.id.edt_mucname);

        isPulicBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching to public clears the invite option and turns approval on by default;
                // switching to private clears approval, so a hidden box never carries a checked
                // state into createGroupChatType.
                if(isChecked){
                    isOpenInviteBox.setVisibility(View.GONE);
                    isOpenInviteBox.setChecked(false);
                    ifNeedApplyBox.setVisibility(View.VISIBLE);
                    ifNeedApplyBox.setChecked(true);
                }else {
                    isOpenInviteBox.setVisibility(View.VISIBLE);
                    ifNeedApplyBox.setVisibility(View.GONE);
                    ifNeedApplyBox.setChecked(false);
                }
            }
        });

        // If getBlacklist throws, nothing has been added yet, so the list is shown empty and the
        // exception is only printed.
        try {
            blackList = JXImManager.Contact.getInstance().getBlacklist(true);
            Map<String, Contact> contactMap = DemoHelper.getInstance().getContactList();
            if (contactMap != null) {
                Logger.e("contact map = " + contactMap.toString());
                for (Map.Entry<String, Contact> entry : contactMap.entrySet()) {
                    // Only the map key is matched against the blacklist names; the Contact value
                    // itself is not inspected.
                    if (!blackList.contains(entry.getKey())) {
                        contactList.add(entry.getValue());
                    }
                }

            }
        } catch (JXException e) {
            e.printStackTrace();
        }

        // Sorting happens before the adapter is built, so list positions match contactList
        // indexes, which inviteContact relies on when it maps checked positions back through
        // getItem.
        Collections.sort(contactList, new PinyinComparator());

        // With focusable children turned off, row clicks reach the ListView, which in
        // multiple-choice mode records every checked position.
        contactListView.setItemsCanFocus(false);
        contactListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactAdapter = new ContactAdapter(this, contactList, true);
        contactListView.setAdapter(contactAdapter);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                createGroupChatType();
                break;
            default:
                break;
        }
    }

    private void createGroupChatType() {
        subject = mucEditText.getText().toString().trim();
        desc = descEditText.getText().toString().trim();
        // The subject is trimmed first, so whitespace-only input counts as blank; a 21-character
        // subject is rejected here before any network call.
        if (StringUtils.isBlank(subject)) {
            ToastUtils.showShort(this, getString(R.string.muc_subject_notempty));
        } else if(subject.length()>20) {
			ToastUtils.showShort(this, getString(R.string.muc_subject_too_long));
		} else {
            if (isPulicBox.isChecked()) {
                isPublic = true;
                if (ifNeedApplyBox.isChecked()) {
                    approveRequired = true;
                } else {
                    approveRequired = false;
                }
            } else {
                isPublic = false;
                if (isOpenInviteBox.isChecked()) {
                    canInvite = true;
                } else {
                    canInvite = false;
                }
            }

            if (isOpenChangeSubject.isChecked()) {
                canChangeSubject = true;
            } else {
                canChangeSubject = false;
            }

            createGroupChat();
		}
	}
	
	private void createGroupChat() {
        // errorCode is filled only from a caught JXException; it stays 0 when the call returns a
        // null id without throwing.
        new AsyncTask<Void, Void, Boolean>() {

            int errorCode = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Both calls get the same subject, description, null argument, subject flag
                    // and defaultMaxCount; only the third flag differs, approval for public groups
                    // and invite for private ones.
                    if (isPublic) {
                        groupID = JXImManager.GroupChat.getInstance().createPublicGroupChat(subject,
                                desc, null, approveRequired, canChangeSubject, defaultMaxCount);
                    } else {
                        groupID = JXImManager.GroupChat.getInstance().createPrivateGroupChat(subject, desc, null, canInvite, canChangeSubject, defaultMaxCount);
                    }
                } catch (JXException e) {
                    Logger.e("create group execption", e);
                    errorCode = e.getErrorCode();
                    return false;
                }

                if (groupID != null) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On success the dialog stays open and inviteContact takes over, which dismisses
                // it when that flow ends.
                if(result){
                    DemoHelper.getInstance().notifyGroupChanged(true);
                    inviteContact();
                } else {
                    showOrDismissProgress(false);
                    // Three error codes get their own messages; any other code, including 0 after
                    // a null id, falls back to the generic failure text.
                    if(errorCode == 1015) {
                        ToastUtils.showShort(CreateGroupActivity.this, getString(R.string.group_subject_contain_illegal_charactor));
                    } else if(errorCode == 1016){
                        ToastUtils.showShort(CreateGroupActivity.this, getString(R.string.group_member_count_over_max));
                    } else if(errorCode == 1017) {
						ToastUtils.showShort(CreateGroupActivity.this, getString(R.string.muc_subject_too_long));
					} else {
                        ToastUtils.showShort(CreateGroupActivity.this, getString(R.string.create_muc_failed));
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                showOrDismissProgress(true);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity if it closes while a
        // task is still running.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Reuses one non-cancelable dialog: showing it again while it is visible does nothing, and
     * hiding it before it exists is a no-op.
     */
    private void showOrDismissProgress(boolean show){
        if (show){
            if(progressDialog == null){
                progressDialog = new LoadingDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    protected void inviteContact() {
        // onPostExecute only gets here with a non-null id, so this branch skips an empty or
        // whitespace id; no invite is attempted and the activity stays open.
        if(!StringUtils.isBlank(groupID)){
            SparseBooleanArray choiceArray = contactListView.getCheckedItemPositions();
            if (choiceArray != null && choiceArray.size() > 0) {
                for (int i = 0; i < choiceArray.size(); i++) {
                    // getCheckedItemPositions can hold false entries for rows that were checked
                    // and then unchecked; for example, checking rows 0 and 3 and then unchecking 0
                    // gives {0:false, 3:true}, and only row 3 is invited.
                    if (choiceArray.valueAt(i)) {
                        int position = choiceArray.keyAt(i);
                        Contact contact = new Contact();
                        contact = (Contact) contactAdapter.getItem(position);
                        inviteList.add(contact.getUsername());
                        Logger.e("invitelist = "+inviteList);
                    }
                }

                // The invite runs off the main thread; the group already exists either way, so
                // both outcomes dismiss the dialog and close the screen.
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            JXImManager.GroupChat.getInstance().invite(groupID, inviteList);
                            return true;
                        } catch (JXException e) {
                            Logger.e("invite execption,groupid = " + groupID);
                            e.printStackTrace();
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        showOrDismissProgress(false);
                        if(result){
                            DemoHelper.getInstance().notifyGroupChanged(true);
                            ToastUtils.showShort(CreateGroupActivity.this, getString(R.string.create_muc_success));
                            finish();
                        } else {
                            ToastUtils.showShort(CreateGroupActivity.this,  getString(R.string.invite_failed));
                            finish();
                        }
                    }

                }.execute();
            } else {
                // With no rows checked, the group is kept with no invites and the flow ends here.
                showOrDismissProgress(false);
                ToastUtils.showShort(this,  getString(R.string.create_muc_success));
                finish();
            }
        }else {
            ToastUtils.showShort(this,  getString(R.string.invite_failed));
        }
    }
}
