/*
 * Shows the logged-in user's profile: the username, an avatar chosen from the username's hash, and
 * a nickname. The nickname comes from the "user_nickname" preference or, when that is empty, is
 * fetched in the background. Tapping the nickname row opens an edit dialog whose confirm button
 * starts changeNicknameTask, and the dialog and the task share the newNickname and currentNickname
 * fields. A successful change updates the view and the cached preference together, and a progress
 * dialog covers the request until the task ends or the activity is destroyed.
 */
package com.quavenia.im_demo.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MeActivity extends BaseActivity{
	TextView nickNameTextView;
	TextView userNameTextView;
	RelativeLayout nickNameLayout;
	private ImageView photoView;
	private LoadingDialog progressDialog;

	private String currentNickname;
	private EditText alertdialogEditText;
	private String newNickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me);
		if(getActionBar() != null) {
			getActionBar().hide();
		}

		if (Build.VERSION.SDK_INT >= 19) {// android 4.4 space for status bar
			setTranslucentStatus();
		}

		nickNameLayout = (RelativeLayout) findViewById(R.id.rl_nickname);
		userNameTextView = (TextView) findViewById(R.id.tv_username);
		nickNameTextView = (TextView) findViewById(R.id.tv_nickname);
		photoView = (ImageView) findViewById(R.id.iv_photo);

		nickNameLayout.setOnClickListener(this);
		findViewById(R.id.iv_left).setOnClickListener(this);

		String userName = JXImManager.Login.getInstance().getLoginUsername();
		// The username's hashCode, or 0 for a null or empty name, is passed to
		// CommonUtils.getContactResId to pick the avatar resource.
		photoView.setImageResource(CommonUtils.getContactResId(TextUtils.isEmpty(userName)? 0 : userName.hashCode()));
		userNameTextView.setText(userName);

		// An empty cached nickname, which is the default, starts the background lookup below.
		currentNickname = (String)SharedPreferencesUtils.getParam(this, "user_nickname", "");

		if(TextUtils.isEmpty(currentNickname)) {
			// The username is shown until the lookup returns a nickname.
			nickNameTextView.setText(JXImManager.Login.getInstance().getLoginUsername());

			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {

					try {
						// Any exception is printed and turned into null, which onPostExecute
						// ignores.
						return JXImManager.Contact.getInstance().getCurrentUserNickname();
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}

				@Override
				protected void onPostExecute(String nickname) {

					// Only a successful, non-empty result is kept, cached and shown, on the UI
					// thread that reads it. On failure the username stays visible.
					if(!TextUtils.isEmpty(nickname)) {
						currentNickname = nickname;
						SharedPreferencesUtils.setParam(MeActivity.this, "user_nickname", currentNickname);
						nickNameTextView.setText(currentNickname);
					}
				}
			}.execute();
		} else {
			nickNameTextView.setText(currentNickname);
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rl_nickname:// 修改昵称
				changeNickName();
				break;
			case R.id.iv_left:
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		showOrDismissProgress(false);
		super.onDestroy();
	}


	/**
	 * 修改昵称
	 */
	private void changeNickName() {
		View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
		alertdialogEditText = (EditText)view.findViewById(R.id.edt_muc_dialog_text);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
		// The current nickname is pre-filled with the cursor placed after it, so "Tom" puts the
		// cursor at position 3.
		alertdialogEditText.setText(currentNickname);
		alertdialogEditText.setSelection(currentNickname.length());

		builder.setTitle(getString(R.string.change_nickname));

		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// The text goes into the field that changeNicknameTask reads. An empty entry shows
				// a toast and an unchanged one sends nothing, but the dialog closes on this button
				// in every case, so a rejected entry must be typed again.
				newNickname = alertdialogEditText.getText().toString();
				if(TextUtils.isEmpty(newNickname)) {
					ToastUtils.showShort(MeActivity.this, getString(R.string.nickname_is_empty));
				} else if(!newNickname.equals(currentNickname)) {
					new changeNicknameTask().execute();
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.create().show();
		// Timer runs its task on its own thread, so after 200 ms the keyboard call is posted to
		// the UI thread; the delay gives the newly shown dialog time to take focus.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showKeyboard();
					}
				});
			}
		}, 200);
	}

	/**
	 * Sends newNickname in the background between showing and hiding the progress dialog. A
	 * JXException records its code and yields false; code 1018 shows nickname_is_too_long and any
	 * other failure shows change_nickname_fial. On success the text view, currentNickname and the
	 * cached preference are all updated.
	 */
	class changeNicknameTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Stays 0 unless the request throws a JXException.
		 */
		int error_code = 0;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JXImManager.Contact.getInstance().setCurrentUserNickname(newNickname);
			} catch (JXException e) {
				error_code = e.getErrorCode();
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean isSuccess) {
			showOrDismissProgress(false);
			if(isSuccess) {
				nickNameTextView.setText(newNickname);
				currentNickname = newNickname;
				SharedPreferencesUtils.setParam(MeActivity.this, "user_nickname", currentNickname);
			} else {
				if(error_code == 1018) {
					ToastUtils.showShort(MeActivity.this, getString(R.string.nickname_is_too_long));
				} else {
					ToastUtils.showShort(MeActivity.this, getString(R.string.change_nickname_fial));
				}
			}
			super.onPostExecute(isSuccess);
		}

		@Override
		protected void onPreExecute() {
			showOrDismissProgress(true);
			super.onPreExecute();
		}
	};

	/**
	 * Creates the dialog once and reuses it, and Back cannot cancel it.
	 */
	private void showOrDismissProgress(boolean show) {
		if(show) {
			if(progressDialog == null) {
				progressDialog = new LoadingDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else if(!progressDialog.isShowing()) {
				progressDialog.show();
			}
		} else {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	@TargetApi(19)
	protected void setTranslucentStatus() {
		// Adds 20dp of top padding to the root layout so content sits below the translucent status
		// bar; onCreate calls this only on SDK 19 and above.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_me);
		layout.setPadding(0, CommonUtils.dip2px(this, 20), 0, 0);
		super.setTranslucentStatus();
	}

	public void showKeyboard(){
		// The field is set only after changeNickName has run, so this does nothing before the
		// first dialog opens.
		if(alertdialogEditText != null){
			alertdialogEditText.setFocusable(true);
			alertdialogEditText.setFocusableInTouchMode(true);
			alertdialogEditText.requestFocus();
			((InputMethodManager) alertdialogEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
	                .showSoftInput(alertdialogEditText, 0);
		}
	}
}
