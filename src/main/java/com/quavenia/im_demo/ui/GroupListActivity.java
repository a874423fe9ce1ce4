/*
 * Lists the user's group chats below two fixed header rows, one that opens group creation and one
 * that opens group search. onCreate loads the list with getGroupChatList(true). A swipe refresh
 * reloads it with getGroupChatList(false) on a background task, and a group-sync listener
 * registered with DemoHelper reloads it with true after each successful sync. Tapping a group
 * opens ChatActivity for that group as a group chat; onDestroy removes the sync listener.
 */
package com.quavenia.im_demo.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.GroupListAdapter;
import com.quavenia.im_demo.listeners.JXGroupSyncListener;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊列表
 * 
 */
public class GroupListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

	private ListView mucListView;
	private GroupListAdapter mucListAdapter;

	private SwipeRefreshLayout mucRefreshLayout;
	private List<JXGroupChat> groupList = new ArrayList<JXGroupChat>();
	/**
	 * Positions of the header rows: addHeaderView order puts the create row at 0 and the search
	 * row at 1.
	 */
	private static int ADD_MUC = 0;
	private static int SEARCH_MUC = 1;
	@SuppressLint("InflateParams") @Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_muc_list);

		if(Build.VERSION.SDK_INT >= 19){
			setTranslucentStatus();
		}
		actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
		actionbarTitleView.setText(R.string.multichat);
		mucListView = (ListView) findViewById(R.id.lv_muc);
		mucRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);

		mucRefreshLayout.setColorSchemeResources(R.color.action_bar);
		mucRefreshLayout.setOnRefreshListener(this);
		View addView = LayoutInflater.from(this).inflate(R.layout.add_muc_item, null);
		View searchView = LayoutInflater.from(this).inflate(R.layout.search_muc_item, null);
		mucListView.addHeaderView(addView);
		mucListView.addHeaderView(searchView);
		try {
			// On JXException groupList keeps its initial empty list, so the screen opens with only
			// the two header rows.
			groupList = JXImManager.GroupChat.getInstance().getGroupChatList(true);
		} catch (JXException e) {
			e.printStackTrace();
		}

		Logger.e("grouplist = "+groupList);

		mucListAdapter = new GroupListAdapter(this, groupList);
		mucListView.setAdapter(mucListAdapter);

		mucListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if(ADD_MUC == position){
					startActivity(new Intent(GroupListActivity.this,CreateGroupActivity.class));
				}else if(SEARCH_MUC == position){
					startActivity(new Intent(GroupListActivity.this,SearchGroupChatAndChatRoom.class).putExtra("isOpen", false));
				}else{
					// two header views precede the group items
					JXGroupChat groupChat = (JXGroupChat) mucListAdapter.getItem(position - 2);
					startActivity(new Intent(GroupListActivity.this,ChatActivity.class).putExtra("extra_chat_with",groupChat.getGroupId()).putExtra("extra_chat_type", Constants.CHAT_TYPE_GROUP));
				}

			}
		});

		DemoHelper.getInstance().addGroupSyncListener(groupSyncListener);

	}

	JXGroupSyncListener groupSyncListener = new JXGroupSyncListener() {
		// Only a successful sync reloads; if getGroupChatList throws, the adapter is refreshed
		// with an empty list.
		@Override
		public void onGroupsRefresh(boolean result) {
			if(result){
				Logger.e("group sync !");
				List<JXGroupChat> groupList = new ArrayList<JXGroupChat>();
				try {
					groupList = JXImManager.GroupChat.getInstance().getGroupChatList(true);
				} catch (JXException e) {
					e.printStackTrace();
				}
				mucListAdapter.refresh(groupList);
			}

		}

	};

	@Override
	protected void onDestroy() {
		DemoHelper.getInstance().removeGroupSyncListener(groupSyncListener);
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// The background step writes the groupList field, and onPostExecute hands it to the
		// adapter on the UI thread; the refresh spinner is cleared whether or not loading failed.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				
				try {
					groupList = JXImManager.GroupChat.getInstance().getGroupChatList(false);
					Logger.e("grouplist from server = " +groupList);
				} catch (JXException e) {
					Logger.e("get group chat from server expecption !",e);
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					mucListAdapter.refresh(groupList);
				}else{
					ToastUtils.showShort(GroupListActivity.this, getResources().getString(R.string.refresh_groupchat_list_fail));
				}
				mucRefreshLayout.setRefreshing(false);
			}
		}.execute();

    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_left:
			finish();
			break;
		}
	}

	/**
	 * Shows the status-bar spacer and sets its height to the theme's action bar size plus 26 dp
	 * converted to pixels by CommonUtils.dip2px.
	 */
	@TargetApi(19)
	@Override
	protected void setTranslucentStatus() {
		View statubar = findViewById(R.id.view_status);
		statubar.setVisibility(View.VISIBLE);
		TypedArray typedArray = obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
		int actionBarSize = (int) typedArray.getDimension(0, 0);
		// The TypedArray must be recycled once its value has been read.
		typedArray.recycle();
		int heightPix = actionBarSize + CommonUtils.dip2px(this, 26);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statubar.getLayoutParams();
		layoutParams.height = heightPix;
		statubar.setLayoutParams(layoutParams);
		super.setTranslucentStatus();
	}

}
