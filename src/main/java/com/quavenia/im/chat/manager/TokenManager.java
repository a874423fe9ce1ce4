/*
 * Holds the authentication token shared by the chat session, through a singleton created lazily.
 * fetchToken reuses a saved token when the given password matches the Base64-encoded last login
 * password and the token has not expired; otherwise it authenticates through the session.
 * refreshToken authenticates again with the session's current credentials, and getToken returns
 * whatever the last of these calls stored.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;
import android.util.Base64;

import com.quavenia.im.chat.common.config.ChatSettings;
import com.quavenia.im.chat.common.entity.TimedValue;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXParseException;
import com.quavenia.im.exception.JXStateException;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;

import java.io.IOException;

public final class TokenManager {
    private final String logTag = "tokenmng";
    public static TokenManager instance;
    /**
     * Written by both fetchToken and refreshToken; its timestamp is compared with the current time
     * as an expiry instant.
     */
    private TimedValue token;

    private TokenManager() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    public final TimedValue fetchToken(String username, String password)
            throws JXStateException, JXParseException, JXException, IOException,
            Exception {
        TimedValue tokenValue = null;
        String originPwd = ChatSettings.getInstance().getLastLoginPassword();
        if (!TextUtils.isEmpty(originPwd)) {
            // The stored password is Base64 text. A caller password equal to its decoded form
            // loads the saved token for username, and a null caller password is replaced by the
            // decoded one. Example: the stored value decodes to p1 and the caller passes p2, so no
            // saved token is loaded and p2 is used to authenticate.
            byte[] decodedBytes = Base64.decode(originPwd, 0);
            String decodePwd = new String(decodedBytes);
            if (password != null && password.equals(decodePwd)) {
                tokenValue = JXEntityFactory.getInstance().getTokenDao()
                        .getToken(username);
            } else if (password == null) {
                password = decodePwd;
            }
        }
        // A missing or empty saved value clears the shared token, which forces authentication
        // below.
        if (tokenValue == null || TextUtils.isEmpty(tokenValue.value)) {
            token = null;
        } else {
            token = tokenValue;
        }
        // reuse the cached token until it expires
        if (token == null || System.currentTimeMillis() >= token.timestamp) {
            token = JXEntityFactory.getInstance().getSession().authenticate(username, password);
        }
        return token;
    }

    public final void refreshToken() {
        JXLog.e(JXLog.Module.token, logTag, "refresh", "refresh token");
        // Refresh is refused before login; if authenticate throws, the error is logged and the
        // previous token is kept.
        if (!JXEntityFactory.getInstance().getSession().isAuthorized()) {
            JXLog.e(JXLog.Module.token, logTag, "refresh", "has not login operation, refresh token refused");
            return;
        }
        try {
            String username = JXEntityFactory.getInstance().getSession()
                    .getCurrentUsername();
            String password = JXEntityFactory.getInstance().getSession()
                    .getCurrentPassword();
            token = JXEntityFactory.getInstance().getSession()
                    .authenticate(username, password);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, logTag, "refresh", e.getMessage(), e);
        }
    }

    public final TimedValue getToken() {
        return token;
    }

}
