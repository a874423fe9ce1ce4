package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.quavenia.im.chat.common.config.ChatSettings;
import com.quavenia.im.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A start with the user and password saved by an earlier auto-login logs that user in by itself. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginAtStartTest {

    @Test
    public void initLogsTheSavedUserIn() throws Exception {
        StubService.get().addUser(StubService.APP_KEY, "ivy", "pw");
        Context context = RuntimeEnvironment.getApplication();
        // what the earlier run left: JXSessionImpl saves these at a login with auto-login on
        PreferenceUtil.putString(context, ChatSettings.Keys.last_login_username, "ivy");
        PreferenceUtil.putString(context, ChatSettings.Keys.last_login_password,
                Base64.encodeToString("pw".getBytes("UTF-8"), Base64.DEFAULT));

        JXImManager.getInstance().init(context, StubService.APP_KEY);

        JXImManager.Login login = JXImManager.Login.getInstance();
        for (int i = 0; i < 300 && !login.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(login.isConnected());
        login.logout();
    }
}
