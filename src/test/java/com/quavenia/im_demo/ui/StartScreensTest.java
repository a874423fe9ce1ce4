package com.quavenia.im_demo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.StubService;
import com.quavenia.im_demo.DemoHost;
import com.quavenia.im_demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The demo's start, login, register and logout screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    private static int users;

    @After
    public void tearDown() {
        DemoHost.stop();
    }

    private static String user() {
        return "ann" + ++users;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Intent next(Class<?> expected, long timeout) throws Exception {
        Intent next = DemoHost.nextActivity(timeout);
        assertNotNull("no screen opened", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void toast(final String text) throws Exception {
        assertTrue(text, DemoHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 30000));
    }

    private static String string(Activity activity, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(activity.getString(id));
        }
        return s.toString();
    }

    @Test
    public void splashRoutesToLoginWhichOpensTheMainScreen() throws Exception {
        String me = user();
        DemoHost.stub().addUser(StubService.APP_KEY, me, "secret");
        DemoHost.network(true);
        DemoHost.launch(SplashActivity.class);
        Activity login = DemoHost.launch(next(LoginActivity.class, 15000));
        type(login, R.id.edt_username, me.toUpperCase());
        type(login, R.id.edt_password, "secret");
        login.findViewById(R.id.btn_login).performClick();
        DemoHost.launch(next(LauncherActivity.class, 60000));
        assertEquals(me, JXImManager.Login.getInstance().getLoginUsername());
    }

    @Test
    public void splashOpensTheMainScreenWhenLoggedIn() throws Exception {
        DemoHost.login(user());
        DemoHost.launch(SplashActivity.class);
        next(LauncherActivity.class, 15000);
    }

    @Test
    public void loginShowsTheErrorsItKnows() throws Exception {
        String me = user();
        DemoHost.stub().addUser(StubService.APP_KEY, me, "secret");
        DemoHost.network(true);
        Activity login = DemoHost.launch(LoginActivity.class);
        login.findViewById(R.id.btn_login).performClick();
        toast(login.getString(R.string.username_empty));
        type(login, R.id.edt_username, me);
        type(login, R.id.edt_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        toast(string(login, R.string.login_failed, R.string.login_error_username_pwd));
        type(login, R.id.edt_username, "nobody" + me);
        login.findViewById(R.id.btn_login).performClick();
        toast(string(login, R.string.login_failed, R.string.login_error_username));
    }

    @Test
    public void registerRefusesTakenAndIllegalNamesThenRegisters() throws Exception {
        String me = user();
        DemoHost.stub().addUser(StubService.APP_KEY, me, "secret");
        DemoHost.network(true);
        Activity login = DemoHost.launch(LoginActivity.class);
        login.findViewById(R.id.tv_register).performClick();
        Activity register = DemoHost.launch(next(RegisterActivity.class, 5000));
        type(register, R.id.edt_password, "secret1");
        type(register, R.id.edt_repassword, "secret1");
        for (String[] nameAndToast : new String[][] {{me, "user_name_exist"}, {"_" + me, "illegal_username"},
                {me + "x", "register_success"}}) {
            type(register, R.id.edt_username, nameAndToast[0]);
            register.findViewById(R.id.btn_register).performClick();
            toast(register.getString(register.getResources().getIdentifier(nameAndToast[1], "string",
                    register.getPackageName())));
        }
        assertTrue(register.isFinishing());
        assertFalse(DemoHost.stub().addUser(StubService.APP_KEY, me + "x", "other"));
    }

    @Test
    public void meTabLogsOut() throws Exception {
        DemoHost.login(user());
        Activity launcher = DemoHost.launch(LauncherActivity.class);
        ((RadioButton) launcher.findViewById(R.id.rdoBtn_me)).setChecked(true);
        DemoHost.settle();
        ListView items = (ListView) launcher.findViewById(R.id.lv_me);
        items.performItemClick(null, 6, 0); // header, separator, settings, feedback, about, separator, log out
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.confirm_logout), org.robolectric.Shadows.shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class, 30000);
        assertFalse(JXImManager.Login.getInstance().isLogged());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void mainScreenLogsOutWhenThePasswordChangesElsewhere() throws Exception {
        String me = user();
        DemoHost.login(me);
        Activity launcher = DemoHost.launch(LauncherActivity.class);
        DemoHost.stub().changePassword(StubService.APP_KEY, me, "new");
        assertTrue(DemoHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 30000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.user_password_be_modified),
                org.robolectric.Shadows.shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class, 30000);
        assertFalse(JXImManager.Login.getInstance().isLogged());
    }
}
