/*
 * Collects a user name, a password and a repeated password, checks them on the main thread, and
 * creates an account on a background thread through JXImManager.Login. A click on the register
 * button runs the input checks in onClick, and register starts an AsyncTask only when every check
 * passes. That task shows a loading dialog that cannot be cancelled, calls
 * createAccountFromServer, and keeps any JXException error code in a field. It then dismisses the
 * dialog and picks a toast from the result, finishing the activity on success.
 */
package com.quavenia.im_demo.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.ToastUtils;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {

    private Button registerBtn;
    private EditText userNameText;
    private EditText passwordText;
    private EditText repasswordText;
    /**
     * Written in doInBackground on the worker thread and read in onPostExecute on the main thread.
     * AsyncTask runs these in that order, so the read sees the write. It only matters after a
     * failed attempt.
     */
    private int registerErrorCode = 0;
    /**
     * Created on first use and reused by later attempts.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        registerBtn = (Button) findViewById(R.id.btn_register);
        userNameText = (EditText) findViewById(R.id.edt_username);
        passwordText = (EditText) findViewById(R.id.edt_password);
        repasswordText = (EditText) findViewById(R.id.edt_repassword);

        registerBtn.setOnClickListener(this);
    }


    /**
     * 注册
     */
    private void register(final String username, final String password) {
        // 注册是耗时操作，所以要在子线程中进行
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground, so the dialog is up before the
                // request starts.
                showOrDismissProgress(true);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Success is signalled only by returning without a JXException; such an
                    // exception turns into false.
                    JXImManager.Login.getInstance().createAccountFromServer(username, password);
                    return true;
                } catch (JXException e) {
                    e.printStackTrace();
                    // Only a Boolean reaches onPostExecute, so the error code is passed through
                    // this field instead.
                    registerErrorCode = e.getErrorCode();
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean isSuccess) {
                showOrDismissProgress(false);
                if (isSuccess) {
                    ToastUtils.showShort(RegisterActivity.this,getResources().getString(R.string.register_success));
                    finish();
                } else {
                    // For example, code 1011 shows user_name_exist, 1012 shows illegal_username,
                    // and any other code, such as 1000, falls through to the generic register_fail
                    // message.
                    if (registerErrorCode == 1011) {
                        ToastUtils.showShort(RegisterActivity.this,getString(R.string.user_name_exist));
                    }else if(registerErrorCode == 1012){
                        ToastUtils.showShort(RegisterActivity.this,getString(R.string.illegal_username));
                    }else {
                        ToastUtils.showShort(RegisterActivity.this,getString(R.string.register_fail));
                    }
                }
            }
        }.execute();
    }

    private void showOrDismissProgress(boolean show) {
        // Showing reuses the existing dialog and calls show only when it is hidden, so repeated
        // calls never stack dialogs. Hiding does nothing if no dialog was ever created.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_register: {
                String username = userNameText.getText().toString();
                String password = passwordText.getText().toString();
                String repassword = repasswordText.getText().toString();

                /*
                 * 检测输入合法性
                 */
                if (TextUtils.isEmpty(username)) {
                    ToastUtils.showShort(RegisterActivity.this,R.string.username_empty);
                    return;
                }
                if (username.length() > 20) {
                    ToastUtils.showShort(RegisterActivity.this,R.string.username_too_long);
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.showShort(RegisterActivity.this, R.string.password_empty);
                    return;
                }
                // Accepted password length is 6 to 20 characters inclusive.
                if (password.length() < 6) {
                    ToastUtils.showShort(RegisterActivity.this, R.string.password_too_short);
                    return;
                }
                if (password.length() > 20) {
                    ToastUtils.showShort(RegisterActivity.this, R.string.password_too_long);
                    return;
                }
                if (TextUtils.isEmpty(repassword)) {
                    ToastUtils.showShort(RegisterActivity.this, R.string.repassword_empty);
                    return;
                }
                // Exact, case-sensitive comparison of the two password fields.
                if (!password.equals(repassword)) {
                    ToastUtils.showShort(RegisterActivity.this, R.string.repassword_wrong);
                    return;
                }
                register(username,password);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still open so it does not outlive the activity's window.
        showOrDismissProgress(false);
        super.onDestroy();
    }
}
