/*
 * Shows one group chat's details and lets the current user manage it: group ID, subject, own
 * nickname, message-receive mode and a grid of members. onCreate loads the group synchronously
 * from the "extra_group_id" extra, finishes if nothing comes back, and sets up owner-only
 * controls. It then starts background refreshes of the members and the group details, and
 * registers three SDK listeners that onDestroy removes again. Each change the user asks for
 * (disband, quit, receive mode, nickname, subject, kick, blacklist) runs in an AsyncTask whose
 * onPostExecute updates the views. The fields oldsubject, oldnickname, currentCount, maxCount and
 * curPosition are shared by these tasks, the dialogs and the listeners, and hold the last values
 * shown.
 */
package com.quavenia.im_demo.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.GroupMenberAdapter;
import com.quavenia.im_demo.ui.views.ExpandGridView;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.StringUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * groupIdView displays the group ID; tapping switchModeView opens the receive-mode dialog.
	 */
	private TextView groupIdView,switchModeView;
	// 群组成员
	private List<JXMember> memberList = new ArrayList<JXMember>();
	/**
	 * Taken from the group details, in onCreate and again in refreshGroupInfo.
	 */
	private int maxCount;
	/**
	 * Set from the member list size in onCreate and refreshMemberList, and from the group details
	 * in refreshGroupInfo; the invite button compares it against maxCount.
	 */
	private int currentCount;
	// 群聊
	private JXGroupChat jxGroupChat;
	/**
	 * Indices into R.array.muc_operation, compared with the menu position chosen on long-press;
	 * they must follow that array's item order.
	 */
	private static final int ADD_BLACKLIST = 1;
	private static final int KICKOUT = 0;
	/**
	 * Source selector for refreshMemberList: FROM_SERVER makes one extra member call before the
	 * one whose result is kept.
	 */
	private static final int FROM_SERVER = 0;
	private static final int FROM_LOCAL = 1;
	/**
	 * Comes from the intent; the listeners compare event group IDs against it.
	 */
	private String groupID;
	/**
	 * Created on first use by showOrDismissProgress and reused afterwards.
	 */
	private LoadingDialog progressDialog;
	/**
	 * True only when the login user name equals the group owner; it gates disbanding, the
	 * blacklist row and the member long-press menu.
	 */
	private boolean isOwner = false;
	private Button leaveBtn;
	private Button inviteBtn;
	private ExpandGridView mucinfoGridView;
	private RelativeLayout muc_subjectLayout;
	private RelativeLayout muc_nicknameLayout;
	//temp data
	private String title = null;
	/**
	 * Last subject shown; the edit dialog pre-fills it and skips the request when the input equals
	 * it.
	 */
	private String oldsubject = null;
	private String newsubject = null;
	
	/**
	 * Last group nickname shown; it may be null or empty, in which case the user name is displayed
	 * instead.
	 */
	private String oldnickname = null;
	private String newnickname = null;
	private RelativeLayout muc_blacklistLayout;
	private TextView muc_subjectTextView;
	private TextView muc_nicknameTextView;
	private TextView muc_policeTextView;
	/**
	 * Edit field of the most recently opened edit dialog; showKeyboard reads it after a delay.
	 */
	private EditText alertdialogEditText;
	/**
	 * Passed to showEditAlert to choose which dialog to build.
	 */
	private final static int TYPE_EDIT_SUBJECT = 1;
	private final static int TYPE_EDIT_NICKNAME = 2;
	private GroupMenberAdapter infoAdapter;
	private boolean isfull = false;
	private String userName;
	/**
	 * Labels from R.array.recev_mode, indexed by curPosition.
	 */
	private String[] policeItem;
	
	/**
	 * SDK policy constant chosen in the receive-mode dialog and sent by setMessagePolicy.
	 */
	private int curPolicy;
	/**
	 * Position in the receive-mode list, 0 to 2; it doubles as the index into policeItem.
	 */
	private int curPosition;
	
	/**
	 * Message code handled by keyboardHandler.
	 */
	public static final int SHOW_KEYBOARD = 5;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_muc_info);
		actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
		mucinfoGridView = (ExpandGridView) findViewById(R.id.gv_mucinfo);
		muc_subjectLayout = (RelativeLayout) findViewById(R.id.rl_muc_subject);
		muc_nicknameLayout = (RelativeLayout) findViewById(R.id.rl_muc_nickname);
		muc_blacklistLayout = (RelativeLayout) findViewById(R.id.rl_blacklist);
		muc_subjectTextView = (TextView) findViewById(R.id.tv_muc_subject_value);
		muc_nicknameTextView = (TextView) findViewById(R.id.tv_muc_nickname_value);
		muc_policeTextView = (TextView) findViewById(R.id.tv_police);
		inviteBtn = (Button) findViewById(R.id.btn_invite);
		leaveBtn = (Button) findViewById(R.id.btn_leave);
		groupIdView = (TextView) findViewById(R.id.tv_groupId);
		switchModeView = (TextView) findViewById(R.id.tv_switchmode);
		switchModeView.setOnClickListener(this);

		// Same extra key this activity uses when starting InviteActivity.
		groupID = getIntent().getStringExtra("extra_group_id");

		try {
			// Runs on the main thread before any view is filled; a JXException leaves jxGroupChat
			// null, which the next check handles.
			jxGroupChat = JXImManager.GroupChat.getInstance().getGroupChatDetails(groupID, true, false);
		} catch (JXException e) {
			e.printStackTrace();
		}
		userName = DemoHelper.getInstance().getUserName();

		// Null means the group is unknown or the load failed; returning right after finish keeps
		// the rest of onCreate from dereferencing it.
		if (jxGroupChat == null) { 
			curPosition = 0;
			ToastUtils.showShort(GroupInfoActivity.this,
					getResources().getString(R.string.this_group_not_exist));
			finish();
			return;
		}
		Logger.e("owner = " + jxGroupChat.getOwner() + " , group id :" + jxGroupChat.getGroupId());

		if (userName.equals(jxGroupChat.getOwner())) {
			isOwner = true;
		}

		groupIdView.setText(jxGroupChat.getGroupId());

		oldsubject = jxGroupChat.getSubject();
		muc_subjectTextView.setText(oldsubject);
		
		// The owner sees the dissolve label and always gets the invite button. Other members see
		// invite only if the group allows it, plus the leave label. The blacklist row is made
		// INVISIBLE, so it keeps its space but cannot be seen.
		if (isOwner) {
			leaveBtn.setText(R.string.dissolution_muc);
			inviteBtn.setVisibility(View.VISIBLE);
		} else {
			if(jxGroupChat.isCanInvite()){
				inviteBtn.setVisibility(View.VISIBLE);
			}else{
				inviteBtn.setVisibility(View.GONE);
			}
			leaveBtn.setText(R.string.leave_muc);
			muc_blacklistLayout.setVisibility(View.INVISIBLE);
		}
		oldnickname = jxGroupChat.getNickName();
		// With no group nickname set, the user's own name is shown instead.
		if (StringUtils.isEmpty(oldnickname)) {
			muc_nicknameTextView.setText(userName);
			Logger.e("username = " + userName);
		} else {
			muc_nicknameTextView.setText(oldnickname);
			Logger.e("nickname = " + oldnickname);
		}

		policeItem = getResources().getStringArray(R.array.recev_mode);
		// Maps SDK policy to list position: RECANDTIPS gives 0, NOTREC gives 1, RECOUNTIPS gives
		// 2. This must stay the reverse of the switch in showSwitchModeDialog and match the order
		// of recev_mode. Any other policy leaves curPosition at 0 and the label unset.
		switch (jxGroupChat.getPolicy()) {
		case JXImManager.GroupChat.MESSAGE_POLICY_RECANDTIPS:
			curPosition = 0;
			muc_policeTextView.setText(policeItem[0]);
			break;
		case JXImManager.GroupChat.MESSAGE_POLICY_RECOUNTIPS:
			curPosition = 2;
			muc_policeTextView.setText(policeItem[2]);
			break;
		case JXImManager.GroupChat.MESSAGE_POLICY_NOTREC:
			curPosition = 1;
			muc_policeTextView.setText(policeItem[1]);
			break;
		default:
			break;
		}

		try {
			// On a JXException the empty list from the field initializer remains, so the adapter
			// still gets a non-null list.
			memberList = JXImManager.GroupChat.getInstance().getGroupChatMembers(jxGroupChat.getGroupId(),false);
		} catch (JXException e) {
			e.printStackTrace();
		}

		infoAdapter = new GroupMenberAdapter(this, memberList);
		mucinfoGridView.setAdapter(infoAdapter);

		title = getResources().getString(R.string.muc_info);
		// With 5 members the title reads title + " (5)".
		actionbarTitleView.setText(title + " (" + memberList.size() + ")");
		currentCount = memberList.size();
		maxCount = jxGroupChat.getMaxCount();
		if (currentCount == maxCount) {
			isfull = true;
		}

		inviteBtn.setOnClickListener(this);
		leaveBtn.setOnClickListener(this);
		mucinfoGridView.setOnItemClickListener(this);
		mucinfoGridView.setOnItemLongClickListener(this);
		muc_subjectLayout.setOnClickListener(this);
		muc_nicknameLayout.setOnClickListener(this);
		muc_blacklistLayout.setOnClickListener(this);
		// Both refreshes run in the background and may finish in either order; each rewrites
		// currentCount.
		refreshMemberList(FROM_SERVER); 
		refreshGroupInfo();
		
		// Registered only after the views exist, because the callbacks touch them; onDestroy
		// removes these same instances.
		JXImManager.GroupChat.getInstance().addMemberEventListener(memberEventListener);
		JXImManager.GroupChat.getInstance().addGroupEventListener(groupEventListener);
		JXImManager.GroupChat.getInstance().addGroupSubjectEventListener(groupSubjectEventListener);

	}

	@Override
	protected void onDestroy() {

		// Dismissing here keeps a loading dialog from outliving the activity window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// Without removal the SDK would keep calling into a destroyed activity and keep it
		// reachable.
		JXImManager.GroupChat.getInstance().removeMemberEventListener(memberEventListener);
		JXImManager.GroupChat.getInstance().removeGroupEventListener(groupEventListener);
		JXImManager.GroupChat.getInstance().removeGroupSubjectEventListener(groupSubjectEventListener);
		
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.iv_left:
			finish();
			break;
		
		case R.id.tv_switchmode:
			showSwitchModeDialog();
			break;

		case R.id.rl_muc_subject:
			showEditAlert(TYPE_EDIT_SUBJECT);
			break;

		case R.id.rl_muc_nickname:
			showEditAlert(TYPE_EDIT_NICKNAME);
			break;

		case R.id.rl_blacklist:
			startActivity(new Intent(this, BlackListActivity.class)
					.putExtra("groupID", jxGroupChat.getGroupId()));
			break;
		case R.id.btn_invite:

			// Uses the count kept current by the refresh methods; at or above maxCount the invite
			// screen is not opened.
			if (currentCount >= maxCount) {
				ToastUtils.showShort(this, getString(R.string.invite_failed_full));
				return;
			}

			startActivity(new Intent(this, InviteActivity.class).putExtra("extra_group_id", jxGroupChat.getGroupId())); 
			break;
		case R.id.btn_leave:
			leaveOrDissolution();
			break;
		default:
			break;

		}
	}

	// group chat
	private void dissolutionRoom() {
		// Disbands the group in the background with the loading dialog shown. On success it starts
		// LauncherActivity with CLEAR_TOP, which removes activities above it in the task; on
		// failure it shows a toast.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				showOrDismissProgress(true);
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					JXImManager.GroupChat.getInstance().disband(jxGroupChat.getGroupId());
				} catch (JXException e) {
					Logger.e("disband GroupChat fial", e);
					e.printStackTrace();
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				showOrDismissProgress(false);
				if (result) {
					startActivity(new Intent(GroupInfoActivity.this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				} else {
					ToastUtils.showShort(GroupInfoActivity.this, getResources().getString(R.string.dissolution_muc_failed));
				}
			}
		}.execute();


	}

	

	/**
	 * Quits the group in the background. On success it returns to LauncherActivity with CLEAR_TOP,
	 * tells DemoHelper the groups changed, and finishes this screen. On failure onPostExecute only
	 * dismisses the loading dialog.
	 */
	private void leaveMuc() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				showOrDismissProgress(true);
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					JXImManager.GroupChat.getInstance().quit(jxGroupChat.getGroupId());
				} catch (JXException e) {
					ToastUtils.showShort(GroupInfoActivity.this, getString(R.string.leave_muc_failed));
					e.printStackTrace();
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				showOrDismissProgress(false);
				if (result) {
					startActivity(new Intent(GroupInfoActivity.this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					DemoHelper.getInstance().notifyGroupChanged(result);
					GroupInfoActivity.this.finish();
				}
			}
		}.execute();

	}

	/**
	 * Confirmation dialog whose title and action both depend on isOwner: owners disband the group,
	 * other members leave it.
	 */
	private void leaveOrDissolution() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								dialogInterface.dismiss();
								if (isOwner) {
									dissolutionRoom();
								} else {
									leaveMuc();
								}
							}
						}).setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
									}
								}).create();
		if (isOwner) {
			alertDialog.setTitle(R.string.dissolution_muc);
		} else {
			alertDialog.setTitle(R.string.leave_muc);
		}

		alertDialog.show();
	}

	

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * showKeyboard runs on the UI thread after the delay set in showEditAlert.
	 */
	private Handler keyboardHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SHOW_KEYBOARD:
				showKeyboard();
				break;

			default:
				break;
			}

		}
	};
	
	
	/**
	 * Reloads the group details in the background and, on success, refreshes the subject, nickname
	 * and counts. On failure the values from onCreate stay in place.
	 */
	private void refreshGroupInfo() {

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The shared jxGroupChat is reassigned on the worker thread; if the call
					// throws, the previous object is kept.
					jxGroupChat = JXImManager.GroupChat.getInstance().getGroupChatDetails(groupID, false, true);
				} catch (JXException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				if(result){
					oldsubject = jxGroupChat.getSubject();
					muc_subjectTextView.setText(oldsubject);
					oldnickname = jxGroupChat.getNickName();
					muc_nicknameTextView.setText(StringUtils.isEmpty(oldnickname) ? userName : oldnickname);
					
					// Here the count comes from the group details, while refreshMemberList uses
					// the list size; whichever task finishes last sets the value.
					currentCount = jxGroupChat.getCurrentCount();
					maxCount = jxGroupChat.getMaxCount();
					if (currentCount == maxCount) {
						isfull = true;
					}
				}

			}
		}.execute();
	}
	
	
	
	/**
	 * synchronized only covers creating and starting the task; the fetches themselves run on the
	 * AsyncTask thread. Any exception, including one from the blacklist call, returns null.
	 * onPostExecute then leaves the grid, title and count untouched.
	 */
	private synchronized void refreshMemberList(final int from) {
		new AsyncTask<Void, Void, List<JXMember>>(){

			List<JXMember>refreshList = new ArrayList<>();
			
			@Override
			protected List<JXMember> doInBackground(Void... strings) {

				try {
					
					if(from == FROM_SERVER){
						// This result is discarded; the list kept comes from the call on the next
						// line.
						JXImManager.GroupChat.getInstance().getGroupChatMembers(jxGroupChat.getGroupId(), false);
						refreshList = JXImManager.GroupChat.getInstance().getGroupChatMembers(jxGroupChat.getGroupId(),true);
					}else{
						refreshList = JXImManager.GroupChat.getInstance().getGroupChatMembers(jxGroupChat.getGroupId(),true);
						Logger.e("local memberlist : " + refreshList);
					}
					
					// Only the owner fetches the blacklist from the server; the SDK stores it,
					// and the blacklist screen reads it locally. Only the owner can reach that
					// screen, because non-owners have that row hidden in onCreate.
					if (isOwner) {
						JXImManager.GroupChat.getInstance().getBlacklist(groupID,true);
					}
					
				}catch(Exception e){
					Logger.e("get memberList error");
					return null;
				}
				
				return refreshList;
			}

			@Override
			protected void onPostExecute(final List<JXMember> list) {
				 
				// On success the returned list is the same object as refreshList, so either name
				// refers to the new members.
				if(list != null){
					Logger.d("refresh member list = "+refreshList);
					actionbarTitleView.setText(title + " (" + refreshList.size() + ")");
					infoAdapter.refresh(refreshList);
					currentCount = refreshList.size();
				}
				
				
			}
			
		}.execute();
	}

	/**
	 * Inflates the text-entry view and keeps its EditText in a field for showKeyboard. It then
	 * hands the builder to modifySubject or modifyNickname, which set the title and buttons and
	 * show the dialog; any type other than subject goes to the nickname path.
	 */
	@SuppressLint("InflateParams")
	private void showEditAlert(int type) {
		View view = LayoutInflater.from(GroupInfoActivity.this).inflate(
				R.layout.alert_dialog_text_entry, null);
		this.alertdialogEditText = (EditText) view
				.findViewById(R.id.edt_muc_dialog_text);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				GroupInfoActivity.this).setView(view);

		if (TYPE_EDIT_SUBJECT == type) {
			modifySubject(builder);
		} else {
			modifyNickname(builder);
		}
		
		// The 200 ms delay lets the dialog window come up before focus and the soft keyboard are
		// requested.
		Message msg = new Message();
		msg.what = GroupInfoActivity.SHOW_KEYBOARD;
		keyboardHandler.sendMessageDelayed(msg, 200);
	}
	
	/**
	 * There is one shared, non-cancelable dialog, and calls are not counted: a single false call
	 * hides it however many true calls came before. Dismissing before the dialog is first created
	 * does nothing.
	 */
	private void showOrDismissProgress(boolean show) {
		if (show) {
			if (progressDialog == null) {
				progressDialog = new LoadingDialog(GroupInfoActivity.this);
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
	 * Single-choice list over recev_mode with the current position checked. Tapping an item only
	 * moves curPosition; OK maps it to a policy and sends it in the background; Cancel or a failed
	 * request restores the earlier position. Example: current 1 (NOTREC), tap 2, OK sets
	 * RECOUNTIPS; if setMessagePolicy throws, curPosition returns to 1 and the label shows
	 * policeItem[1].
	 */
	private void showSwitchModeDialog(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		View dialogView = View.inflate(this,  R.layout.hvc_dialog_video_quality, null);
		ListView listView = (ListView) dialogView.findViewById(R.id.lv_dialog_video);
		listView.setDivider(new ColorDrawable(Color.parseColor("#BE8B5E")));
		listView.setDividerHeight(CommonUtils.dip2px(this,1));
		// Built from the same array as policeItem, so list positions and label indices agree.
		ArrayAdapter adapter = new ArrayAdapter<>(this,R.layout.hvc_dialog_item_video,getResources().getStringArray(R.array.recev_mode));
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(curPosition, true);
		
		// Snapshot taken when the dialog opens, used to undo item taps on cancel or failure.
		final int oldPosition = curPosition;
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				curPosition = position;
			}
		});
		
		builder.setView(dialogView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Reverse of the mapping in onCreate; the default branch keeps whatever curPolicy
				// held before.
				switch (curPosition) {
				case 0:
					curPolicy = JXImManager.GroupChat.MESSAGE_POLICY_RECANDTIPS;
					break;
				case 1:
					curPolicy = JXImManager.GroupChat.MESSAGE_POLICY_NOTREC;
					break;
				case 2:
					curPolicy = JXImManager.GroupChat.MESSAGE_POLICY_RECOUNTIPS;
					break;
				default:
					break;
				}

				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							JXImManager.GroupChat.getInstance().setMessagePolicy(
									jxGroupChat.getGroupId(), userName, curPolicy);
						} catch (JXException e) {
							e.printStackTrace();
							return false;
						}

						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {

						if (result) {
							muc_policeTextView.setText(policeItem[curPosition]);
							ToastUtils.showShort(GroupInfoActivity.this,
									getResources().getString((R.string.change_policy_success)));
						} else {
							curPosition = oldPosition;
							muc_policeTextView.setText(policeItem[curPosition]);
							ToastUtils.showShort(GroupInfoActivity.this,
									getResources().getString(R.string.change_policy_fail));
						}
					}
				}.execute();
			}
		});
		// Item taps have already changed curPosition, so Cancel has to put it back.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				curPosition = oldPosition;
				dialog.dismiss();
			}
		});

		builder.show();
		
		
	}
	/**
	 * Pre-fills the current nickname with the cursor at its end. OK skips unchanged input and
	 * rejects blank input before any request is made, then sends the nickname in the background.
	 */
	public void modifyNickname(AlertDialog.Builder builder) {

		alertdialogEditText.setText(oldnickname);
		// the group nickname may be unset
		alertdialogEditText.setSelection(oldnickname == null ? 0 : oldnickname.length());

		builder.setTitle(getString(R.string.muc_nickname));
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						newnickname = alertdialogEditText.getText().toString();

						// equals is called on the input, which is never null, so a null
						// oldnickname counts as changed.
						if (newnickname.equals(oldnickname)) {
							return;
						}
						if (StringUtils.isBlank(newnickname)) {
							ToastUtils.showShort(GroupInfoActivity.this,
									getString(R.string.group_nickname_is_empty));
							return;
						}

						new AsyncTask<Void, Void, Boolean>() {

							// Written on the worker thread when the call throws, and read in
							// onPostExecute to pick the message.
							int errorCode = 0;

							@Override
							protected Boolean doInBackground(Void... voids) {

								try {
									JXImManager.GroupChat.getInstance().setNickname(jxGroupChat.getGroupId(), newnickname);
								} catch (JXException e) {
									Logger.e("set nickname execpte!", e);
									errorCode = e.getErrorCode();
									e.printStackTrace();
									return false;
								}
								return true;
							}

							@Override
							protected void onPostExecute(Boolean result) {
								if (result) {
									// The inner check makes the update a no-op if oldnickname
									// already matches.
									muc_nicknameLayout.post(new Runnable() {
										@Override
										public void run() {

											if (newnickname != null
													&& !newnickname
															.equals(oldnickname)) {
												muc_nicknameTextView
														.setText(newnickname);
												oldnickname = newnickname;
											}
										}
									});

									ToastUtils.showShort(
											GroupInfoActivity.this,
											getString(R.string.change_group_nickname_success));
									// Reloads the members from local storage so the grid shows the
									// new nickname.
									refreshMemberList(FROM_LOCAL);

								} else {

									// One specific SDK error code gets a dedicated length message;
									// every other code gets the generic failure toast.
									if (errorCode == 1405) {
										ToastUtils.showShort(
												GroupInfoActivity.this,
												getString(R.string.group_nickname_length_over_20));
									} else {
										ToastUtils
												.showShort(
														GroupInfoActivity.this,
														getString(R.string.change_group_nickname_failed));
									}
								}

								super.onPostExecute(result);
							}
						}.execute();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/* Do nothing */
					}
				});

		builder.create().show();
	}

	public void modifySubject(AlertDialog.Builder builder) {

		// Non-owners need the group's change-subject permission. Returning here means no dialog is
		// created or shown.
		if (!jxGroupChat.isCanChangeSubject() && !isOwner) {
			ToastUtils.showShort(this,getResources().getString(R.string.cannot_change_subject));
			return;
		}
		alertdialogEditText.setText(oldsubject);
		alertdialogEditText.setSelection(oldsubject == null ? 0 : oldsubject.length());

		builder.setTitle(getString(R.string.muc_subject));
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						newsubject = alertdialogEditText.getText().toString();

						if (newsubject.equals(oldsubject)) {
							return;
						}

						if (StringUtils.isBlank(newsubject)) {
							ToastUtils.showShort(GroupInfoActivity.this,
									getString(R.string.group_subject_is_empty));
							return;
						}

						new AsyncTask<Void, Void, Boolean>() {

							int errorCode = 0;
							@Override
							protected Boolean doInBackground(Void... voids) {

								try {
									
									JXImManager.GroupChat.getInstance().setSubject(
											jxGroupChat.getGroupId(), newsubject);

								} catch (JXException e) {
									Logger.e("set subject execpte!", e);
									e.printStackTrace();
									errorCode = e.getErrorCode();
									return false;
								}

								return true;
							}

							@Override
							protected void onPostExecute(Boolean result) {

								if (result) {
									muc_subjectLayout.post(new Runnable() {
										@Override
										public void run() {

											if (newsubject != null
													&& !newsubject
															.equals(oldsubject)) {
												muc_subjectTextView
														.setText(newsubject);
												oldsubject = newsubject;
											}
										}
									});
									// Lets other screens that show group data know the subject
									// changed.
									DemoHelper.getInstance().notifyGroupChanged(true);
									ToastUtils.showShort(GroupInfoActivity.this,
											getString(R.string.change_subject_success));

								} else {
									// Two SDK error codes get dedicated messages; any other code
									// falls back to the generic failure toast.
									if (errorCode == 1015) {
										ToastUtils
												.showShort(
														GroupInfoActivity.this,
														getString(R.string.group_subject_contain_illegal_charactor));
									} else if (errorCode == 1017) {
										ToastUtils
												.showShort(
														GroupInfoActivity.this,
														getString(R.string.muc_subject_too_long));
									}else{
										ToastUtils
										.showShort(
												GroupInfoActivity.this,
												getString(R.string.change_subject_failed));
									}
								}

								super.onPostExecute(result);
							}
						}.execute();;
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						/* Do nothing */
					}
				});

		builder.create().show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position,
			long id) {

		
	}

	/**
	 * Only the owner, long-pressing another member, gets the menu. The chosen index is matched
	 * against KICKOUT or ADD_BLACKLIST and opens a non-cancelable confirmation that runs the
	 * request with the loading dialog shown. Success reloads the local member list. Returns true
	 * only when the menu is shown, so other long-presses are not consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

		final String name = ((JXMember) infoAdapter.getItem(position)).getUserName();

		// Compared with the helper's user name, so the owner cannot act on their own item.
		if (!name.equals(DemoHelper.getInstance().getUserName())) {

			if (isOwner) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setItems(R.array.muc_operation,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, int which) {

								// A new builder for the confirmation, separate from the menu
								// builder above.
								AlertDialog.Builder builder = new AlertDialog.Builder(
										GroupInfoActivity.this);
								builder.setCancelable(false);
								switch (which) {
								case KICKOUT:
									builder.setTitle(getString(R.string.ask)
											+ name
											+ getString(R.string.kick));
									builder.setPositiveButton(
											R.string.sure,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {

													new AsyncTask<Void, Void, Boolean>() {

														@Override
														protected Boolean doInBackground(Void... voids) {

															try {
																JXImManager.GroupChat.getInstance().kickOut(jxGroupChat.getGroupId(),
																				name);
															} catch (JXException e) {
																e.printStackTrace();
																return false;
															}

															return true;
														}

														@Override
														protected void onPostExecute(Boolean result) {

															showOrDismissProgress(false);
															if (result) {
																refreshMemberList(FROM_LOCAL);
																ToastUtils.showShort(GroupInfoActivity.this,
																		getString(R.string.kicked_success));
															} else {
																ToastUtils.showShort(GroupInfoActivity.this,
																		getString(R.string.kicked_failed));
															}
														};

														@Override
														protected void onPreExecute() {
															showOrDismissProgress(true);
														}
													}.execute();

												}
											});
									builder.setNegativeButton(
											R.string.cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													/* Do nothing */
												}
											});
									break;

								case ADD_BLACKLIST:
									builder.setTitle(getString(R.string.ask)
											+ name
											+ getString(R.string.add_blacklist));
									builder.setPositiveButton(
											R.string.sure,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {

													new AsyncTask<Void, Void, Boolean>() {

														@Override
														protected Boolean doInBackground(Void... voids) {

															try {
																JXImManager.GroupChat.getInstance().addToBlacklist(jxGroupChat.getGroupId(), name);
															} catch (JXException e) {
																e.printStackTrace();
																return false;
															}

															return true;
														}


														@Override
														protected void onPostExecute(Boolean result) {

															showOrDismissProgress(false);
															if (result) {
																refreshMemberList(FROM_LOCAL);
																ToastUtils.showShort(GroupInfoActivity.this,
																		getString(R.string.add_blacklist_success));
															} else {
																ToastUtils.showShort(GroupInfoActivity.this,
																		getString(R.string.add_blacklist_failed));
															}
														};

														@Override
														protected void onPreExecute() {
															showOrDismissProgress(true);
														}

													}.execute();
												}
											});
									builder.setNegativeButton(
											R.string.cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													/* Do nothing */
												}
											});
									break;
								default:
									break;
								}

								builder.create().show();
							}
						});

				builder.create().show();
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Any membership change reloads the local member list. A kick or ban of the logged-in user
	 * from this group finishes the activity instead.
	 */
	private GroupMemberEventListener memberEventListener = new GroupMemberEventListener() {
		
		@Override
		public void onNicknameChanged(String groupId, String username, String oldNickname,String newNickname) {
			Logger.e("on nick name change");
			refreshMemberList(FROM_LOCAL);
		}
		
		@Override
		public void onQuitted(String groupId, String username) {
			Logger.e("on quitted");
			refreshMemberList(FROM_LOCAL);
		}
		
		@Override
		public void onKickOut(String groupId, String username,String operator, String reason) {
			Logger.e("on kick out");
			// Both the user and the group must match; a kick in another group, or of another user,
			// falls through to a reload.
			if (username.equals(JXImManager.Login.getInstance().getLoginUsername())
					&& groupId
							.equals(groupID)) { 
					finish();
			} else {
				refreshMemberList(FROM_LOCAL);
			}
		}
		
		@Override
		public void onJoined(String groupId, String username) {
			Logger.e("on joined ");
			refreshMemberList(FROM_LOCAL);
		}
		
		@Override
		public void onBanned(String groupId, String username, String operator,String reason) {
			Logger.e("on banned ");
			if (username.equals(JXImManager.Login.getInstance().getLoginUsername())
					&& groupId.equals(groupID)) { // banned to group chat
				finish();
			} else {
				refreshMemberList(FROM_LOCAL);
			}
			
		}
	};

	/**
	 * Of these callbacks only onDisband acts: a disband of this group closes the screen.
	 */
	GroupEventListener groupEventListener = new GroupEventListener() {

		@Override
		public void onInvitationReceived(String groupId, String username,String inviter, String reason) {

		}

		@Override
		public void onDisband(String groupId, String operator) {

			if (groupId.equals(groupID)) { // disband
				finish();
			}

		}

		@Override
		public void onApplicationReceived(String groupId, String applicant,String reason) {

		}

		@Override
		public void onApplicationRefused(String groupId, String groupName,String rejectedName, String reason) {
			
		}
		
		@Override
		public void onApplicationApproved(String groupId, String groupName,String acceptedName) {
			
		}

		@Override
		public void onGroupAsynced() {
			
		}
	};
	
	
	/**
	 * Subject changes made elsewhere are shown here and stored in oldsubject, so the edit dialog
	 * pre-fills the new value and the unchanged check uses it.
	 */
	GroupSubjectEventListener groupSubjectEventListener = new GroupSubjectEventListener() {
		
		@Override
		public void onChanged(String groupId, String operator,final String newSuject) {
			if (groupId.equals(groupID)) { // changed subject
				
				// runOnUiThread posts the update to the UI thread, or runs it at once if already
				// there.
				GroupInfoActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						oldsubject = newSuject;
						muc_subjectTextView.setText(oldsubject);
					}
				});
			}
			
		}
	};
	
	/**
	 * The null check covers a delayed message that arrives before any edit dialog has been built.
	 * The field must be focusable and hold focus before showSoftInput can show the keyboard for
	 * it.
	 */
	public void showKeyboard(){
		if (alertdialogEditText != null) {
			alertdialogEditText.setFocusable(true);
			alertdialogEditText.setFocusableInTouchMode(true);
			alertdialogEditText.requestFocus();
			((InputMethodManager) alertdialogEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(alertdialogEditText, 0);
		}
	}

}
