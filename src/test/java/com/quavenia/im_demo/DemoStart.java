package com.quavenia.im_demo;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.quavenia.im.chat.manager.StubService;
import com.quavenia.im_demo.ui.LauncherActivity;
import com.quavenia.im_demo.ui.LoginActivity;
import com.quavenia.im_demo.ui.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): the demo as a user starts it, from SplashActivity, against the service stand-in. Follows the
 * screens the app opens, logging in with -Ddemo.user / -Ddemo.password when given, and prints each screen's activity
 * and visible texts, writing a PNG of it to -Ddemo.out (default target/demo-start). Run by name only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoStart {

    private static final String USER = System.getProperty("demo.user", "");
    private static final String PASSWORD = System.getProperty("demo.password", "");
    private static final File OUT = new File(System.getProperty("demo.out", "target/demo-start"));
    private int screens;

    @BeforeClass
    public static void startStandIn() throws Exception {
        DemoHost.stub();
        if (!USER.isEmpty()) {
            // the stand-in keeps its accounts in memory: the given user is made there, as an account the service holds
            DemoHost.stub().addUser(StubService.APP_KEY, USER.toLowerCase(), PASSWORD);
        }
    }

    @Test
    public void start() throws Exception {
        DemoHost.network(true);
        Activity activity = show(DemoHost.launch(SplashActivity.class));
        for (Intent next = DemoHost.nextActivity(15000); next != null; next = DemoHost.nextActivity(3000)) {
            activity = show(DemoHost.launch(next));
            if (activity instanceof LoginActivity && !USER.isEmpty()) {
                ((EditText) activity.findViewById(R.id.edt_username)).setText(USER);
                ((EditText) activity.findViewById(R.id.edt_password)).setText(PASSWORD);
                activity.findViewById(R.id.btn_login).performClick();
                next = DemoHost.nextActivity(60000);
                if (next == null) {
                    show(activity);
                    break;
                }
                activity = show(DemoHost.launch(next));
            }
            if (activity instanceof LauncherActivity) {
                for (int tab : new int[] {R.id.rdoBtn_contact, R.id.rdoBtn_me}) {
                    ((RadioButton) activity.findViewById(tab)).setChecked(true);
                    DemoHost.settle();
                    show(activity);
                }
                break;
            }
        }
    }

    private Activity show(Activity activity) throws Exception {
        DemoHost.pump();
        String name = activity.getClass().getSimpleName();
        File png = new File(OUT, String.format("%02d-%s.png", ++screens, name));
        DemoHost.png(activity, png);
        System.out.println("== " + name + "  " + png);
        for (String text : DemoHost.texts(activity)) {
            System.out.println("   " + text);
        }
        return activity;
    }

}
