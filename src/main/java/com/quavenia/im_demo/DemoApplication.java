/*
 * Sets up the demo once per process. It initialises JXImManager with the demo app key and enables
 * its debug mode. It turns off sending to strangers and automatic conversation deletion and turns
 * on auto login. Then it starts DemoHelper, NotificationUtils and CrashWoodpecker with the
 * application.
 */
package com.quavenia.im_demo;

import android.app.Application;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.utils.CrashWoodpecker;
import com.quavenia.im_demo.utils.NotificationUtils;

public class DemoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JXImManager.getInstance().init(getApplicationContext(), DemoAppKey.APP_KEY);
        JXImManager.getInstance().setDebugMode(true);
        /*direct msg*/
        JXImManager.Config.getInstance().setAllowSendToStrangers(false);
        /*delete conversation*/
        JXImManager.Config.getInstance().setAutoDeleteConversation(false);
        /*auto login*/
        JXImManager.Login.getInstance().setAutoLogin(true);
        DemoHelper.getInstance().Init(this.getApplicationContext());
        NotificationUtils.getInstance().Init(this.getApplicationContext());
        /*crash*/
        CrashWoodpecker.fly().to(this);
    }
}
