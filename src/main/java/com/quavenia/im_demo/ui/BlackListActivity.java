/*
 * Shows one blacklist in a list view: a group's when the intent carries a "groupID" extra,
 * otherwise the user's contact blacklist. onCreate picks the mode, binds the matching adapter to
 * its field list, starts the fetch and hooks a remove callback. Each fetch is an AsyncTask. It
 * shows the shared loading dialog first and gathers results off the UI thread. It then dismisses
 * the dialog and either appends to the field list or shows a failure toast. A removal goes through
 * the adapter and then calls DemoHelper.notifyContactChanged.
 */
package com.quavenia.im_demo.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.ContactBlackListAdapter;
import com.quavenia.im_demo.adapters.GroupBlackListAdapter;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BlackListActivity extends BaseActivity {

    private ListView backListView;
    private LoadingDialog progressDialog;
    private GroupBlackListAdapter groupBlackListAdapter;
    private ContactBlackListAdapter contactBlackListAdapter;
    private String groupID;
    /**
     * Each screen uses only one of these two lists, chosen by whether groupID is null. The other
     * list's adapter stays null.
     */
    private List<JXMember> groupBlackList = new ArrayList<JXMember>();
    private List<Contact> contactBlackList = new ArrayList<Contact>();

    private void getGroupBlackList() {
        new AsyncTask<Void, Void, Boolean>() {
            List<JXMember> fetched = new ArrayList<JXMember>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {

                    // This collects on the worker thread into a separate list. The adapter's list
                    // is filled and the adapter told only in onPostExecute, on the UI thread.
                    fetched.addAll(JXImManager.GroupChat.getInstance().getBlacklist(groupID, false));
                    Logger.e("group black list =" + fetched.toString());
                } catch (JXException e) {
                    e.printStackTrace();
                    // On failure nothing from this run reaches groupBlackList. onPostExecute only
                    // dismisses the dialog and shows a toast.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                showOrDismissProgress(false);
                if (isSuccess) {
                    groupBlackList.addAll(fetched);
                    groupBlackListAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showShort(BlackListActivity.this, getResources().getString(R.string.get_Black_list_fail));
                }
            }

            @Override
            protected void onPreExecute() {
                showOrDismissProgress(true);
            }
        }.execute();
    }

    /**
     * The dialog is created on the first show and reused after that. It cannot be cancelled, so it
     * stays up until onPostExecute dismisses it. A hide request before any show does nothing,
     * because the dialog is still null.
     */
    private void showOrDismissProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    public void getContactBlackList() {
        new AsyncTask<Void, Void, Boolean>() {
            List<String> blackList = new ArrayList<String>();
            List<Contact> fetched = new ArrayList<Contact>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    blackList = JXImManager.Contact.getInstance().getBlacklist(false);
                    Logger.e("contact black list =" + blackList);
                    Map<String, Contact> contactList = DemoHelper.getInstance().getContactList();
                    // Each blacklisted username becomes one Contact. If DemoHelper knows the name,
                    // the stored contact is used; otherwise a placeholder is made whose nickname
                    // is the username. For example, names ["a", "b"] with only "a" in the contact
                    // map give [contact a, Contact(username b, nickname b)]. A null map makes
                    // every entry a placeholder.
                    for (String usename : blackList) {
                        Contact contact = new Contact();
                        contact = contactList != null ? contactList.get(usename) : null;
                        if (contact != null) {
                            fetched.add(contact);
                        } else {
                            contact = new Contact();
                            contact.setUsername(usename);
                            contact.setNickname(usename);
                            fetched.add(contact);
                        }
                    }
                } catch (JXException e) {
                    e.printStackTrace();
                    // A JXException part way through throws away the names gathered so far, since
                    // fetched is copied into contactBlackList only on success.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                showOrDismissProgress(false);
                if (isSuccess) {
                    contactBlackList.addAll(fetched);
                    contactBlackListAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showShort(BlackListActivity.this, getResources().getString(R.string.get_Black_list_fail));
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
        // Dismisses the dialog before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        showOrDismissProgress(false);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the action bar's left icon is handled here, and it closes the screen.
            case R.id.iv_left:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muc_black_list);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        actionbarTitleView.setText(R.string.blacklist);
        // A missing extra gives null, which selects the contact blacklist branch below.
        groupID = getIntent().getStringExtra("groupID");
        backListView = (ListView) findViewById(R.id.lv_muc_blacklist);
        backListView.setItemsCanFocus(false);
        // Each adapter wraps the field list before its fetch starts. onPostExecute fills that
        // same list instance and notifies the adapter.
        if (groupID != null) {
            groupBlackListAdapter = new GroupBlackListAdapter(this, groupBlackList, groupID);
            backListView.setAdapter(groupBlackListAdapter);
            getGroupBlackList();
            groupBlackListAdapter.setOnRemoveBlackItem(new GroupBlackListAdapter.OnRemoveBlackItem() {
                @Override
                public void OnRemoveBlackItemCallback(View v,
                                                      final int loacation) {
                    // The removal is posted to the list view's queue, so it runs on the UI thread
                    // after the adapter's callback has returned. The same position is passed to
                    // removeList, and DemoHelper.notifyContactChanged(true) runs once the entry is
                    // gone.
                    backListView.post(new Runnable() {
                        @Override
                        public void run() {
                            groupBlackListAdapter.removeList(loacation);
                            DemoHelper.getInstance().notifyContactChanged(true);
                        }
                    });
                }
            });
        } else {
            contactBlackListAdapter = new ContactBlackListAdapter(this, contactBlackList);
            backListView.setAdapter(contactBlackListAdapter);
            getContactBlackList();
            contactBlackListAdapter.setOnRemoveContactBlackItem(new ContactBlackListAdapter.OnRemoveContactBlackItem() {
                @Override
                public void OnRemoveBlackItemCallback(View v,
                                                      final int loacation) {
                    // Same deferral as the group branch, applied to the contact adapter.
                    backListView.post(new Runnable() {
                        @Override
                        public void run() {
                            contactBlackListAdapter.removeList(loacation);
                            DemoHelper.getInstance().notifyContactChanged(true);
                        }
                    });
                }
            });
        }
    }
}
