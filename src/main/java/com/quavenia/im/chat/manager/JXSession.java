/*
 * Abstract login session: subclasses supply authentication, login, logout, connection state and
 * user data. The base class adds a token-fetch retry. scheduleTokenFetch arranges at most one
 * pending retry that calls login again after five minutes, and it gives up once five retries are
 * counted. resetTokenFetch zeroes the counter and cancels any pending retry. refreshToken forwards
 * to TokenManager.
 */
package com.quavenia.im.chat.manager;

import android.os.ConditionVariable;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.common.entity.TimedValue;
import com.quavenia.im.exception.JXParseException;
import com.quavenia.im.exception.JXStateException;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public abstract class JXSession {
    /**
     * Monitor object for subclasses; nothing in this base class synchronizes on it.
     */
    protected final Object lock = new Object();
    /**
     * Read through isAuthorized; this class never assigns it, so only subclasses change it.
     */
    protected boolean authorized = false;
    protected final String moduleTag = "session";

    /**
     * Counts the calls that passed the limit check; scheduling stops at 5 until resetTokenFetch
     * sets the count back to 0.
     */
    private int tokenFetchRetries = 0;
    /**
     * tokenTimer and tokenFetchTask are both non-null only while a retry is waiting to run.
     */
    private Timer tokenTimer;
    private TimerTask tokenFetchTask = null;


    protected final void scheduleTokenFetch(final String username, final String password, final JXLoginCallback callback) {
        try {
            JXLog.d(JXLog.Module.token, moduleTag, "fetch", "token null, start fetch token timer");
            // After five calls with no reset, a sixth call only logs an error and schedules
            // nothing.
            if (tokenFetchRetries >= 5) {
                JXLog.e(JXLog.Module.token, moduleTag, "fetch", "retry fetching token task over 5 times");
            } else {
                // The count rises even when a task is already pending and no new one is made, so
                // repeated calls use up the five tries.
                tokenFetchRetries++;
                // At most one retry task exists. It is cleared when it runs, so a later call can
                // schedule the next retry.
                if (tokenFetchTask == null) {
                    final Timer timer = new Timer();
                    tokenFetchTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The task cancels its own Timer so that Timer's thread ends after
                            // this single run, then clears both fields before calling login.
                            timer.cancel();
                            tokenTimer = null;
                            tokenFetchTask = null;
                            login(username, password, callback);
                        }
                    };
                    tokenTimer = timer;
                    // Runs once after 5 minutes (300000 ms) on the Timer's own thread, which ends
                    // the Timer and calls login again.
                    tokenTimer.schedule(tokenFetchTask, TimeUnit.MINUTES.toMillis(5));
                }
            }
        } catch (Exception e) {
            // Any exception from setting up the timer is logged with the username and is not
            // rethrown.
            JXLog.e(JXLog.Module.token, moduleTag, "fetch", "username="+username);
            JXLog.e(JXLog.Module.token, moduleTag, "fetch", e.getMessage(), e);
        }
    }

    final boolean isAuthorized() {
        return this.authorized;
    }

    protected final void resetTokenFetch() {
        tokenFetchRetries = 0;
        if (tokenFetchTask != null) {
            // tokenTimer is assigned whenever tokenFetchTask is, so it is non-null here, and
            // cancelling it stops the pending login call.
            tokenTimer.cancel();
            tokenTimer = null;
        }
        tokenFetchTask = null;
    }


    public abstract TimedValue authenticate(final String username, final String password) throws JXStateException, JXParseException, JXException, IOException;

    public abstract String getCurrentUsername();

    public abstract String getCurrentXmppUsername();

    public abstract void setCurrentUsername(String username);

    public abstract String getToken();

    public abstract void setAutoLogin(boolean autoLogin);

    public abstract void login(String username, String password, JXLoginCallback callback);

    public abstract boolean isLogged();

    public abstract void logout();

    abstract void disconnect();

    public abstract void logout(final JXLogoutCallback logoutCallback);

    public abstract void clearSession();

    public abstract String getCurrentPassword();

    public abstract boolean isConnected();

    /**
     * Not final, so subclasses may replace the TokenManager refresh.
     */
    public void refreshToken() {
        TokenManager.getInstance().refreshToken();
    }

    public abstract void setConnectionState(int connectionState);

    public abstract ConditionVariable getLoginLock();

    public abstract String resolveUsername(String toPhone);

    public abstract String getAccessToken();

    /**
     * Nickname the current user sends under.
     */
    public abstract String getNickname();

    public abstract String getNickname(String username);

    /**
     * Forgets the password, the saved login and the stored token.
     */
    abstract void reset();
}
