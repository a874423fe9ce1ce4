/*
 * Runs the sign-in screen: it starts DemoService if that is not ready, pre-fills the last stored
 * username, checks input and network when the login button is pressed, and then logs in through
 * JXImManager. A successful login loads conversations and group chats, sets loginSuccess and opens
 * LauncherActivity. A failed login hides the progress dialog and shows a toast for the error code.
 * onDestroy relies on loginSuccess: unless a login succeeded, it stops DemoService.
 */
package com.quavenia.im_demo.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.services.DemoService;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;
import com.quavenia.im_demo.utils.ToastUtils;

public class LoginActivity extends BaseActivity {

	private ActionBar actionBar;

	private LoadingDialog progressDialog;

	private Button loginBtn;
	private EditText userNameText;
	private EditText passwordText;
	private TextView registerTextView;
	private TextView versionTextView;

	/**
	 * Set only in the login success callback; while it is still false, onDestroy stops
	 * DemoService.
	 */
	private boolean loginSuccess = false;
	private String lastUseName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		actionBar = getActionBar();
		actionBar.hide();
		setTranslucentStatus();

		// 启动聊天服务
		if (!DemoService.isReady) {
			Intent intent = new Intent(this, DemoService.class);
			startService(intent);
			Logger.e("start service!");
		}

		loginBtn = (Button) findViewById(R.id.btn_login);
		userNameText = (EditText) findViewById(R.id.edt_username);
		passwordText = (EditText) findViewById(R.id.edt_password);
		registerTextView = (TextView) findViewById(R.id.tv_register);
		versionTextView = (TextView) findViewById(R.id.tv_version);

		// 设置自动登录
		JXImManager.Login.getInstance().setAutoLogin(true);

		// 给注册文字加下划线
		TextPaint tp = registerTextView.getPaint();
		tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);

		getCurrentVersion();

		// 给控件设置监听
		loginBtn.setOnClickListener(this);
		registerTextView.setOnClickListener(this);

		// The field is pre-filled only when a name is stored, so an empty or missing value leaves
		// it as laid out.
		lastUseName = (String) SharedPreferencesUtils.getUserName(this);
		if (!StringUtil.isNullOrEmpty(lastUseName)) {
			userNameText.setText(lastUseName);
		}
	}

	/**
	 * Lowercases the username (for example "Alice" becomes "alice") and stores it before the
	 * request, so it is saved even when this attempt fails. The connection listener is added on
	 * every call and removed only in onDestroy.
	 */
	private void login(String username, String password) {

		final String loginUser = username.toLowerCase();

		SharedPreferencesUtils.setUserWhenLogin(this, loginUser);

		// A non-cancelable dialog blocks input until one of the two callbacks hides it.
		showOrDismissProgress(true);

		JXImManager.Login.getInstance().addConnectionListener(connectionListener);
		JXImManager.Login.getInstance().login(loginUser, password, new JXLoginCallback() {

			@Override
			public void onError(int errorCode, String message) {
				showOrDismissProgress(false);
				// Codes 1001, 1102, 1103 and 1104 each append their own reason string to
				// login_failed; any other code shows login_abnormal followed by the message from
				// the callback.
				switch (errorCode) {
					case 1001: {
						ToastUtils.showShort(LoginActivity.this, getString(R.string.login_failed)
								+ getString(R.string.login_error_disconnected));
						break;
					}
					case 1102: {
						ToastUtils.showShort(LoginActivity.this, getString(R.string.login_failed)
								+ getString(R.string.login_error_username));
						break;
					}
					case 1103: {
						ToastUtils.showShort(LoginActivity.this, getString(R.string.login_failed)
								+ getString(R.string.login_error_pwd));
						break;
					}
					case 1104: {
						ToastUtils.showShort(LoginActivity.this, getString(R.string.login_failed)
								+ getString(R.string.login_error_username_pwd));
						break;
					}
					default: {
						ToastUtils.showShort(LoginActivity.this, getString(R.string.login_abnormal) + message);
						break;
					}
				}
			}

			@Override
			public void onSuccess() {
				// Conversations and group chats are loaded before the screen switches, and
				// finish() then keeps Back from returning to the login form.
				JXImManager.Conversation.getInstance().loadAllConversations();
				JXImManager.GroupChat.getInstance().loadAllGroupChat();

				loginSuccess = true;

				showOrDismissProgress(false);
				startActivity(new Intent(LoginActivity.this, LauncherActivity.class));
				finish();
			}

		});
	}

	/**
	 * Creates the dialog on first use and reuses it afterwards; showing an already visible dialog
	 * is skipped, and hiding before it exists does nothing.
	 */
	private void showOrDismissProgress(boolean show) {
		if (show) {
			if (progressDialog == null) {
				progressDialog = new LoadingDialog(this);
				progressDialog.setMessage(getString(R.string.logining));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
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

	JXConnectionListener connectionListener = new JXConnectionListener() {

		@Override
		public void onReconnecting() {

		}

		@Override
		public void onDisconnectioned(int errorCode) {
		}

		@Override
		public void onConnected() {
		}
	};

	/**
	 * Shows the package's versionName with a "v" prefix, so "2.1" becomes "v2.1"; on any exception
	 * it prints the trace and leaves the text view unchanged.
	 */
	public void getCurrentVersion() {
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionTextView.setText("v" + info.versionName);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The checks run in order and stop at the first failure, so with both fields empty
			// only the username toast appears. login runs only with non-empty fields and an
			// available network.
			case R.id.btn_login: {// 登录
				String userName = userNameText.getText().toString();
				String password = passwordText.getText().toString();

				if (TextUtils.isEmpty(userName)) {
					ToastUtils.showShort(this, R.string.username_empty);
				} else if (TextUtils.isEmpty(password)) {
					ToastUtils.showShort(this, R.string.password_empty);
				} else if (!CommonUtils.isNetworkAvailable(this)) {
					ToastUtils.showShort(this, R.string.network_disable);
				} else {
					login(userName, password);
				}
				break;
			}
			case R.id.tv_register: {// 注册
				startActivity(new Intent(this, RegisterActivity.class));
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps it from outliving the activity's window.
		JXImManager.Login.getInstance().removeConnectionListener(connectionListener);

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (!loginSuccess) {
			stopService(new Intent(this, DemoService.class));
		}
		super.onDestroy();
	}
}
