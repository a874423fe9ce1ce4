/*
 * Lists stored notices from NoticeDao and marks them read when the screen opens and on every
 * refresh. Contact invitations, agreements and refusals, and group applications received or
 * refused, each call refresh, which reloads the list from the DAO. onDestroy first notifies
 * DemoHelper through notifyNoticeReceived and then removes the listeners registered in onCreate.
 */
package com.quavenia.im_demo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.NoticeAdapter;
import com.quavenia.im_demo.db.NoticeDao;
import com.quavenia.im_demo.models.NoticeMessage;
import com.quavenia.im_demo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends BaseActivity {
	private ListView noticeListView;
	NoticeAdapter noticeAdapter;
	private List<NoticeMessage> noticeList = new ArrayList<NoticeMessage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
		actionbarTitleView.setText(R.string.notification);
		
		noticeListView = (ListView) findViewById(R.id.lv_notice);
		// The DAO's list replaces the empty initial list before the adapter is built.
		noticeList = NoticeDao.getInstance(getApplicationContext()).getMessagesList();
		noticeAdapter = new NoticeAdapter(this, noticeList);
		noticeListView.setAdapter(noticeAdapter);


		// Every notice is marked read as soon as the screen opens.
		NoticeDao.getInstance(this).setNoticeAsReaded();

		JXImManager.Contact.getInstance().addContactListener(contactListener);
		JXImManager.GroupChat.getInstance().addGroupEventListener(groupEventListener);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_left:
				finish();
				break;
			default:
				break;
	    }
	}
	
	@Override
	protected void onDestroy() {

		// Called on every destroy, after the notices have been marked read.
		DemoHelper.getInstance().notifyNoticeReceived();

		JXImManager.Contact.getInstance().removeContactListener(contactListener);
		JXImManager.GroupChat.getInstance().removeGroupEventListener(groupEventListener);

		super.onDestroy();
	}

	/**
	 * Only invitations, agreements and refusals change the notice list here; the other contact
	 * events are ignored.
	 */
	JXContactListener contactListener = new JXContactListener() {

		@Override
		public void processContactsLoaded() {

		}

		@Override
		public void processContactInivited(String username) {
			refresh();
		}

		@Override
		public void processContactDeleted(List<String> usernameList) {

		}

		@Override
		public void processContactAgree(String username) {
			refresh();
		}

		@Override
		public void processContactAdded(List<String> usernameList) {

		}

		@Override
		public void processContactRefused(String username) {
			refresh();
		}

		@Override
		public void processContactStatus(String username, String status, boolean isOnline) {

		}

	};

	/**
	 * Only received and refused group applications refresh the list; the other group events are
	 * ignored.
	 */
	GroupEventListener groupEventListener = new GroupEventListener() {

		@Override
		public void onInvitationReceived(String groupId, String groupname, String inviter, String reason) {

		}

		@Override
		public void onApplicationReceived(String groupId, String applyer, String groupname) {
			refresh();
		}

		@Override
		public void onApplicationApproved(String groupId, String groupname, String accepter) {

		}

		@Override
		public void onApplicationRefused(String groupId, String groupname, String refuser, String reason) {
			refresh();
		}

		@Override
		public void onDisband(String groupId, String groupName) {

		}

		@Override
		public void onGroupAsynced() {

		}
	};

	/**
	 * Marks notices read on the calling thread, then posts the reload to the UI thread with
	 * runOnUiThread, so the listener callbacks can call it from any thread. The adapter gets a
	 * fresh list from the DAO rather than the one built in onCreate.
	 */
	public void refresh() {
		Logger.d("notice list refresh");

		NoticeDao.getInstance(NoticeActivity.this).setNoticeAsReaded();
		runOnUiThread(new Runnable() {
			public void run() {
				noticeAdapter.refresh(NoticeDao.getInstance(getApplicationContext()).getMessagesList());
			}
		});
	}
	
}
