/*
 * Manages one user's chat session from login to logout. login() runs on the async service and
 * validates the input. It then checks the network and SDK setup, fetches a timed token through
 * TokenManager and builds a ConnectionManager that the message, contact, group chat and chatroom
 * managers all share, before connecting and reporting through the callback. authenticate()
 * performs the HTTP digest challenge and response that yields a token and stores it per user.
 * logout() releases every manager and the connection, while clearSession() rebuilds the session or
 * asks the existing connection to reconnect. currentContact, password and lastUsername are the
 * shared state, and login and relogin both run under the inherited lock.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Base64;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.ChatSettings;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.entity.TimedValue;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.database.DatabaseHelper;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.exception.JXParseException;
import com.quavenia.im.exception.JXStateException;
import com.quavenia.im.util.CacheDirs;
import com.quavenia.im.util.DigestUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.NetworkUtil;
import com.quavenia.im.util.log.JXLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class JXSessionImpl extends JXSession {

    /**
     * Created once by initConnection and reused on every later login. It is never set back to null
     * here, so clearSession() does a full relogin only before the first connection exists.
     */
    private ConnectionManager connection;

    /**
     * Handed out by getLoginLock(); this class never opens or closes it itself.
     */
    private ConditionVariable loginCondition = new ConditionVariable();

    /**
     * Set from currentContact on logout, after a successful connect, or lazily from the persisted
     * last login name. login() compares it with the new name to skip reconnecting the same user.
     */
    private String lastUsername;
    // just only know when user login
    private String password;
    /**
     * Built by login() from the lowercased username and its JID. A null value means no user, so
     * getCurrentUsername() and getNickname() return null.
     */
    private JXContact currentContact;
    /**
     * Taken from the application singleton when the object is constructed. It is used for the
     * network check and for the cache directories.
     */
    private Context context = JXApplication.getInstance().getContext();

    /**
     * Always drops the in-memory password but keeps currentContact, so getCurrentUsername() still
     * works afterwards. With deleteToken it also wipes the saved password and deletes the stored
     * token of the current user.
     */
    private void clearSession(boolean deleteToken) {
        password = null;
        if(deleteToken) {
            clearSavedPassword();
            String username = getCurrentUsername();
            if(username != null) {
                JXEntityFactory.getInstance().getTokenDao().deleteToken(username);
            }
        }
    }

    /**
     * 初始化IM 连接
     */
    private void initConnection(String username) {
        // An existing connection is disconnected and reused rather than replaced. The username is
        // set before the managers bind to it.
        if(connection != null) {
            JXLog.d(JXLog.Module.login, "session", "initconn", "previous connection not null, disconnect first");
            connection.disconnect();
        } else {
            connection = new ConnectionManager();
        }

        connection.setUsername(username);
        MessageManager.getInstance().bindConnection(connection);
        ContactManager.getInstance().init(connection);
        GroupChatManager.getInstance().initWithConnection(connection);
        ChatroomManager.getInstance().initialize(connection);
    }

    /**
     * An empty string stands for no saved password; isLogged() treats an empty value as absent.
     */
    private static void clearSavedPassword() {
        ChatSettings.getInstance().setLastLoginPassword("");
    }

    @Override
    final void disconnect() {
    }

    @Override
    public final TimedValue authenticate(String username, String password)
            throws JXStateException, JXParseException, JXException, IOException {
        // Stays null if no exception is thrown but the final status is not 200 and not one of the
        // mapped codes, for example 502. In that case the caller receives null.
        TimedValue timedToken = null;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("jxtimeout", String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
        try {
            // The organisation path serves both as the request URL suffix and as the digest uri,
            // so the hashed value matches what is requested.
            String path = JXEntityFactory.getInstance().getUri().getOrgName();
            String url = JXConfigManager.getInstance().getRequestUrl(path);
            JXHttpClient httpClient = JXHttpClient.getInstance();
            JXResponseEntity response = httpClient.execute(url, headers, null, "GET");
            int status = response.getCode();
            // A 401 means the server sent a digest challenge. The code builds an Authorization
            // header from it and retries the same GET exactly once.
            if(status == 401) {
                Map<String, List<String>> responseHeaders = response.getResponseHeader();
                List<String> authHeaders = responseHeaders.get("WWW-Authenticate");
                HashMap<String, String> wwwHeader = DigestUtil.parseDigest(authHeaders);
                String realm = wwwHeader.get("realm");
                // Strips the surrounding quotes, e.g. "abc" in quotes becomes abc. If realm, nonce
                // or qop is missing, this throws a NullPointerException, which the outer catch
                // logs before the method returns null.
                realm = realm.substring(1, realm.length() - 1);
                String nonce = wwwHeader.get("nonce");
                nonce = nonce.substring(1, nonce.length() - 1);
                String qop = wwwHeader.get("qop");
                qop = qop.substring(1, qop.length() - 1);
                // opaque keeps its quotes as received, because it is appended to the header
                // without adding any.
                String opaque = wwwHeader.get("opaque");
                String user = JXConfigManager.getInstance().prefixWithAppKey(username);

                // Standard HTTP digest with qop: HA1 is md5(user:realm:password), HA2 is
                // md5(GET:uri), and the response is md5(HA1:nonce:nc:cnonce:qop:HA2).
                String ha1 = DigestUtil.md5(user + ":" + realm + ":" + password);
                String ha2 = DigestUtil.md5("GET" + ":" + path);
                String cnonce = UUID.randomUUID().toString();
                // Only one request is made per nonce, so the nonce count is fixed at 1.
                String nonceCount = "00000001";
                String enResponse = DigestUtil.md5(ha1 + ":" + nonce + ":" + nonceCount + ":" + cnonce + ":" + qop
                        + ":" + ha2);

                // Produces Digest
                // username="..",realm="..",nonce="..",uri="..",qop="..",nc="..",cnonce="..",response="..",opaque=
                // followed by the raw opaque value.
                StringBuilder auth = new StringBuilder("Digest");
                auth.append(" username=\"");
                auth.append(user);
                auth.append("\",");
                auth.append("realm=\"");
                auth.append(realm);
                auth.append("\",");
                auth.append("nonce=\"");
                auth.append(nonce);
                auth.append("\",");
                auth.append("uri=\"");
                auth.append(path);
                auth.append("\",");
                auth.append("qop=\"");
                auth.append(qop);
                auth.append("\",");
                auth.append("nc=\"");
                auth.append(nonceCount);
                auth.append("\",");
                auth.append("cnonce=\"");
                auth.append(cnonce);
                auth.append("\",");
                auth.append("response=\"");
                auth.append(enResponse);
                auth.append("\",");
                auth.append("opaque=");
                auth.append(opaque);

                headers.put("Authorization", auth.toString());
        		/* get token again */
                response = httpClient.execute(url, headers, null, "GET");
                status = response.getCode();
            } else {
                JXLog.w(JXLog.Module.token, "session", "gettoken", "get token from server, first status code:" + status);
            }

            // The status here is the first response's when no challenge came, or the retry's after
            // a 401.
            if(status == 200) {
                String content = response.getContent();
                JSONObject jsonObject = new JSONObject(content);
                // The JSON body carries its own code, which must also be 200; otherwise its
                // message is raised as a JXException.
                int jsCode = jsonObject.getInt("code");
                if(jsCode != 200) {
                    String message = jsonObject.getString("message");
                    throw new JXException(jsCode, message);
                }
                long timestamp = jsonObject.getLong("timestamp");
                int expires = jsonObject.getInt("expires");
                String token = jsonObject.getString("token");
                timedToken = new TimedValue();
                timedToken.value = token;
                // Stores the absolute expiry, e.g. timestamp 1000 plus expires 3600 gives 4600, in
                // whatever unit the server uses.
                timedToken.timestamp = timestamp + expires;
                // Saved under the plain username, not the app-key-prefixed one used in the digest.
                JXEntityFactory.getInstance().getTokenDao().saveToken(username, timedToken);
                JXLog.d(JXLog.Module.token, "session", "gettoken", "get token from server succeed");
            } else {
                JXLog.w(JXLog.Module.token, "session", "gettoken", "get token from server, last status code:"
                        + status + " message = " + response.getContent());
                // A 401 after the retry means wrong credentials. A 403 maps to 1102 and a 404 or
                // 500 maps to 1005; these JXExceptions pass through the generic catch below, which
                // rethrows them.
                if(status == 401) {
                    throw new JXParseException("username or password error");
                } else if(status == 403) {
                    throw new JXException(1102, "user not exist.");
                } else if(status == 404) {
                    throw new JXException(1005, "server interanl");
                } else if(status == 500) {
                    throw new JXException(1005, "server interanl");
                }
            }
        } catch(JXParseException e) {
            // JXParseException is rethrown unchanged. In the next catch a socket timeout becomes
            // 1002 and a JXException is rethrown. Any other exception, such as a JSON or other IO
            // error, is only logged, and the method returns null.
            throw e;
        } catch(Exception e) {

            JXLog.e(JXLog.Module.token, "session", "gettoken", "fetch token from server failed username=" + username);
            JXLog.e(JXLog.Module.token, "session", "gettoken", e.getMessage(), e);
            if(e instanceof SocketTimeoutException) {
                throw new JXException(1002, "login timeout.");
            } else if(e instanceof JXException) {
                throw (JXException) e;
            } else if(e instanceof JXParseException) {
                throw new JXParseException("not authentied.");
            }
        }
        return timedToken;

    }

    @Override
    public final String getAccessToken() {
        // Always null; callers needing the token use getToken().
        return null;
    }

    @Override
    public final String getNickname() {
        // Reads the nickname of the logged-in contact, or null after logout.
        return currentContact != null ? currentContact.getNickname() : null;
    }

    @Override
    public final String getNickname(String username) {
        try {
            return ContactManager.getInstance().getUserNickname(username);
        } catch (JXException e) {
            JXLog.e(JXLog.Module.login, "session", "nickname", e.getMessage(), e);
            return null;
        }
    }

    @Override
    final void reset() {
        clearSession(true);
    }

    @Override
    public final void setConnectionState(int state) {
        // Every state first turns auto-login off, which deletes the saved password and token, and
        // the method always ends in logout().
        setAutoLogin(false);
        switch(state) {

            // For 1008 with the setting enabled, the database is closed before the user's message
            // database is deleted. It then falls through to default, which only breaks.
            case 1008:
                if(ChatSettings.getInstance().isDeleteDateRemoved()) {
                    DatabaseHelper.getInstance2().close2();
                    MessageManager.getInstance().deleteUserMessageDb();
                }
            default:
                break;
        }
        logout();
    }

    @Override
    public final ConditionVariable getLoginLock() {
        return loginCondition;
    }

    @Override
    public String getToken() {
        // Returns the value cached by TokenManager, or null when no token is held.
        TimedValue token = TokenManager.getInstance().getToken();
        return token != null ? token.value : null;
    }

    @Override
    public final void logout() {
        Server.getInstance().clearDms();
        authorized = false;
        resetTokenFetch();
        setAutoLogin(false);
        MessageManager.getInstance().resetListeners();
        MessageManager.getInstance().clearCaches();
        McsUserManager.getInstance().onConnectionClosed();
        JXEntityFactory.getInstance().getConversationManager().reset();
        //通知事件消息回调
        JXEventNotifierManager.getInstance().onDestroy();
        ContactManager.getInstance().release();
        GroupChatManager.getInstance().release();
        ChatroomManager.getInstance().release();
        JXConfigManager.getInstance().reset();
        JXCall call = JXEntityFactory.getInstance().getCall();
        if(call != null) {
            call.onDestroy();
        }
        if(currentContact != null) {
            lastUsername = currentContact.getUsername();
        }
        currentContact = null;
        password = null;
        MessageManager.getInstance().releaseConnection();
        MessageManager.getInstance().resetKeepAlive();
        MessageManager.getInstance().disconnect();
    }

    @Override
    public final void logout(final JXLogoutCallback callback) {
        // Runs logout() on the async service and reports success afterwards; a null callback is
        // allowed.
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                logout();
                if(callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    @Override
    public final void setAutoLogin(boolean autoLogin) {
        if(!autoLogin) {
            clearSavedPassword();
            String username = getCurrentUsername();
            if(username != null) {
                JXEntityFactory.getInstance().getTokenDao().deleteToken(username);
            }
        }
        ChatSettings.getInstance().setLoginAuto(autoLogin);
    }

    @Override
    public final boolean isLogged() {
        if(TextUtils.isEmpty(getCurrentUsername())
                || TextUtils.isEmpty(password)) {
            String username = ChatSettings.getInstance().getLastLoginUsername();
            String password = ChatSettings.getInstance().getLastLoginPassword();
            if(TextUtils.isEmpty(username)
                    || TextUtils.isEmpty(password)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String resolveUsername(String username) {
        return username;
    }

    @Override
    public String getCurrentUsername() {
        return currentContact != null ? currentContact.getUsername() : null;
    }

    @Override
    public final String getCurrentPassword() {
        return password;
    }

    @Override
    public String getCurrentXmppUsername() {
        return getCurrentUsername();
    }

    @Override
    public final void setCurrentUsername(String username) {
        DatabaseHelper.init(username.toLowerCase());
    }

    @Override
    public final void login(final String username, final String password, final JXLoginCallback callback) {
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                JXLog.d(JXLog.Module.login, "session", "loginsync", "login with username=" + username);
                if(TextUtils.isEmpty(username)) {
                    JXLog.e(JXLog.Module.login, "session", "loginsync", "username is empty");
                    if(callback != null) {
                        callback.onError(1100, "username is empty");
                    }
                    return;
                }
                // Lowercased so that Alice and alice share one session, database and token.
                final String loginUsername = username.toLowerCase();

                if(TextUtils.isEmpty(password)) {
                    JXLog.e(JXLog.Module.login, "session", "loginsync", "password is empty");
                    if(callback != null) {
                        callback.onError(1101, "password is empty");
                    }
                    return;
                }
                String jid = JIDUtil.getJidFromUsername(loginUsername);
                // currentContact and the password are set before the network and SDK checks, so a
                // failure in those checks leaves this user as the current one.
                currentContact = new JXContact(loginUsername, jid);

                JXSessionImpl.this.password = password;

                if(!NetworkUtil.isActive(context)) {
                    JXLog.w(JXLog.Module.login, "session", "loginsync", "network disconnected");
                    if(callback != null) {
                        callback.onError(1001, "network not connected");
                    }
                    return;
                }

                // getServerConfig() runs first, and both it and SDK initialization must succeed
                // before login continues.
                boolean confSuccess = JXApplication.getInstance().getServerConfig();
                if(!JXApplication.getInstance().isSDKInitialized() || !confSuccess) {
                    JXLog.w(JXLog.Module.login, "session", "loginsync", "SDK not initialized, username=" + loginUsername);
                    if(callback != null) {
                        callback.onError(1000, "SDK not initialized, username=" + loginUsername);
                    }
                    return;
                }

                if(TextUtils.isEmpty(loginUsername)) {
                    JXLog.e(JXLog.Module.login, "session", "loginsync", "username is empty");
                    if(callback != null) {
                        callback.onError(1100, "username is empty");
                    }
                    return;
                }

                DatabaseHelper.init(loginUsername.toLowerCase());
                // The inherited lock serializes this login with the relogin in clearSession().
                synchronized(lock) {
                    // Loaded lazily from settings, so the same-user check also works after a
                    // restart.
                    if(lastUsername == null) {
                        lastUsername = ChatSettings.getInstance().getLastLoginUsername();
                    }
                    boolean sameUsername = lastUsername != null && lastUsername.equals(loginUsername);
                    // If the same user is already connected and authenticated, success is reported
                    // at once, without a token fetch or caches being cleared.
                    if(sameUsername && isConnected()) {
                        JXLog.d(JXLog.Module.login, "session", "loginsync", "has logined already username=" + loginUsername);
                        if(callback != null) {
                            callback.onSuccess();
                        }
                        return;
                    }

                    // Caches are reset and pending messages are marked failed before data is
                    // reloaded. A database error here is only logged, and login continues.
                    JXEntityFactory.getInstance().getConversationManager().reset();
                    GroupChatManager.getInstance().resetCache();
                    MessageManager.getInstance().clearCaches();
                    try {
                        MessageManager.getInstance().markFailedMessages();
                        JXEntityFactory.getInstance().getMessageDao().updateMessages();
                        JXEntityFactory.getInstance().getMessageDao().removeInvalidMessages();
                    } catch(Exception e) {
                        JXLog.e(JXLog.Module.login, "session", "reLoadData", "update message failed when login");
                        JXLog.e(JXLog.Module.login, "session", "reLoadData", e.getMessage(), e);
                    }
                    // Conversations and group chats load on their own thread, concurrently with
                    // the token fetch and connect.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JXEntityFactory.getInstance().getConversationManager().load();
                            GroupChatManager.getInstance().loadAllGroupChat();
                        }
                    }).start();

                    // get token here
                    TimedValue token = null;
                    try {
                        // Failure mapping: JXStateException keeps the stored token and reports
                        // 1001, and JXParseException deletes the saved password and token and
                        // reports 1104. JXException deletes them only for 1102 (user not exist)
                        // and reports its own code, and any other exception reports 9999. Each
                        // path drops the in-memory password.
                        token = TokenManager.getInstance().fetchToken(loginUsername, password);
                    } catch(JXStateException e) {
                        clearSession(false);
                        JXLog.e(JXLog.Module.login, "session", "loginsync", "get token connection exception username=" + loginUsername);
                        JXLog.e(JXLog.Module.login, "session", "loginsync", e.getMessage(), e);
                        if(callback != null) {
                            callback.onError(1001, "network not connected");
                        }
                        return;
                    } catch(JXParseException e) {
                        clearSession(true);
                        JXLog.e(JXLog.Module.login, "session", "loginsync", "get token authentication exception username=" + loginUsername);
                        JXLog.e(JXLog.Module.login, "session", "loginsync", e.getMessage(), e);
                        if(callback != null) {
                            callback.onError(1104, "invalid username or password");
                        }
                        return;
                    } catch(JXException e) {
                        clearSession(e.getErrorCode() == 1102);
                        JXLog.e(JXLog.Module.login, "session", "loginsync", "get token exception username=" + loginUsername);
                        JXLog.e(JXLog.Module.login, "session", "loginsync", e.getMessage(), e);
                        if(callback != null) {
                            callback.onError(e.getErrorCode(), e.getMessage());
                        }
                        return;
                    } catch(Exception e) {
                        clearSession(false);
                        JXLog.e(JXLog.Module.login, "session", "loginsync", "get token exception username=" + loginUsername);
                        JXLog.e(JXLog.Module.login, "session", "loginsync", e.getMessage(), e);
                        if(callback != null) {
                            callback.onError(9999, e.getMessage());
                        }
                        return;
                    }
                    // The null token is reported as 1005, then a retry is scheduled with the same
                    // credentials and callback. The captured password parameter survives
                    // clearSession(false), which only nulls the field.
                    if(token == null) {
                        JXLog.e(JXLog.Module.login, "session", "loginsync", "get token failed, token is null");
                        if(callback != null) {
                            callback.onError(1005, "get token failed");
                        }
                        clearSession(false);
                        scheduleTokenFetch(loginUsername, password, callback);
                    } else {
                        // Cancels any pending retry, then connects. authorized and the last
                        // username are set only after connectAndLogin() returns without throwing.
                        resetTokenFetch();
                        try {
                            initConnection(loginUsername);
                            connection.connectAndLogin();
                            authorized = true;
                            if(loginUsername != null) {
                                lastUsername = loginUsername;
                                ChatSettings.getInstance().setLastLoginUsername(loginUsername);
                            }
                            if(ChatSettings.getInstance().isLoginAuto() && !TextUtils.isEmpty(password)) {
                                // Stored only when auto-login is on. Base64 is a reversible
                                // encoding.
                                String encodedPass = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
                                ChatSettings.getInstance().setLastLoginPassword(encodedPass);
                            }
                            String appKey = JXConfigManager.getInstance().getAppKey();
                            CacheDirs.getInstance().initDirs(context, appKey, loginUsername);//初始化文件目录
                            JXCall call = JXEntityFactory.getInstance().getCall();
                            if(call != null) {
                                call.addIceServer(appKey, loginUsername, password, JXConfigManager.getInstance().getBackupHosts());
                            }
                            // Stored chatrooms are left before success is reported. The config
                            // fetches run afterwards on the async service, so they do not delay
                            // the callback.
                            ChatroomManager.getInstance().leaveStoredChatrooms();
                            if(callback != null) {
                                callback.onSuccess();
                            }
                            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                                @Override
                                public void run() {
                                    JXConfigManager.getInstance().fetchDeveloperConfig();
                                    JXConfigManager.getInstance().fetchQuickQuestions();
                                    JXConfigManager.getInstance().fetchSatisfication();
                                }
                            });
                        } catch(Exception e) {
                            // Reports the JXException code or 9999 and disconnects. The token and
                            // currentContact stay in place.
                            JXLog.e(JXLog.Module.login, "session", "loginsync", "login exception username=" + loginUsername);
                            JXLog.e(JXLog.Module.login, "session", "loginsync", e.getMessage(), e);
                            if(callback != null) {
                                if(e instanceof JXException) {
                                    callback.onError(((JXException) e).getErrorCode(), e.getMessage());
                                } else {
                                    callback.onError(9999, e.getMessage());
                                }
                            }
                            connection.disconnect();
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Requires both a live connection and a completed authentication; a connected but
        // unauthenticated link counts as not connected.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    @Override
    public final void clearSession() {
        // Despite the name this reconnects, and it does nothing once logout has cleared
        // currentContact.
        if(getCurrentUsername() == null) {
            JXLog.d(JXLog.Module.login, "session", "reconnectAsync", "client has logout, do not reconnect");
            return;
        }

        // Without a connection, a full relogin runs under the lock using the in-memory password.
        // Otherwise the existing connection reconnects on its own.
        if(connection == null) {
            JXLog.d(JXLog.Module.login, "session", "relogin", "reconnectAsync relogin");
            if(getCurrentUsername() != null) {
                synchronized(lock) {
                    if(isConnected()) {
                        JXLog.d(JXLog.Module.login, "session", "relogin", "client has logined, relogin interrupt");
                        return;
                    }
                    // Listeners are told about the reconnect before the token fetch. Any fetch
                    // exception ends the attempt silently, with no callback to report to.
                    MessageManager.getInstance().notifyReconnecting();
                    TimedValue token = null;
                    try {
                        token = TokenManager.getInstance().fetchToken(getCurrentUsername(), password);
                    } catch(Exception e) {
                        JXLog.e(JXLog.Module.login, "session", "relogin", "relogin failed get token exception username=" + getCurrentUsername());
                        JXLog.e(JXLog.Module.login, "session", "relogin", e.getMessage(), e);
                        return;
                    }
                    // A null token schedules a retry with no callback.
                    if(token == null) {
                        JXLog.e(JXLog.Module.login, "session", "relogin", "get token failed, token is null");
                        scheduleTokenFetch(getCurrentUsername(), password, null);
                    } else {
                        resetTokenFetch();
                        try {
                            initConnection(getCurrentUsername());
                            // After a successful reconnect, messages are updated and stored
                            // chatrooms are left. authorized is not changed here, and a failure is
                            // only logged.
                            connection.connectAndLogin();
                            String appKey = JXConfigManager.getInstance().getAppKey();
                            CacheDirs.getInstance().initDirs(context, appKey, getCurrentUsername());//初始化文件目录
                            JXCall call = JXEntityFactory.getInstance().getCall();
                            if(call != null) {
                                call.addIceServer(appKey, getCurrentUsername(), password, JXConfigManager.getInstance().getBackupHosts());
                            }
                            JXEntityFactory.getInstance().getMessageDao().updateMessages();
                            ChatroomManager.getInstance().leaveStoredChatrooms();
                        } catch(Exception e) {
                            JXLog.e(JXLog.Module.login, "session", "relogin", "login failed username=" + getCurrentUsername());
                            JXLog.e(JXLog.Module.login, "session", "relogin", e.getMessage(), e);
                        }
                    }
                }
            }
        } else {
            connection.reconnectAsync();
        }
    }

}
