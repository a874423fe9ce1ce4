/*
 * Splash screen that starts DemoService if it is not ready, fades in the layout and then routes to
 * the main or login screen from a background thread. When a user is logged in, conversations and
 * group chats are loaded first and the rest of sleepTime is waited out before LauncherActivity
 * opens. Otherwise it waits the full sleepTime and opens LoginActivity.
 */
package com.quavenia.im_demo.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.services.DemoService;
import com.quavenia.im_demo.utils.Logger;

public class SplashActivity extends BaseActivity {
	RelativeLayout rootLayout;
	ActionBar actionBar;
	/**
	 * Minimum time on the splash, in milliseconds.
	 */
	private static final  int  sleepTime = 2000;
	private boolean routing;

	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().hide();
		}
		setContentView(R.layout.activity_splash);
		setTranslucentStatus();
		// A splash launched into an existing task closes at once instead of starting a second
		// flow.
		if (!isTaskRoot()) {
			Logger.e("splash is taskroot finish");
			finish();
			return;

		}
		if (DemoService.isReady==false) {
			Intent intentService = new Intent(this, DemoService.class);
			startService(intentService);
			Logger.d("start service!");
		}
		rootLayout=(RelativeLayout)findViewById(R.id.rl_root);
		// Fades from 30% to full opacity over 1.5 seconds.
		AlphaAnimation animation=new AlphaAnimation(0.3f, 1.0f);
		animation.setDuration(1500);
		rootLayout.startAnimation(animation);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading and sleeping run off the UI thread, in one routing thread however often the
		// splash is started; it routes nowhere once the splash is finishing (back pressed).
		if (routing) {
			return;
		}
		routing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (JXImManager.Login.getInstance().isLogged()) {
					long startTime=System.currentTimeMillis();
					Logger.d("load all conversation");
                    JXImManager.Conversation.getInstance().loadAllConversations();
                    JXImManager.GroupChat.getInstance().loadAllGroupChat();
					long endTime=System.currentTimeMillis();
					// Waits only for what remains of the 2000 ms: a 500 ms load leaves 1500 ms,
					// while a load of 2000 ms or more skips waiting entirely, including the
					// connection wait below.
					if (sleepTime-(endTime-startTime)>0) {
						//wait for connect
						try {
							if (!JXImManager.Login.getInstance().isConnected()) {
								// When not yet connected, a full extra sleepTime comes before the
								// remainder, so the 500 ms example waits 2000 + 1500 ms.
								Thread.sleep(sleepTime);
							}
							Thread.sleep(sleepTime-(endTime-startTime));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!isFinishing()) {
						startActivity(new Intent(SplashActivity.this, LauncherActivity.class));
						finish();
					}
				}else {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
					if (!isFinishing()) {
						startActivity(new Intent(SplashActivity.this, LoginActivity.class));
						finish();
					}
				}
			}
		}).start();
	}
}
