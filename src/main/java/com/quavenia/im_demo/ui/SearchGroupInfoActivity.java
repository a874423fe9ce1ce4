/*
 * Shows one group found by search and lets the user join it or apply to join. onCreate reads the
 * group id, subject and isOpen flag from the Intent, labels the join button and calls getRoomInfo,
 * which loads the group's details on a background thread into jxGroupChat and fills in the
 * description and owner. A tap on the join button runs joinGoupChat, which uses those loaded
 * details to choose between a direct join and an application. A direct join opens the chat, and a
 * sent application leads back to LauncherActivity. Both background tasks share one progress dialog
 * through showOrDismissProgress.
 */
package com.quavenia.im_demo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.ToastUtils;

public class SearchGroupInfoActivity extends  BaseActivity{
	private Button join_groupButton;
	private TextView subjecTextView,descTextView,adminTextView;
	private LoadingDialog progressDialog;
	
	/**
	 * Group id from the extra_group_id extra; it is passed to every group call below.
	 */
	private String roomID;
	private String roomSubject;
	/**
	 * Written by getRoomInfo's background task and read later on the UI thread; it stays null
	 * until the details load, which joinGoupChat checks before using it.
	 */
	private JXGroupChat jxGroupChat;
	private boolean isChatRoom=false;
	/**
	 * Set once an application succeeds, so a second tap shows a toast instead of sending another
	 * application; it is reset only by a new instance of this activity.
	 */
	private boolean isApplied=false;
	
	
	private void getRoomInfo(){
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					if (!isChatRoom) {
						jxGroupChat=JXImManager.GroupChat.getInstance().getGroupChatDetails(roomID, false, true);					
					}
				} catch (JXException e) {
					return false;
				}
				return true;
			}

			protected void onPostExecute(Boolean isSuccess) {
				showOrDismissProgress(false);
				if (isSuccess) {
					descTextView.setText(jxGroupChat.getDescription());
					adminTextView.setText(jxGroupChat.getOwner());
					
					// Groups that need approval relabel the button from join to apply.
					if (jxGroupChat.isIfNeedApply()) {
						join_groupButton.setText(R.string.apply_to_join_muc);
					}
				} else {
					// A failed fetch closes the screen, since joining needs the loaded details.
					ToastUtils.showShort(SearchGroupInfoActivity.this, getResources().getString(R.string.get_groupchat_info_fail));
					finish();
				}
			};
			
			@Override
			protected void onPreExecute() {
				showOrDismissProgress(true);
			}
		}.execute();
	}


	private void joinGoupChat() {
		// If the details are not loaded yet, the else branch reports failure and starts another
		// fetch, so a later tap can go ahead.
		if (jxGroupChat!=null) {
			if (isApplied) {
				ToastUtils.showShort(SearchGroupInfoActivity.this, getResources().getString(R.string.application_already_send));
			}
			else{				
			new AsyncTask<Void, Void, Boolean>() {
				int errorCode;

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// The full check uses the counts loaded by getRoomInfo, not fresh ones:
						// with 50 of 50 members it returns false without contacting the server and
						// leaves errorCode at 0.
						if (jxGroupChat.getCurrentCount()==jxGroupChat.getMaxCount()) {
							return false;
						}
						if (jxGroupChat.isIfNeedApply()) {
							JXImManager.GroupChat.getInstance().applyJoin(roomID, " no reason");
						}
						else
							JXImManager.GroupChat.getInstance().join(roomID);
					} catch (JXException e) {
						// Kept so onPostExecute can pick a specific message for error code 1400.
						errorCode = e.getErrorCode();
						return false;
					}
					return true;
				}

				protected void onPostExecute(Boolean isSuccess) {
					showOrDismissProgress(false);
					if (isSuccess) {
						if (jxGroupChat.isIfNeedApply()) {
							// Recorded before the dialog is shown, so any later tap on this screen
							// is refused by the isApplied guard even if the dialog is left open.
							isApplied=true;
							AlertDialog.Builder builder=new AlertDialog.Builder(SearchGroupInfoActivity.this);
							builder.setMessage(R.string.groupinfo_send_application);
							builder.setNegativeButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// CLEAR_TOP brings an existing LauncherActivity to the top and
									// drops the activities above it in the task.
									startActivity(new Intent(SearchGroupInfoActivity.this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									finish();
								}
							});
							builder.create().show();
						}
						else {
							// A direct join opens the group conversation, keyed by the room id and
							// the group chat type.
							startActivity(new Intent(SearchGroupInfoActivity.this, ChatActivity.class).putExtra("extra_chat_with", roomID).putExtra("extra_chat_type",Constants.CHAT_TYPE_GROUP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							finish();	
						}
					} else {
						// Repeats the count check from doInBackground to tell the full-group case
						// apart from server errors.
						if (jxGroupChat.getCurrentCount()==jxGroupChat.getMaxCount()) {
							ToastUtils.showShort(SearchGroupInfoActivity.this, getResources().getString(R.string.groupchat_reached_max_count));	
						}
						else if (errorCode==1400) {
							ToastUtils.showShort(SearchGroupInfoActivity.this, getResources().getString(R.string.user_inOutcast));
						}
						else {
						    ToastUtils.showShort(SearchGroupInfoActivity.this, getResources().getString(R.string.send_application_fail));
						}
					}
				};
				
				@Override
				protected void onPreExecute() {
					showOrDismissProgress(true);
				}
			}.execute();
			}
		} else {
			ToastUtils.showShort(SearchGroupInfoActivity.this, getResources().getString(R.string.send_application_fail));
			getRoomInfo();
		}
	
	}
	

	/**
	 * Creates a non-cancelable LoadingDialog on first use and reuses it after that; show is
	 * skipped when the dialog is already visible, and dismiss is skipped when it was never
	 * created.
	 */
	private void showOrDismissProgress(boolean isShow) {
		if (isShow) {
			if (progressDialog == null) {
				progressDialog = new LoadingDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.show();
				
			} else {
				if (!progressDialog.isShowing())
					progressDialog.show();
			}
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			finish();
			break;
		case R.id.bt_join_group:
			// Only group chats are joined here; for a chat room (isOpen true) the button does
			// nothing.
			if (!isChatRoom) {
				joinGoupChat();				
			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);
		actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);	
		roomID=getIntent().getStringExtra("extra_group_id");
		roomSubject=getIntent().getStringExtra("extra_group_subject");
		// isOpen, false by default, marks the result as a chat room rather than a group chat.
		isChatRoom=getIntent().getExtras().getBoolean("isOpen", false);
		join_groupButton=(Button) findViewById(R.id.bt_join_group);
		subjecTextView=(TextView) findViewById(R.id.tv_subject_value);
		descTextView=(TextView) findViewById(R.id.tv_desc_value);
		adminTextView=(TextView) findViewById(R.id.tv_admin_name);
		subjecTextView.setText(roomSubject);
		if (isChatRoom) {
			join_groupButton.setText(R.string.join_chatroom);
		}
		else{
			join_groupButton.setText(R.string.join_muc);
		}
		join_groupButton.setOnClickListener(this);
		getRoomInfo();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog does not outlive the activity window if the screen closes
		// while a task is running.
		if (progressDialog!=null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

}
