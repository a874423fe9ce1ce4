/*
 * Searches public chat rooms or public group chats, chosen once from the "isOpen" boolean extra,
 * and shows the results page by page in one ListView. Every search goes through searchRoom, whose
 * AsyncTask queries JXImManager in the background and appends the returned page on the UI thread.
 * A search that starts at offset 0 increments searchId, so pages from older tasks are dropped when
 * they arrive. Each adapter's getView asks for the next page when the last row is bound, gated by
 * isLastOne and isLoading and using fromSize as the offset. Typing into the action bar's search
 * field shows a tips row, and tapping that row or pressing Enter starts a fresh search; tapping a
 * result joins the chat room or opens the group chat or its info screen.
 */
package com.quavenia.im_demo.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXRestChatroom.SearchChatroomResult;
import com.quavenia.im.chat.common.entity.JXRestGroupChat.SearchGroupChatResult;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.BasicAdapter;
import com.quavenia.im_demo.ui.views.CircleImageView;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.StringUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click, text-change and key listener, so one object handles the
 * action-bar buttons, the tips row, the search field's edits and its Enter key.
 */
public class SearchGroupChatAndChatRoom extends Activity implements View.OnClickListener, TextWatcher, View.OnKeyListener {
    private FrameLayout rootLayout;
    private LoadingDialog progressDialog;
    private LoadingDialog joinProgressDialog;
    private ListView discoListView;
    private DiscoChatRoomAdapter chatRoomAdapter;
    private RelativeLayout tipsLayout;
    private RelativeLayout nullTipsLayout;
    private TextView nullTextView;
    private TextView queryTextView;
    private EditText searchEditText;
    private ImageView photoView;
    int roomType;

    /**
     * Read once in onCreate and never changed afterwards; it picks which result list, adapter,
     * server query and row handling are used throughout.
     */
    private boolean isChatRoom = false;
    private String searchTips;
    /**
     * The query of the current search, stored by the tips row and by Enter, and reused by getView
     * for later pages. It starts as "", so pages after the initial null-query search are requested
     * with "".
     */
    private String queyText = "";
    /**
     * The page size passed to every searchRoom call. The end-of-results test in onPostExecute
     * compares against a literal 10, which is the same value.
     */
    private static int DEFAULT_ITEM_COUNT = 10;
    /**
     * Offset of the next page. After each successful page it equals the size of the accumulated
     * list; a fresh search resets it to 0.
     */
    private int fromSize = 0;
    /**
     * Generation counter: each search from offset 0 increments it, and a task whose captured id no
     * longer matches is ignored when it finishes.
     */
    private int searchId = 0;
    /**
     * True from the start of a searchRoom call until its current-generation result is handled; it
     * keeps getView from requesting the same page twice.
     */
    private boolean isLoading = false;
    /**
     * Set once a page returns fewer than 10 items, which stops further paging. A search from
     * offset 0 clears it.
     */
    private boolean isLastOne = false;
    /**
     * True only until the first search result is handled. It separates the "nothing here" layout
     * from the "no result" toast.
     */
    private boolean isFirstSearch = true;
    /**
     * Accumulated results of all pages of the current search. The adapters keep their own copy,
     * refilled through refresh.
     */
    private List<SearchChatroomResult> chatRoomList = new ArrayList<SearchChatroomResult>();
    private List<SearchGroupChatResult> groupChatList = new ArrayList<SearchGroupChatResult>();

    private ImageView actionbarRightView;
    private TextView actionbarLeftTextView;
    private TextView actionbarTitleView;
    private ImageView actionbarLeftView;

    private InputMethodManager inputMethodManager;

    /**
     * Length of the search text after the last edit. Cancel and Enter read it to decide whether
     * there is text to clear or search.
     */
    private int textLength = 0;
    private DiscoGroupAdapter groupAdapter;

    /**
     * Must run before onCreate touches the actionbar* fields, because it fills them from the
     * inflated header. With no action bar the fields stay null.
     */
    private void initActionBar() {
        ActionBar action = this.getActionBar();
        if (null != action) {
            action.setDisplayShowTitleEnabled(false);
            action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT);
            View headerView = View.inflate(this,
                    R.layout.search_action_bar, null);

            actionbarRightView = (ImageView) headerView.findViewById(R.id.iv_right);
            actionbarLeftTextView = (TextView) headerView.findViewById(R.id.tv_left);
            actionbarLeftView = (ImageView) headerView
                    .findViewById(R.id.iv_left);
            actionbarTitleView = (TextView) headerView.findViewById(R.id.tv_actionTitle);
            // & binds tighter than |, so the horizontal gravity bits are cleared first and CENTER
            // is then set.
            layoutParams.gravity = layoutParams.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK
                    | Gravity.CENTER;
            action.setCustomView(headerView, layoutParams);
            actionbarLeftView.setOnClickListener(this);
            actionbarRightView.setOnClickListener(this);
            actionbarLeftTextView.setOnClickListener(this);
        }
    }

    /**
     * Joins the room off the UI thread and opens ChatActivity as a chat-room conversation on
     * success, or shows a toast on failure.
     */
    private void joinChatRoom(final String chatroomId, final String naturalName) {
        new AsyncTask<Void, Void, Boolean>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask runs these in order, so
            // the failure code is already in place when it is read.
            int errorCode;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    JXImManager.Chatroom.getInstance().join(chatroomId);
                } catch (JXException e) {
                    errorCode = e.getErrorCode();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (joinProgressDialog != null) {
                    joinProgressDialog.dismiss();
                }

                // On failure, codes 1900 and 1901 select their own strings, and any other code
                // falls back to the generic join failure text.
                if (result) {
                    startActivity(new Intent(SearchGroupChatAndChatRoom.this, ChatActivity.class).putExtra("extra_chat_with", chatroomId).putExtra("extra_chat_type", Constants.CHAT_TYPE_CHATROOM).putExtra("extra_group_subject", naturalName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    // 加入聊天室失败
                    if (errorCode == 1900) {
                        ToastUtils.showShort(SearchGroupChatAndChatRoom.this, getResources().getString(R.string.join_chartroom_fail_full));
                    } else if (errorCode == 1901) {
                        ToastUtils.showShort(SearchGroupChatAndChatRoom.this, getResources().getString(R.string.join_chartroom_not_allowed));
                    } else {
                        ToastUtils.showShort(SearchGroupChatAndChatRoom.this, getResources().getString(R.string.join_chartroom_fail));
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                // One dialog is created lazily and reused by later joins; it is shown again only
                // if it is not already visible.
                if (joinProgressDialog == null) {
                    joinProgressDialog = new LoadingDialog(SearchGroupChatAndChatRoom.this);
                    joinProgressDialog.setMessage(getResources().getString(R.string.joining_chatroom));
                    joinProgressDialog.setCancelable(true);
                    joinProgressDialog.show();
                } else {
                    if (!joinProgressDialog.isShowing()) {
                        joinProgressDialog.show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Keeps a single search progress dialog: show creates it on first use, and dismiss is a no-op
     * before it exists.
     */
    private void showOrDismissProgress(boolean show) {
        if (show) { // 显示进度条
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
                progressDialog.setCancelable(true);
                progressDialog.show();
            } else {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } else { // 隐藏进度条
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Paging keeps the last searched queyText; the tips row and Enter read the typed text.
        textLength = searchEditText.getText().length();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onClick(View v) {
        // rootLayout also routes clicks here, but its id matches no case, so those clicks do
        // nothing.
        switch (v.getId()) {
            // Starts a new search from the typed text. Both the adapter data and the accumulated
            // list are cleared so results from the earlier query do not remain.
            case R.id.rl_tips:
                if (isChatRoom) {
                    chatRoomAdapter.clearData();
                    this.chatRoomList.clear();
                } else {
                    groupAdapter.clearData();
                    this.groupChatList.clear();
                }
                queyText = searchEditText.getText().toString();
                fromSize = 0;
                searchRoom(queyText, fromSize, DEFAULT_ITEM_COUNT);
                break;
            // The keyboard is hidden after finish() because finish only schedules the close, and
            // the window token is still valid at this point.
            case R.id.iv_left:
                finish();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
                break;
            // Switches the action bar into search mode by hiding the back arrow, title and search
            // icon, then showing the edit field and a Cancel label.
            case R.id.iv_right:
                actionbarLeftView.setVisibility(View.INVISIBLE);
                actionbarTitleView.setVisibility(View.GONE);
                actionbarRightView.setVisibility(View.GONE);
                searchEditText.setVisibility(View.VISIBLE);
                actionbarLeftTextView.setVisibility(View.VISIBLE);
                actionbarLeftTextView.setText(getResources().getString(R.string.cancel));
                showKeyboard();
                break;
            // Clearing the text fires onTextChanged with an empty string, which hides the tips
            // row. The bar then returns to title mode; the results already shown stay in the list.
            case R.id.tv_left:
                if (textLength > 0)
                    searchEditText.setText("");
                actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
                searchEditText.setVisibility(View.GONE);
                actionbarTitleView.setVisibility(View.VISIBLE);
                actionbarRightView.setVisibility(View.VISIBLE);
                actionbarLeftView.setVisibility(View.VISIBLE);
                actionbarLeftTextView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and to the views
        // inflated below.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disco);
        // Must come before the next lines, which use the action-bar fields it assigns.
        initActionBar();

        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        actionbarRightView.setVisibility(View.VISIBLE);
        actionbarTitleView.setVisibility(View.VISIBLE);
        actionbarTitleView.setText(R.string.search);
        actionbarRightView.setImageResource(R.drawable.ic_search);

        // With the extra absent, false is used, so the screen searches group chats.
        isChatRoom = this.getIntent().getExtras().getBoolean("isOpen", false);

        rootLayout = (FrameLayout) findViewById(R.id.fl_root);
        discoListView = (ListView) findViewById(R.id.lv_disco);
        tipsLayout = (RelativeLayout) findViewById(R.id.rl_tips);
        queryTextView = (TextView) findViewById(R.id.tv_name);
        searchEditText = (EditText) findViewById(R.id.edt_search);
        nullTipsLayout = (RelativeLayout) findViewById(R.id.rl_null_tips);
        nullTextView = (TextView) findViewById(R.id.tv_null);
        photoView = (ImageView) findViewById(R.id.iv_photo);

        searchTips = getString(R.string.search);
        searchEditText.setVisibility(View.GONE);
        rootLayout.setOnClickListener(this);
        tipsLayout.setOnClickListener(this);
        searchEditText.addTextChangedListener(this);
        searchEditText.setOnKeyListener(this);

        // Only the adapter matching the mode is created; the other stays null and is never
        // touched, because every use checks isChatRoom first.
        if (isChatRoom) {
            chatRoomAdapter = new DiscoChatRoomAdapter(getApplicationContext(), new ArrayList<SearchChatroomResult>());
            discoListView.setAdapter(chatRoomAdapter);
        } else {
            groupAdapter = new DiscoGroupAdapter(getApplicationContext(), new ArrayList<SearchGroupChatResult>());
            discoListView.setAdapter(groupAdapter);
        }
        if (isChatRoom) {
            actionbarTitleView.setText(R.string.search_chatroom);
        } else {
            actionbarTitleView.setText(R.string.search_muc);
        }
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The first load uses a null query from offset 0, which makes searchId 1 and, with
        // isFirstSearch, allows the "nothing here" layout.
        searchRoom(null, fromSize, DEFAULT_ITEM_COUNT);
        // Rows map to positions in the adapter's copy of the results, so the item is read from the
        // same adapter that drew it.
        discoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isChatRoom) {
                    SearchChatroomResult room = (SearchChatroomResult) chatRoomAdapter.getItem(position);
                    joinChatRoom(room.chatroomId, room.chatroomName);
                } else {
                    SearchGroupChatResult group = (SearchGroupChatResult) groupAdapter.getItem(position);
                    try {
                        // The details lookup runs synchronously. A non-null result opens the group
                        // chat and closes this screen; a null result opens the group info screen,
                        // and an exception is only printed.
                        if (null != JXImManager.GroupChat.getInstance().getGroupChatDetails(group.groupId, false, false)) {
                            startActivity(new Intent(SearchGroupChatAndChatRoom.this, ChatActivity.class).putExtra("extra_chat_with", group.groupId).putExtra("extra_chat_type", Constants.CHAT_TYPE_GROUP));
                            finish();
                        } else {
                            startActivity(new Intent(SearchGroupChatAndChatRoom.this, SearchGroupInfoActivity.class).putExtra("isOpen", false).putExtra("extra_group_subject", group.groupSubject).putExtra("extra_group_id", group.groupId));
                        }
                    } catch (JXException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Both dialogs are dismissed so neither outlives the activity's window.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (joinProgressDialog != null) {
            joinProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP means one Enter press starts one search, not two for the down
        // and up events. Returning false lets the key keep its default handling.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (textLength > 0) {
                    queyText = searchEditText.getText().toString();
                    if (isChatRoom) {
                        chatRoomAdapter.clearData();
                        this.chatRoomList.clear();
                    } else {
                        groupAdapter.clearData();
                        this.groupChatList.clear();
                    }
                    fromSize = 0;
                    searchRoom(queyText, fromSize, DEFAULT_ITEM_COUNT);
                }

            }
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Mirrors the typed text into the tips row, which is shown while the text is non-empty and
        // hidden when it is empty.
        if (s.length() > 0) {
            String text = s.toString();
            tipsLayout.setVisibility(View.VISIBLE);
            // Example: typing "abc" gives searchTips + ": <font color='#600090c0'>abc</font>".
            // Html.fromHtml renders the query part in that color.
            String mHtml = searchTips + ": <font color='#600090c0'>" + text + "</font>";

            queryTextView.setText(Html.fromHtml(mHtml));
            if (isChatRoom) {
                // The chat-room icon is picked from the hash of the whole HTML string, so the same
                // text always gives the same icon.
                photoView.setImageResource(CommonUtils.getChatRoomResId(mHtml.hashCode()));
            } else {
                photoView.setImageResource(R.drawable.bg_groupchat_photo);
            }
        } else {
            tipsLayout.setVisibility(View.GONE);
            queryTextView.setText("");
        }
    }

    /**
     * Runs one page query. from == 0 starts a new search generation, while any other value
     * continues the current one. Results are appended on the UI thread, after which fromSize,
     * isLastOne and the empty-state views are updated.
     */
    public synchronized void searchRoom(final String queyText, final int from, final int itemCount) {
        nullTipsLayout.setVisibility(View.GONE);
        // a new search pages again, whatever page ended the last one
        if (from == 0) isLastOne = false;
        // Example: searchId is 3 and paging calls with from 10, so taskId is 3. If Enter then
        // searches from 0, searchId becomes 4 and the paging task's result is dropped.
        final int taskId = from == 0 ? ++searchId : searchId;
        // Set before the task starts, so a getView pass that runs meanwhile cannot request the
        // same page again.
        isLoading = true;
        new AsyncTask<Void, Void, Boolean>() {
            List<SearchChatroomResult> addChatRoomList = new ArrayList<SearchChatroomResult>();
            List<SearchGroupChatResult> addGroupChatList = new ArrayList<SearchGroupChatResult>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (isChatRoom) {
                        // The clear is followed by a reassignment: the lists held by the task
                        // become whatever the server call returns, possibly null.
                        addChatRoomList.clear();
                        addChatRoomList = JXImManager.Chatroom.getInstance().getChatroomFromServer(queyText, from, itemCount);
                    } else {
                        addGroupChatList.clear();
                        addGroupChatList = JXImManager.GroupChat.getInstance().queryPublicGroupChatList(queyText, from, itemCount);
                    }
                } catch (JXException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A stale task returns here without touching isLoading or the progress dialog,
                // because the newer task sets and clears them itself.
                if (taskId != searchId) return;
                isLoading = false;
                showOrDismissProgress(false);
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
                tipsLayout.setVisibility(View.GONE);
                if (result) {
                    if (isChatRoom) {
                        if (addChatRoomList != null) {
                            chatRoomList.addAll(addChatRoomList);
                            chatRoomAdapter.refresh(chatRoomList);

                            // Example: a first page of 10 leaves isLastOne false and sets fromSize
                            // to 10. A next page of 4 sets isLastOne and leaves fromSize at 14.
                            if (addChatRoomList.size() == 0 || addChatRoomList.size() < 10) {
                                isLastOne = true;
                            }
                            fromSize = chatRoomList.size();

                            // An empty page shows the "nothing here" layout only for the first
                            // search with no query; otherwise, including an empty later page, it
                            // shows the no-result toast.
                            if (addChatRoomList.size() == 0) {
                                // 返回为空，且为首次搜索，则显示“无聊天室”界面
                                if (StringUtils.isNullOrEmpty(queyText) && isFirstSearch) {
                                    nullTipsLayout.setVisibility(View.VISIBLE);
                                } else {
                                    ToastUtils.showShort(SearchGroupChatAndChatRoom.this, getString(R.string.search_result_is_null));
                                }
                            }
                        } else {
                            ToastUtils.showShort(SearchGroupChatAndChatRoom.this, getString(R.string.search_result_is_null));
                        }
                    } else {
                        // For group chats a null page adds nothing and then falls through to the
                        // same empty handling as a page of size 0.
                        if (addGroupChatList != null) {
                            groupChatList.addAll(addGroupChatList);
                            groupAdapter.refresh(groupChatList);
                            if (addGroupChatList.size() == 0 || addGroupChatList.size() < 10) {
                                isLastOne = true;
                            }
                            fromSize = groupChatList.size();
                        }
                        // Unlike the chat-room branch, this branch also sets the empty-state text,
                        // to the no-group-chat string.
                        if (addGroupChatList == null || addGroupChatList.size() == 0) {
                            // 返回为空，且为首次搜索，则显示“暂无群聊”界面
                            if (StringUtils.isNullOrEmpty(queyText) && isFirstSearch) {
                                nullTipsLayout.setVisibility(View.VISIBLE);
                                nullTextView.setText(getString(R.string.no_groupchat));
                            } else {
                                ToastUtils.showShort(SearchGroupChatAndChatRoom.this, getString(R.string.search_result_is_null));
                            }
                        }
                    }
                } else {
                    // A JXException from either query lands here. The lists and fromSize stay as
                    // they were, so paging can retry the same offset.
                    ToastUtils.showShort(SearchGroupChatAndChatRoom.this, getString(R.string.search_exception));
                }

                // Cleared after any current-generation result, success or failure, so later empty
                // results only ever show the toast.
                isFirstSearch = false;
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                showOrDismissProgress(true);
                super.onPreExecute();
            }
        }.execute();
    }

    /**
     * Focusability is turned on before requestFocus, because a view that is not focusable cannot
     * take focus for the keyboard.
     */
    public void showKeyboard() {
        if(searchEditText !=null) {
            //需要设置这两个属性，才能获取焦点
            searchEditText.setFocusable(true);
            searchEditText.setFocusableInTouchMode(true);
            //请求获取焦点
            searchEditText.requestFocus();
            //获取系统InputMethodManager，显示软键盘
            InputMethodManager imm = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditText, 0);
        }
    }

    /**
     * Holds its own copy of the rows. The activity's accumulated list is copied into it through
     * refresh, and clearData empties it for a new search.
     */
    private class DiscoChatRoomAdapter extends BasicAdapter<SearchChatroomResult, ListView> {

        public DiscoChatRoomAdapter(Context context, List<SearchChatroomResult> list) {
            super(context, list);
        }

        public void clearData() {
            this.list.clear();
            notifyDataSetChanged();
        }

        /**
         * Replaces the content rather than appending, so passing the full accumulated list after
         * each page keeps the rows in server order without duplicates.
         */
        public void refresh(List<SearchChatroomResult> chatRoomList) {
            this.list.clear();
            list.addAll(chatRoomList);
            notifyDataSetChanged();
        }

        public List<SearchChatroomResult> getItems() {
            return list;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.disco_item, null);
                holder.textView = (TextView) convertView.findViewById(R.id.tv_room);
                holder.cImageView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(list.get(position).chatroomName);
            // The icon comes from the hash of chatroomId, so a room keeps the same icon across
            // pages and searches.
            holder.cImageView.setImageResource(CommonUtils.getChatRoomResId(list.get(position).chatroomId.hashCode()));
            // The last row can be bound repeatedly while scrolling; isLoading stops repeated
            // requests, and isLastOne stops requests after a short page.
            if (position == list.size() - 1) {
                // 滑到底部了
                if (!isLastOne && !isLoading) {
                    Logger.e("move to the last");
                    if (isChatRoom) {
                        // This queyText is the activity's field, not a parameter, so the page
                        // continues the last submitted search from fromSize.
                        searchRoom(queyText, fromSize, DEFAULT_ITEM_COUNT);
                    } else {
                        searchRoom(queyText, fromSize, DEFAULT_ITEM_COUNT);
                    }
                    Logger.e("from = " + fromSize);
                }
            }
            return convertView;
        }
    }

    /**
     * Same copy-and-refresh rules as the chat-room adapter, but rows show the group subject with a
     * fixed group icon.
     */
    private class DiscoGroupAdapter extends BasicAdapter<SearchGroupChatResult, ListView> {

        public DiscoGroupAdapter(Context context, List<SearchGroupChatResult> list) {
            super(context, list);
        }

        public void clearData() {
            this.list.clear();
            notifyDataSetChanged();
        }

        public void refresh(List<SearchGroupChatResult> groupList) {
            this.list.clear();
            list.addAll(groupList);
            notifyDataSetChanged();
        }

        public List<SearchGroupChatResult> getItems() {
            return list;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.disco_item, null);
                holder.textView = (TextView) convertView.findViewById(R.id.tv_room);
                holder.cImageView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(list.get(position).groupSubject);
            holder.cImageView.setImageResource(R.drawable.bg_groupchat_photo);
            // Same last-row paging trigger as the chat-room adapter, gated by isLastOne and
            // isLoading.
            if (position == list.size() - 1) {
                // 滑到底部了
                if (!isLastOne && !isLoading) {
                    Logger.e("move to the last");
                    if (isChatRoom) {
                        searchRoom(queyText, fromSize, DEFAULT_ITEM_COUNT);

                    } else {
                        searchRoom(queyText, fromSize, DEFAULT_ITEM_COUNT);

                    }
                    Logger.e("from = " + fromSize);
                }
            }
            return convertView;
        }
    }

    /**
     * Caches a row's two views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        CircleImageView cImageView;
        TextView textView;
    }

}
