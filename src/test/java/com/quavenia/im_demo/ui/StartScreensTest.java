/*
 * Drives the demo's splash, login, register and main screens under Robolectric. It checks where
 * each screen leads, which toast or dialog it shows, and whether JXImManager.Login ends up logged
 * in. Each test gets its own account through user() or DemoHost.login, types into the screen's
 * fields and clicks. It then hands the expected next activity class to started() and, where the
 * flow goes on, launches it with DemoHost.launch. Some tests change the account directly in
 * DemoHost.stub() partway through.
 */
package com.quavenia.im_demo.ui;

import static com.quavenia.im_demo.DemoHost.started;
import static com.quavenia.im_demo.DemoHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The demo's start, login, register and logout screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * Counts the names handed out in this JVM, so no test reuses an earlier test's account: the
     * first name is "ann1" and the next "ann2". Nothing shown resets it between tests.
     */
    private static int users;

    @After
    public void tearDown() {
        DemoHost.stop();
    }

    /**
     * Adds an account with password "secret" under StubService.APP_KEY and turns the network on.
     * The ++ runs before the concatenation, so the first call returns "ann1".
     */
    private static String user() throws Exception {
        String user = "ann" + ++users;
        DemoHost.stub().addUser(StubService.APP_KEY, user, "secret");
        DemoHost.network(true);
        return user;
    }

    /**
     * The id must name an EditText in that activity. Any other view fails the cast, and an id that
     * is not found gives a NullPointerException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void login(Activity login, String user, String password) {
        type(login, R.id.edt_username, user);
        type(login, R.id.edt_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void splashRoutesToLoginWhichOpensTheMainScreen() throws Exception {
        String me = user();
        DemoHost.launch(SplashActivity.class);
        // The name is typed in upper case, yet the check below expects the lower-case one: "ANN1"
        // must log in as "ann1".
        login(DemoHost.launch(started(LoginActivity.class)), me.toUpperCase(), "secret");
        DemoHost.launch(started(LauncherActivity.class));
        assertEquals(me, JXImManager.Login.getInstance().getLoginUsername());
    }

    @Test
    public void splashRoutesOnceWhenLeftAndResumedAndNotAfterBack() throws Exception {
        user();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Leaving the splash and coming back must route only once: after the single LoginActivity
        // start, nextActivity must find nothing.
        splash.pause().stop().restart().resume();
        started(LoginActivity.class);
        assertNull(DemoHost.nextActivity(3000));
        splash.pause().stop().destroy();
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back on a fresh splash must cancel its routing, so nothing may start within the same
        // wait.
        splash.get().onBackPressed();
        assertNull(DemoHost.nextActivity(3000));
        splash.pause().stop().destroy();
    }

    @Test
    public void splashOpensTheMainScreenWhenLoggedIn() throws Exception {
        // With a session already in place, the splash must skip LoginActivity and start
        // LauncherActivity directly.
        DemoHost.login("ann" + ++users);
        DemoHost.launch(SplashActivity.class);
        started(LauncherActivity.class);
    }

    @Test
    public void loginShowsTheErrorsItKnows() throws Exception {
        String me = user();
        Activity login = DemoHost.launch(LoginActivity.class);
        // Empty fields give the bare username_empty toast, with no login_failed prefix.
        login(login, "", "");
        toast(login.getString(R.string.username_empty));
        String failed = login.getString(R.string.login_failed);
        login(login, me, "wrong");
        // Refusals show login_failed immediately followed by the reason, with no separator. A
        // known user with a wrong password gets login_error_username_pwd.
        toast(failed + login.getString(R.string.login_error_username_pwd));
        // A name like "nobodyann3" matches no account, so it must get login_error_username
        // instead.
        login(login, "nobody" + me, "wrong");
        toast(failed + login.getString(R.string.login_error_username));
    }

    @Test
    public void registerRefusesTakenAndIllegalNamesThenRegisters() throws Exception {
        String me = user();
        DemoHost.launch(LoginActivity.class).findViewById(R.id.tv_register).performClick();
        Activity register = DemoHost.launch(started(RegisterActivity.class));
        type(register, R.id.edt_password, "secret1");
        type(register, R.id.edt_repassword, "secret1");
        // names and toasts are read by the same index. The taken name must give user_name_exist,
        // the leading underscore illegal_username, and the unused me + "x" register_success.
        String[] names = {me, "_" + me, me + "x"};
        int[] toasts = {R.string.user_name_exist, R.string.illegal_username, R.string.register_success};
        for (int i = 0; i < names.length; i++) {
            type(register, R.id.edt_username, names[i]);
            register.findViewById(R.id.btn_register).performClick();
            toast(register.getString(toasts[i]));
        }
        // After the success the screen finishes. addUser then returns false for me + "x", which
        // shows the account now exists.
        assertTrue(register.isFinishing());
        assertFalse(DemoHost.stub().addUser(StubService.APP_KEY, me + "x", "other"));
    }

    @Test
    public void meTabLogsOut() throws Exception {
        DemoHost.login("ann" + ++users);
        Activity launcher = DemoHost.launch(LauncherActivity.class);
        ((RadioButton) launcher.findViewById(R.id.rdoBtn_me)).setChecked(true);
        DemoHost.settle();
        // header, separator, settings, feedback, about, separator, log out
        ((ListView) launcher.findViewById(R.id.lv_me)).performItemClick(null, 6, 0);
        // Confirming the logout dialog must start LoginActivity, end the session and finish the
        // launcher.
        DemoHost.dialog(launcher.getString(R.string.confirm_logout)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(LoginActivity.class);
        assertFalse(JXImManager.Login.getInstance().isLogged());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void mainScreenLogsOutWhenThePasswordChangesElsewhere() throws Exception {
        String me = "ann" + ++users;
        DemoHost.login(me);
        Activity launcher = DemoHost.launch(LauncherActivity.class);
        // A password change made directly in DemoHost.stub() must bring up the
        // user_password_be_modified dialog on the open launcher.
        DemoHost.stub().changePassword(StubService.APP_KEY, me, "new");
        DemoHost.dialog(launcher.getString(R.string.user_password_be_modified)).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        started(LoginActivity.class);
        assertFalse(JXImManager.Login.getInstance().isLogged());
    }
}
