/*
 * Base for the demo's activities: it chooses the theme, fits a custom action bar and keeps
 * app-wide bookkeeping in step with the lifecycle. onCreate registers the activity with AppManager
 * and onDestroy removes it. onResume and onPause raise and lower a foreground count in pairs, and
 * each resume also clears the notification. The bar's two icons and its right-hand text all send
 * their clicks to the subclass's onClick.
 */
package com.quavenia.im_demo.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavenia.im_demo.AppManager;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.utils.NotificationUtils;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener{
	
	/**
	 * initActionBar fills these bar views. They stay null when the window has no action bar, so
	 * any subclass that reads them needs an action bar to be present.
	 */
	protected ImageView actionbarRightView;
	protected TextView actionbarRightTextView;
	protected ImageView actionbarLeftView;
	protected TextView actionbarTitleView;

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			View actionBarLayout = View.inflate(this, R.layout.layout_actionbar, null);
			actionbarRightView = (ImageView) actionBarLayout.findViewById(R.id.iv_right);
			actionbarRightTextView = (TextView) actionBarLayout.findViewById(R.id.tv_right);
			actionbarLeftView = (ImageView) actionBarLayout.findViewById(R.id.iv_left);
			actionbarTitleView = (TextView) actionBarLayout.findViewById(R.id.tv_actionTitle);
			// Clears only the horizontal gravity bits, then ORs in CENTER, so the custom layout is
			// centred whatever horizontal value the params held before.
			params.gravity &= ~Gravity.HORIZONTAL_GRAVITY_MASK;
			params.gravity |= Gravity.CENTER;
			actionBar.setCustomView(actionBarLayout, params);
			actionbarRightView.setOnClickListener(this);
			actionbarLeftView.setOnClickListener(this);
			actionbarRightTextView.setOnClickListener(this);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is built with it. Only
		// PhotoActivity gets the transparent theme.
		if(this instanceof PhotoActivity) {
			setTheme(R.style.AppThemeTransparentActivity);
		} else {
			setTheme(R.style.AppTheme);
		}
		super.onCreate(savedInstanceState);
		initActionBar();
		AppManager.getAppManager().addActivity(this);
	}


	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	protected void onPause() {
		super.onPause();
		AppManager.getAppManager().deleteForgroundCount();
	}

	protected void onResume() {
		super.onResume();
		AppManager.getAppManager().addForgroundCount();
		NotificationUtils.getInstance().removeNotification();
	}

	@TargetApi(19)
	protected void setTranslucentStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			WindowManager.LayoutParams winParams = window.getAttributes();
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(winParams);
		}
	}
}
