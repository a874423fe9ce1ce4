/*
 * Collects a feedback title and body and sends them through reportBugs, with a checkbox that
 * chooses whether logs are uploaded. The send action calls feed, which checks the title, shows a
 * blocking progress dialog and passes a callback that dismisses it. Success closes the screen,
 * while an error keeps it open with the typed text intact. feedback repeats the same check and
 * call without the surrounding catch.
 */
package com.quavenia.im_demo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.StringUtils;
import com.quavenia.im_demo.utils.ToastUtils;

public class FeedBackActivity extends BaseActivity {

    EditText contentText;
    EditText titleText;
    CheckBox uploadBox;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);

        actionbarTitleView.setText(getString(R.string.feedback));
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        actionbarRightView.setVisibility(View.GONE);
        actionbarRightTextView.setVisibility(View.VISIBLE);
        actionbarRightTextView.setText(getString(R.string.send));

        titleText = (EditText) findViewById(R.id.edt_title);
        contentText = (EditText) findViewById(R.id.edt_content);
        uploadBox = (CheckBox) findViewById(R.id.cbx_upload_log);
        contentText.setOnClickListener(this);
        // Log upload starts enabled; the box state is read only at send time.
        uploadBox.setChecked(true);

    }

    /**
     * 反馈问题
     */
    private void feedback() {
        String content = contentText.getText().toString();
        String title = titleText.getText().toString();
        // Only the title is checked, so the content may be empty; a title such as "abcd" has
        // length 4 and is refused, so at least 5 characters are needed.
        if(StringUtils.isNullOrEmpty(title)) {
            ToastUtils.showShort(this, getString(R.string.feedback_empty));
            return;
        }else if (title.length() < 5) {
            ToastUtils.showShort(this, getString(R.string.feedback_too_short));
            return;
        }
        
        showOrDismissProgress(true);
        JXImManager.getInstance().reportBugs(title,
                content, uploadBox.isChecked(), new JXCallback() {
                    @Override
                    public void onSuccess() {
                        FeedBackActivity.this.showOrDismissProgress(false);
                        ToastUtils.showShort(FeedBackActivity.this, getString(R.string.feedback_succeed));
                        FeedBackActivity.this.finish();
                    }

                    @Override
                    public void onError(int errorCode, String reason) {
                        FeedBackActivity.this.showOrDismissProgress(false);
                        ToastUtils.showShort(FeedBackActivity.this, getString(R.string.feedback_failed));
                    }


                });
    }

	/**
	 * Same single-dialog pattern as elsewhere: one LoadingDialog that neither the back key nor an
	 * outside touch can close, and a hide before it exists is a no-op.
	 */
	private void showOrDismissProgress(boolean show){
		if (show){
			if(progressDialog == null){
				progressDialog = new LoadingDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			} else if(!progressDialog.isShowing()){
				progressDialog.show();
			}
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

    public void feed(){
        String content = contentText.getText().toString();
        String title = titleText.getText().toString();
        if(StringUtils.isNullOrEmpty(title)) {
            ToastUtils.showShort(this, getString(R.string.feedback_empty));
            return;
        }else if (title.length() < 5) {
            ToastUtils.showShort(this, getString(R.string.feedback_too_short));
            return;
        }
        showOrDismissProgress(true);
        // An exception thrown by the call itself, rather than one reported through onError, is
        // caught so the dialog is taken down and the failure is shown.
        try {
            JXImManager.getInstance().reportBugs(title, content, uploadBox.isChecked(), new JXCallback() {
                @Override
                public void onSuccess() {
                    FeedBackActivity.this.showOrDismissProgress(false);
                    ToastUtils.showShort(FeedBackActivity.this, getString(R.string.feedback_succeed));
                    FeedBackActivity.this.finish();
                }

                @Override
                public void onError(int errorCode, String reason) {
                    FeedBackActivity.this.showOrDismissProgress(false);
                    ToastUtils.showShort(FeedBackActivity.this, getString(R.string.feedback_failed));

                }
            });

        } catch (Exception e) {
            showOrDismissProgress(false);
            ToastUtils.showShort(this, getString(R.string.feedback_failed));
            e.printStackTrace();
        }

    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.edt_content:
                // Tapping the body field only logs; onCreate registers this activity as that
                // field's click listener.
                Logger.e("edt content");
                break;
            case R.id.tv_right:
                feed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
		// Uses the null-safe hide path, so a dialog still showing when the activity is destroyed
		// is dismissed first.
		showOrDismissProgress(false);
        super.onDestroy();
    }
}
