/*
 * Shows the user's contacts as a letter-sorted list below three fixed header rows (notices, group
 * list, group and room search), and lets a long press delete a contact or move them to the
 * blacklist. getSortContactList builds the rows: it reads the blacklist from the SDK, then takes
 * DemoHelper's cached contact map minus blacklisted names or, when that map is null, builds rows
 * from the SDK's contact names, and sorts them with PinyinComparator before handing them to the
 * adapter. The contact and blacklist sync callbacks, a successful blacklist move and
 * asyncContactInfoTask all rebuild through refresh, which reruns getSortContactList on the UI
 * thread. The sync listeners are registered in onActivityCreated and removed in onDestroy.
 */
package com.quavenia.im_demo.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.ContactAdapter;
import com.quavenia.im_demo.db.NoticeDao;
import com.quavenia.im_demo.listeners.JXBlacklistSyncListener;
import com.quavenia.im_demo.listeners.JXContactSyncListener;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.ui.GroupListActivity;
import com.quavenia.im_demo.ui.LauncherActivity;
import com.quavenia.im_demo.ui.NoticeActivity;
import com.quavenia.im_demo.ui.SearchGroupChatAndChatRoom;
import com.quavenia.im_demo.ui.UserInfoActivity;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.ui.views.SideBar;
import com.quavenia.im_demo.utils.CharacterParser;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.NotificationUtils;
import com.quavenia.im_demo.utils.PinyinComparator;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * InflateParams is suppressed because the three header rows are inflated with a null parent before
 * being added to the ListView.
 */
@SuppressLint("InflateParams")
public class ContactFragment extends Fragment implements JXContactSyncListener, JXBlacklistSyncListener {

    private List<String> contactList = new ArrayList<String>();
    /**
     * Usernames from the SDK blacklist, reloaded by each getSortContactList and subtracted from
     * the names in getContactList.
     */
    private List<String> blacklist = new ArrayList<String>();
    /**
     * The list given to ContactAdapter when it is created; later rows are passed in through
     * adapter.refresh.
     */
    private List<Contact> SourceDateList = new ArrayList<Contact>();
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    public ContactAdapter adapter;
    /**
     * ListView positions of the headers in the order onCreateView adds them: position 0 opens
     * NoticeActivity, 1 the group list, 2 the group and room search. Contact rows start at
     * position 3.
     */
    private static int APPLICATION_POSITION = 0;
    private static int MUC_POSITION = 1;
    private static int ROOM_POSITION = 2;
    /**
     * Created on first use by showOrDismissProgress and reused by every later delete or blacklist
     * task.
     */
    private LoadingDialog progressDialog;
    private LauncherActivity launcherActivity = null;
    private android.view.View view;
    private ListView lv_contact;
    /**
     * 右侧边栏首字母
     **/
    public SideBar sideBar;
    /**
     * 首字母浮动显示
     **/
    public TextView letterDialogView;
    /**
     * notice unread dot
     **/
    private ImageView noticeUnreadView;

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if this fragment is attached to any other activity
        // type.
        launcherActivity = (LauncherActivity) activity;
        super.onAttach(activity);

    }

    @Nullable
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_contact,container,false);

        lv_contact = (ListView) view.findViewById(R.id.lv);
        sideBar = (SideBar) view.findViewById(R.id.sidebar);
        letterDialogView = (TextView) view.findViewById(R.id.tv_letter_dialog);

        View view_muc = inflater.inflate(R.layout.contact_header_muc, null);
        View view_room = inflater.inflate(R.layout.contact_header_room, null);
        View view_notice = inflater.inflate(R.layout.contact_header_notice, null);

        // The order of these calls fixes the header positions 0, 1 and 2 that the click handlers
        // test; reordering them changes which screen each header opens.
        lv_contact.addHeaderView(view_notice);
        lv_contact.addHeaderView(view_muc);
        lv_contact.addHeaderView(view_room);

        noticeUnreadView = (ImageView) view_notice.findViewById(R.id.iv_notice_unread);

        // Runs after noticeUnreadView is found, so the dot matches the unread count as soon as the
        // view exists.
        showNoticeUnreadDot();

        // Both must be set before onActivityCreated runs getSortContactList, which sorts with
        // pinyinComparator and, on the fallback path, spells names with characterParser.
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paired with the removals in onDestroy.
        DemoHelper.getInstance().addContactSyncListener(this);
        DemoHelper.getInstance().addBlacklistSyncListener(this);

        // The adapter must exist before getSortContactList, which ends in adapter.refresh.
        adapter = new ContactAdapter(getActivity(), SourceDateList, false);
        lv_contact.setAdapter(adapter);

        getSortContactList();

        lv_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position,
                                    long id) {
                if (position == APPLICATION_POSITION) {
                    startActivity(new Intent(getActivity(), NoticeActivity.class));
                } else if (position == MUC_POSITION) {
                    startActivity(new Intent(getActivity(), GroupListActivity.class));
                } else if (position == ROOM_POSITION) {
                    startActivity(new Intent(getActivity(), SearchGroupChatAndChatRoom.class).putExtra("isOpen", true));
                } else {
                    Contact user = new Contact();
                    // Subtracting 3 turns a ListView position into an adapter index by skipping
                    // the headers: the first contact sits at position 3 and adapter index 0. The
                    // Contact created on the line above is replaced at once.
                    user = (Contact) adapter.getItem(position - 3);
                    String username = user.getUsername();
                    // UserInfoActivity receives only the username, under extra_user_name.
                    startActivity(new Intent(getActivity(), UserInfoActivity.class).putExtra("extra_user_name", username));
                }
            }
        });

        lv_contact.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, android.view.View view,
                                           int position, long id) {
                // Positions 0 to 2 are headers, so a long press there opens nothing but is still
                // reported as handled.
                if (position > 2) {
                    Contact user = new Contact();
                    user = (Contact) adapter.getItem(position - 3);
                    final String userName = user.getUsername();
                    AlertDialog deleteDialog = new AlertDialog.Builder(getActivity())
                            .setItems(R.array.contact_operation, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index of the chosen entry of
                                    // R.array.contact_operation: 0 deletes, 1 blacklists, and each
                                    // first opens its own confirmation dialog.
                                    switch (which) {
                                        case 0:
                                            deleteContact(userName);
                                            break;

                                        case 1:
                                            moveToBlackList(userName);
                                            break;
                                    }
                                }
                            }).create();
                    deleteDialog.setCanceledOnTouchOutside(true);
                    deleteDialog.show();
                }
                // Returning true consumes the long press, so onItemClick does not also fire for
                // it.
                return true;
            }
        });

        sideBar.setTextView(letterDialogView);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                int position = adapter.getPositionForSection(s.charAt(0));
                // -1 means no contact is filed under that letter, and the list stays where it is.
                // The list's positions count the three header rows before the adapter's.
                if (position != -1) {
                    lv_contact.setSelection(position + lv_contact.getHeaderViewsCount());
                }

            }
        });


    }


    /**
     * Fetches contacts with nicknames from the SDK off the main thread, turns each into a Contact,
     * and on success replaces DemoHelper's contact list and rebuilds this list.
     */
    class asyncContactInfoTask extends AsyncTask<Void, Void, Boolean> {
        List<JXContact> jxcontacts = new ArrayList<JXContact>();
        List<Contact> mContacts = new ArrayList<Contact>();

        @Override
        protected Boolean doInBackground(Void... arg0) {

            try {
                jxcontacts = JXImManager.Contact.getInstance().asyncContactNickname();

                for (JXContact jxc : jxcontacts) {

                    Contact contact = new Contact();
                    contact.setUsername(jxc.getUsername());

                    // With no nickname the contact is shown and filed by its username; otherwise
                    // by its nickname, so the letter section follows the name that is displayed.
                    if (StringUtil.isNullOrEmpty(jxc.getNickname())) {
                        contact.setNickname(jxc.getUsername());
                        contact.setSortLetters(DemoHelper.getInstance().getSortLetter(contact.getUsername()));
                    } else {
                        contact.setNickname(jxc.getNickname());
                        contact.setSortLetters(DemoHelper.getInstance().getSortLetter(contact.getNickname()));
                    }

                    mContacts.add(contact);

                }

            } catch (JXException e) {
                // A JXException drops the whole batch: the partly built mContacts is discarded and
                // onPostExecute leaves DemoHelper's list as it is.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (isSuccess) {
                // onPostExecute runs on the UI thread, so DemoHelper's list is replaced before
                // refresh posts the rebuild.
                DemoHelper.getInstance().updateContactList(mContacts);
                refresh();
            }
            super.onPostExecute(isSuccess);
        }
    }

    /**
     * Called directly from onActivityCreated and through refresh on the UI thread; synchronized
     * serializes calls on this fragment instance.
     */
    private synchronized void getSortContactList() {
        List<Contact> sortData = new ArrayList<Contact>();
        try {
            blacklist.clear();
            // If getBlacklist throws, blacklist stays empty after the clear, so no contact is
            // filtered out on this pass.
            blacklist = JXImManager.Contact.getInstance().getBlacklist(true);
            Logger.d("black list : " + blacklist);
        } catch (JXException e) {
            e.printStackTrace();
        }

        Map<String, Contact> contacts = DemoHelper.getInstance().getContactList();
        // A null map means DemoHelper holds no cached contacts; rows then come from the SDK's
        // names and carry only a username and sort letter, no nickname.
        if (contacts != null) {

            Logger.d("contact map = " + contacts.toString());

            for (Map.Entry<String, Contact> entrys : contacts.entrySet()) {
                // Map keys are compared with the blacklisted usernames; the same keys are removed
                // by deleteContact.
                if (!blacklist.contains(entrys.getKey())) {
                    sortData.add(entrys.getValue());
                }
            }
        } else {
            sortData = getSortData(getContactList());
            Logger.d("contacts from sdk loacal= " + sortData);
        }
        Collections.sort(sortData, pinyinComparator);
        adapter.refresh(sortData);
    }

    /**
     * Shows one shared LoadingDialog, creating it on first use and reshowing it only when hidden,
     * or dismisses it while keeping the instance. Both uses are in onPreExecute and onPostExecute,
     * which run on the UI thread.
     */
    private void showOrDismissProgress(boolean isShow) {
        if (isShow) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(getActivity());
                // The dialog cannot be cancelled by the user; only onPostExecute dismisses it.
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
     * Asks for confirmation, then in the background deletes the friend on the server, drops the
     * username from DemoHelper's cached map and deletes its notices from NoticeDao. On success it
     * clears the notification and tells DemoHelper that contacts and conversations changed; on
     * failure it shows a toast.
     */
    public void deleteContact(final String userName) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.confirm_to_delete);
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {

                        showOrDismissProgress(true);
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        try {
                            JXImManager.Contact.getInstance().deleteFriend(userName);
                            // Removing the name from the cached map keeps the next
                            // getSortContactList from showing it, because that map is used in
                            // place of the SDK names whenever it exists.
                            Map<String, Contact> cachedContacts = DemoHelper.getInstance().getContactList();
                            if (cachedContacts != null) {
                                cachedContacts.remove(userName);
                            }
                            NoticeDao.getInstance(getActivity()).deleteMessage(userName);

                        } catch (JXException e) {
                            e.printStackTrace();
                            Logger.e("delete friend fail !", e);
                            // A JXException from deleteFriend leaves the cache and notices
                            // untouched, since it is thrown before those lines run.
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {

                        showOrDismissProgress(false);

                        if (result) {
                            Logger.d("delete friend :" + userName);
                            NotificationUtils.getInstance().removeNotification();
                            DemoHelper.getInstance().notifyContactChanged(true);
                            DemoHelper.getInstance().notifyConversationListChange();
                        } else {
                            ToastUtils.showShort(getActivity(), R.string.delete_friend_fail);

                        }
                        super.onPostExecute(result);
                    }
                }.execute();

            }
        });

        dialog.create().show();
    }

    /**
     * Converts the SDK's contacts to usernames through DemoHelper and subtracts the current
     * blacklist. On JXException the result is an empty list.
     */
    public List<String> getContactList() {
        List<String> contacts = new ArrayList<String>();
        try {
            contacts = DemoHelper.getInstance().getContactNames(JXImManager.Contact.getInstance().getContacts(true));
            Logger.d("contact list : " + contacts);
        } catch (JXException e) {
            e.printStackTrace();
        }

        // blacklist must already be loaded; getSortContactList reloads it before reaching this
        // call.
        contacts.removeAll(blacklist);
        return contacts;
    }

    /**
     * Turns each name into a Contact with only a username and a sort letter: the first character
     * of its spelling from characterParser, upper-cased, or # if that is not A to Z. For example a
     * spelling "zhang" gives Z, one starting with 3 gives #. An empty spelling makes substring
     * throw.
     */
    public List<Contact> getSortData(List<String> src) {
        List<Contact> sortData = new ArrayList<Contact>();

        for (String s : src) {
            Contact user = new Contact();
            user.setUsername(s);
            String pinyin = characterParser.getSelling(s);

            String sortString = pinyin.substring(0, 1).toUpperCase();

            if (sortString.matches("[A-Z]")) {
                user.setSortLetters(sortString.toUpperCase());
            } else {
                user.setSortLetters("#");
            }
            sortData.add(user);
        }
        return sortData;

    }

    /**
     * Confirms, then adds the username to the SDK blacklist in the background; on success refresh
     * rebuilds the list, and getSortContactList rereads the blacklist and filters the name out.
     */
    public void moveToBlackList(final String userName) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.confirm_move_to_blacklist);
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        showOrDismissProgress(true);
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        try {
                            JXImManager.Contact.getInstance().addBlacklist(userName);
                        } catch (JXException e) {
                            e.printStackTrace();
                            Logger.e("move to black list fail !", e);
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        showOrDismissProgress(false);

                        if (result) {
                            Logger.d("move contact to black list  :" + userName);
                            refresh();
                        } else {
                            ToastUtils.showShort(getActivity(), R.string.move_to_blacklist_fail);
                        }
                        super.onPostExecute(result);
                    }
                }.execute();

            }
        });

        dialog.create().show();
    }

    @Override
    public void onDestroy() {
        // Removes the listeners added in onActivityCreated so DemoHelper stops calling into this
        // fragment.
        DemoHelper.getInstance().removeBlacklistSyncListener(this);
        DemoHelper.getInstance().removeContactSyncListener(this);
        super.onDestroy();
    }

    @Override
    public void onContactRefresh(boolean isSuccess) {
        if (isSuccess) {
            refresh();
        }
    }

    @Override
    public void onBlacklistRefresh(boolean isSuccess) {
        if (isSuccess) {
            refresh();
        }
    }


    /**
     * getActivity() is null once the fragment is detached; the resulting NullPointerException is
     * caught and logged, so a refresh then changes nothing.
     */
    public void refresh() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSortContactList();
                }
            });
        } catch (Exception e) {
            Logger.e("refresh contact list fail !", e);
        }
    }

    /**
     * Reads the unread notice count on the calling thread and sets the dot on the UI thread:
     * visible for a count above 0, otherwise INVISIBLE so its space stays reserved. Before
     * onCreateView the view is null and the dot is not touched.
     */
    public void showNoticeUnreadDot() {
        final int count = NoticeDao.getInstance(getActivity()).getUnReadNoticeCount();
        if (noticeUnreadView != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (count > 0) {
                        noticeUnreadView.setVisibility(android.view.View.VISIBLE);
                    } else {
                        noticeUnreadView.setVisibility(android.view.View.INVISIBLE);
                    }

                }
            });
        }
    }

}
