/*
 * Shows one user's profile, and the screen depends on whether the user name from the intent is in
 * DemoHelper's contact map. For a contact it shows the avatar and nickname, then fetches the
 * nickname from the IM server in the background; if it has changed, it saves it, notifies
 * listeners and returns it as the activity result. For anyone else it fills the name fields from a
 * vCard file named in the intent, or hides the nickname row, and the main button sends a friend
 * request instead of opening a chat. Delete, add, call and the nickname fetch all act on the
 * shared userName field, and the delete and add tasks share one progress dialog.
 */
package com.quavenia.im_demo.ui;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardException;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.db.NoticeDao;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.StringUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

public class UserInfoActivity extends BaseActivity {
	/**
	 * Created on first show and reused after that; onDestroy dismisses it so it does not outlive
	 * the window.
	 */
	private LoadingDialog progressDialog;
	private TextView usernameView, nickNametView, deleteView;
	private RelativeLayout nicknameLayout;
	private ImageView photoView, iv_deleteIcon;
	private Button sendmsgBtn, videoCallBtn;
	private Contact contact;
	private PopupWindow popupWindow;
	private boolean isFromChatWindow;
	/**
	 * Set once in onCreate; sendMsgBtn reads it to choose between opening a chat and sending a
	 * friend request.
	 */
	private boolean is_friend = false;
	/**
	 * Taken from the "extra_user_name" extra. In the vCard case the name view shows VCardUsername
	 * instead, but this field still drives every server call.
	 */
	String userName = null;
	private boolean isVCard = false;
	/**
	 * Filled by parseVCard from the FN and ORG properties; they stay null if parsing fails or
	 * neither property is present.
	 */
	String VCardUsername, VCardNickname;
	VCardParser parser = new VCardParser();
	VDataBuilder builder = new VDataBuilder();

	/**
	 * The first show builds a non-cancelable dialog, and later shows reuse it only if it is not
	 * already visible, so repeated calls never stack dialogs. Dismissing before any show does
	 * nothing.
	 */
	private void showOrDismissProgress(boolean isShow) {
		if (isShow) {
			if(progressDialog == null){
				progressDialog = new LoadingDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else {
				if(!progressDialog.isShowing()){
					progressDialog.show();
				}
			}
		} else {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
		}
	}
	
	@SuppressLint("InflateParams")
	private void toggleDeletePopup() {
		// Offsets come from dimension resources so the first show and every reshow use the same
		// position below the right header icon.
		int y = getResources().getDimensionPixelSize(R.dimen.popupwindow_locationy);
		int x = getResources().getDimensionPixelSize(R.dimen.popupwindow_locationx);
		// The first call inflates the popup, hides its register item and routes the delete item to
		// onClick; later calls only toggle the same window.
		if (popupWindow == null) {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mView = mInflater.inflate(R.layout.popupwindow_deltete_or_register, null);
			deleteView = (TextView) mView.findViewById(R.id.tv_delete);
			mView.findViewById(R.id.tv_register).setVisibility(View.GONE);
			deleteView.setVisibility(View.VISIBLE);
			deleteView.setOnClickListener(this);
			popupWindow = new PopupWindow(mView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			// Together with setOutsideTouchable, a background drawable lets a touch outside the
			// popup dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setAnimationStyle(R.style.popupwindowAnim);
			popupWindow.setOutsideTouchable(true);
			popupWindow.showAtLocation(actionbarRightView, Gravity.TOP | Gravity.RIGHT, x, y);
			popupWindow.update();
		} else {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAtLocation(actionbarRightView, Gravity.TOP | Gravity.RIGHT, x, y);
				popupWindow.update();
			}
		}
	}
	
	/**
	 * Asks for confirmation first. "No" does nothing; "yes" runs deleteFriend on a background
	 * thread, with the progress dialog shown in onPreExecute and dismissed in onPostExecute
	 * whatever the outcome.
	 */
	public void delete(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_to_delete);
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							JXImManager.Contact.getInstance().deleteFriend(userName);
						} catch (JXException e) {
							// A failed delete becomes a false result, so onPostExecute shows a
							// toast instead of leaving the screen.
							e.printStackTrace();
							Logger.e("delete friend fail !", e);
							return false;
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean success) {
						showOrDismissProgress(false);
						if (success) {
							Logger.d("delete friend :" + userName);

							// On success the contact list and conversation list are both
							// refreshed, and stored notices from this user are removed before the
							// screen is left.
							DemoHelper.getInstance().notifyContactChanged(true);
							DemoHelper.getInstance().notifyConversationListChange();

							NoticeDao.getInstance(UserInfoActivity.this).deleteMessage(userName);

							// When opened from a group chat the screen just finishes and returns
							// there. Otherwise it starts LauncherActivity with CLEAR_TOP, which
							// drops the activities above it if it is already in the stack.
							if (!getIntent().getBooleanExtra("isFromGroupChat", false)) {
								startActivity(new Intent(UserInfoActivity.this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							} else {
								finish();
							}

						} else {
							ToastUtils.showShort(UserInfoActivity.this, R.string.delete_friend_fail);
						}

						super.onPostExecute(success);
					}

					@Override
					protected void onPreExecute() {
						showOrDismissProgress(true);
					}
				}.execute();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Item 0 of the make_call_item array starts a voice call and item 1 a video call. Both pass
	 * userName and the outgoing direction, then finish so Back skips this screen.
	 */
	public void makeCall(){
		new AlertDialog.Builder(this).
			setItems(R.array.make_call_item, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						startActivity(new Intent(UserInfoActivity.this, CallActivity.class)
								.putExtra("extra_user_name", userName)
								.putExtra("extra_call_direction", Constants.CALL_OUT)
								.putExtra("extra_call_type", Constants.CALL_TYPE_VOICE));
						finish();
						break;
					case 1:
						startActivity(new Intent(UserInfoActivity.this, CallActivity.class)
								.putExtra("extra_user_name", userName)
								.putExtra("extra_call_direction", Constants.CALL_OUT)
								.putExtra("extra_call_type", Constants.CALL_TYPE_VIDEO));
						finish();
						break;
					default:
						break;
					}
				}
			}).create().show();
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_left:
				finish();
				break;
			case R.id.iv_right:
				delete();
				break;
			case R.id.btn_sendMsg:
				sendMsgBtn();
				break;
			case R.id.btn_video_call:
				makeCall();
				break;
			case R.id.tv_delete:
				toggleDeletePopup();
				delete();
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_user_info);
		// Only API 19 and above get a translucent status bar; the override below adds 20dp of top
		// padding to the header so it is not drawn under the bar.
		if(Build.VERSION.SDK_INT >= 19){
		    setTranslucentStatus();		
		}
		isFromChatWindow = getIntent().getBooleanExtra("fromChatWindow", false);
		userName = getIntent().getStringExtra("extra_user_name");
		sendmsgBtn = (Button) findViewById(R.id.btn_sendMsg);
		videoCallBtn = (Button) findViewById(R.id.btn_video_call);
		usernameView = (TextView) findViewById(R.id.tv_name);
		nickNametView = (TextView) findViewById(R.id.tv_nickname);
		nicknameLayout = (RelativeLayout) findViewById(R.id.rl_nickname);
		photoView = (ImageView) findViewById(R.id.iv_photo);
		iv_deleteIcon = (ImageView) findViewById(R.id.iv_right);
		
		findViewById(R.id.iv_left).setOnClickListener(this);
		findViewById(R.id.iv_right).setOnClickListener(this);
		sendmsgBtn.setOnClickListener(this);
		videoCallBtn.setOnClickListener(this);

		usernameView.setText(userName);
		
		Map<String, Contact> contacts = DemoHelper.getInstance().getContactList();
		// A null contact map is treated like a missing entry, so the user is then shown as a
		// non-contact.
		contact = contacts != null ? contacts.get(userName) : null;
		if (contact != null) {
			// The avatar resource is picked by CommonUtils from the hash code of the contact's
			// user name.
			photoView.setImageResource(CommonUtils.getContactResId(contact.getUsername().hashCode()));
			is_friend = true;
			sendmsgBtn.setText(R.string.send_message);
			// An empty or null nickname falls back to the user name, so the row is never blank.
			if(StringUtils.isNullOrEmpty(contact.getNickname())){
				nickNametView.setText(userName);
			} else {
				nickNametView.setText(contact.getNickname());
			}
			if(isFromChatWindow) {
				sendmsgBtn.setVisibility(View.GONE);
			}
			
			// The refresh runs only here because its onPostExecute dereferences contact, which is
			// non-null on this branch.
			new getNicknameTask().execute();
		} else {
			// Non-contacts may be shown from a shared vCard: both its extras are read only when
			// the user is not already a contact.
			isVCard = getIntent().getBooleanExtra("ISVCARD", false);
			if(isVCard) {
				parseVCard(getIntent().getStringExtra("VCARD_FILE_PATH"));
				nickNametView.setText(VCardNickname);
				usernameView.setText(VCardUsername);
			} else {
				nicknameLayout.setVisibility(View.GONE);
			}
			
			is_friend = false;
			sendmsgBtn.setText(R.string.add_contact);
			// Non-contacts cannot be called or deleted. The call button becomes INVISIBLE, which
			// keeps its space in the layout, while the delete icon is removed with GONE.
			videoCallBtn.setVisibility(View.INVISIBLE);
			iv_deleteIcon.setVisibility(View.GONE);
			
		}
		
	}

	@Override
	protected void onDestroy() {
		if (progressDialog!=null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Reads the file, URL-decodes it as UTF-8 ('+' becomes a space) and parses it into builder.
	 * For each VNode the first FN value goes to VCardUsername and the first ORG value to
	 * VCardNickname, so with several nodes the last node that has them wins. IO and parse failures
	 * only print a stack trace and leave both fields unchanged.
	 */
	public void parseVCard(String vCardPath) {
        try{
        	String vCardString = URLDecoder.decode(CommonUtils.readFile(vCardPath), "UTF-8");
        	Logger.d("vcard string = " + vCardString);
            boolean parsed= parser.parse(vCardString,"UTF-8",builder);
            if(!parsed) {
                throw new VCardException("Could not parse vCard file: " + vCardString);
            }else{
                Iterator vNodeList = builder.vNodeList.iterator();
                while(vNodeList.hasNext()){
                    VNode vNode = (VNode) vNodeList.next();
                    ArrayList<PropertyNode> propList = vNode.propList;
                    for (Iterator<PropertyNode> propIt = propList.iterator(); propIt.hasNext(); ) {
                        PropertyNode propertyNode = propIt.next();
                        if("FN".equals(propertyNode.propName)){
                            VCardUsername = propertyNode.propValue;
                            break;
                        }
                    }
                    for (Iterator<PropertyNode> propIt = propList.iterator(); propIt.hasNext(); ) {
                        PropertyNode propertyNode = propIt.next();
                        if("ORG".equals(propertyNode.propName)) {
                            VCardNickname = propertyNode.propValue;
                            break;
                        }
                    }
                }
            }
        }catch (IOException | VCardException e){
            e.printStackTrace();
        }
	}
	
	public void sendMsgBtn() {
		// Comparing against the signed-in user name blocks chatting with or adding oneself before
		// any network call.
		if(userName.equals(DemoHelper.getInstance().getUserName())) {
			ToastUtils.showShort(this, getString(R.string.can_not_add_oneself));
			return;
		}
		// A friend gets a single chat opened at once and this screen closes. Anyone else gets a
		// friend request sent in the background, and the success dialog's OK button returns to
		// LauncherActivity.
		if(is_friend) {
			startActivity(new Intent(this, ChatActivity.class).putExtra("extra_chat_with", userName).putExtra("extra_chat_type", Constants.CHAT_TYPE_SINGLE));
			finish();
		} else {
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						JXImManager.Contact.getInstance().addFriend(userName);
					} catch (JXException e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean success) {
					showOrDismissProgress(false);
					if (success) {
						AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
						builder.setMessage(R.string.userinfo_send_add_cantact);
						builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(UserInfoActivity.this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
								finish();
							}
						});
						builder.create().show();
					} else {
						ToastUtils.showShort(UserInfoActivity.this, getResources().getString(R.string.send_subscribe_fail));
					}
				}

				@Override
				protected void onPreExecute() {
					showOrDismissProgress(true);
				}
			}.execute();
		}
	}

	@TargetApi(19)
	@Override
	protected void setTranslucentStatus() {
		((RelativeLayout)findViewById(R.id.rl_user)).setPadding(0, CommonUtils.dip2px(this, 20), 0, 0);
		super.setTranslucentStatus();
	}
	
	/**
	 * Fetches the server nickname for userName. Only when it differs from the cached one does it
	 * update the view, the contact's nickname and sort letters, persist the contact, notify both
	 * lists and set RESULT_OK with "NICKNAME_CHANGED". If nothing changed, the activity result is
	 * left as it was.
	 */
	class getNicknameTask extends AsyncTask<Void, Void, Boolean> {
		String nickname = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				nickname = JXImManager.Contact.getInstance().getContactNickname(userName);
			} catch (JXException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if(success) {
				// A failed fetch returns false and leaves everything as it was; an equal nickname
				// also skips the save and the notifications.
				if(!nickname.equals(contact.getNickname())) {
					nickNametView.setText(nickname);
					contact.setNickname(nickname);
					contact.setSortLetters(DemoHelper.getSortLetter(nickname));
					DemoHelper.getInstance().saveOrUpdateContact(contact);
					
					DemoHelper.getInstance().notifyConversationListChange();
					DemoHelper.getInstance().notifyContactChanged(true);
					
					Intent intent = new Intent();
					intent.putExtra("NICKNAME_CHANGED", nickname);
					setResult(RESULT_OK, intent);
				}
			}
			super.onPostExecute(success);
		}
		
	}
}
