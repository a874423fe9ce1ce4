/*
 * Fetches temporary storage credentials from the app server for the current app key and turns the
 * JSON reply into a FederationToken. The request carries the session token as an X-Token header. A
 * 401 triggers one session refresh and a second request. Every failure path, whether a missing
 * server url, a bad status or a parse error, is logged and yields null, which FileStorage's token
 * getter passes on to the SDK.
 */
package com.quavenia.im.chat.common.storage;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.TokenManager;
import com.quavenia.im.util.log.JXLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public final class FederationTokenProvider {
    /**
     * Holds the result of the latest getFederationToken call, null included, since it is
     * overwritten on every request.
     */
    private static FederationToken cachedToken;

    public static FederationToken getFederationToken() {
        // A new server request is made on every call; the token is not reused.
        FederationToken requestToken = requestToken(JXEntityFactory.getInstance().getUri().getAppKey());
        cachedToken = requestToken;
        return requestToken;
    }

    private static FederationToken requestToken(String uri) {
        String content = null;
        try {
            String requestUrl = JXConfigManager.getInstance().getRequestUrl(uri);
            if (requestUrl == null) {
                JXLog.e(JXLog.Module.file, "getter", "getftoken", "server url is null");
                return null;
            }
            Map<String, String> headers = new HashMap<>();
            // Without a session token the request goes out with no X-Token header at all.
            String token = JXEntityFactory.getInstance().getSession().getToken();
            if (token != null) {
                headers.put("X-Token", token);
            }
            JXResponseEntity response = JXHttpClient.getInstance().execute(requestUrl, headers, null, "GET");
            int code = response.getCode();
            content = response.getContent();
            if (code == 200) {
                JSONObject json = new JSONObject(content);
                String accessKeyId = json.getString("accessKeyId");
                String accessKeySecret = json.getString("accessKeySecret");
                String securityToken = json.getString("securityToken");
                // Expiration arrives as text such as 2020-01-01T00:00:00Z. It is parsed to
                // milliseconds and divided by 1000, giving epoch seconds for FederationToken.
                long expiration = parseExpiration(json.getString("expiration")) / 1000L;
                return new FederationToken(accessKeyId, accessKeySecret, securityToken, expiration);
            }
            if (code == 401) {
                // session token expired: refresh it and retry once
                TokenManager.getInstance().refreshToken();
                // The refreshed token replaces the old X-Token entry in the same header map. If
                // the refresh leaves no token, the old value is sent again.
                String refreshedToken = JXEntityFactory.getInstance().getSession().getToken();
                if (refreshedToken != null) {
                    headers.put("X-Token", refreshedToken);
                }
                JXResponseEntity retryResponse = JXHttpClient.getInstance().execute(requestUrl, headers, null, "GET");
                int retryCode = retryResponse.getCode();
                content = retryResponse.getContent();
                if (retryCode == 200) {
                    JSONObject json = new JSONObject(content);
                    String accessKeyId = json.getString("accessKeyId");
                    String accessKeySecret = json.getString("accessKeySecret");
                    String securityToken = json.getString("securityToken");
                    long expiration = parseExpiration(json.getString("expiration")) / 1000L;
                    return new FederationToken(accessKeyId, accessKeySecret, securityToken, expiration);
                }
            }
            // Reached for any status other than 200, including a second non-200 reply after a 401.
            JXLog.e(JXLog.Module.file, "getter", "getftoken", "get federation token failed uri=" + uri + ",content=" + content);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.file, "getter", "getftoken", "from server exception uri=" + uri + ",content=" + content);
            JXLog.e(JXLog.Module.file, "getter", "getftoken", e.getMessage(), e);
        }
        return null;
    }

    private static long parseExpiration(String expiration) {
        try {
            // The pattern expects a literal trailing Z and no fractional seconds, so any other
            // timestamp shape throws ParseException.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GTM"));
            return simpleDateFormat.parse(expiration).getTime();
        } catch (ParseException e) {
            JXLog.e(JXLog.Module.file, "getter", "tomillis", e.getMessage(), e);
            // On a parse failure the expiry falls back to the current time, so the resulting
            // token's expiration equals the moment of the request.
            return System.currentTimeMillis();
        }
    }
}
