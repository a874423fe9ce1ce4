/*
 * Holds process-wide SDK configuration: server domains, the parsed app key (tenant, app name,
 * channel), the hosts in use, and server settings that are fetched on demand. Setters fill in
 * hosts and server config, and getRequestUrl turns a REST path into a full URL on the REST host,
 * so setRestHost must run before any request. The fetch methods send that URL through
 * TokenHttpUtil.executeWithRetry to load satisfaction options, developer config and quick
 * questions, keeping results in fields until reset clears them. These fetches log failures and
 * return null or an empty list, while submitSatisfication rethrows its failure. A single lazily
 * created instance is shared through getInstance, and the domain fields are static.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavenia.im.chat.common.config.ConnectionSettings;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.TokenHttpUtil;
import com.quavenia.im.util.log.JXLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JXConfigManager {
    /**
     * This field is public and static, so assigning it directly leaves the three derived domains
     * unchanged; setDomain rewrites all four together.
     */
    public static String domain = "chat-service.example";
    /**
     * Derived once, when the class is initialised, from the default domain.
     */
    public static String groupChatDomain = "groupchat." + domain;
    public static String chatRoomDomain = "chatroom." + domain;
    public static String workgroupDomain = "wkgroup." + domain;
    private static JXConfigManager instance;
    private String sessionKey;
    private String tenant;
    private String appChannel;
    private String appKey;
    private String appName;
    private long timestamp;
    private List<Server.Host> httpHosts;
    private Server.OssConfig serverConfig;
    private Server.Host mainHost;
    private Server.Host restHost;
    private List<Server.Host> webHosts;
    private List<Server.Host> backupHosts;
    private JXSatisfication satisfication;
    private JXMessage pendingMessage;
    private List<String> quickQuestions;
    private ConnectionSettings developerConfig;
    /**
     * The raw developerConfig JSON is kept alongside the typed settings, so checkConfig can read
     * any key, including ones that ConnectionSettings has no setter for.
     */
    private JSONObject developerConfigValues;
    private final String tag = "configmng";
    private String packageName;

    private JXConfigManager() {
        appChannel = null;
    }

    public static String getVersion() {
        return "2.3.0";
    }

    public static void setDomain(String domain) {
        JXConfigManager.domain = domain;
        // Each derived domain is rebuilt from the new value. For example, setDomain("im.test")
        // gives groupchat.im.test, chatroom.im.test and wkgroup.im.test.
        groupChatDomain = "groupchat." + JXConfigManager.domain;
        chatRoomDomain = "chatroom." + JXConfigManager.domain;
        workgroupDomain = "wkgroup." + JXConfigManager.domain;
    }

    /**
     * synchronized so that concurrent first callers share one instance.
     */
    public static synchronized JXConfigManager getInstance() {
        if (instance == null) {
            instance = new JXConfigManager();
        }
        return instance;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setHttpHosts(List<Server.Host> list) {
        httpHosts = list;
    }

    public final void setMainHost(Server.Host host) {
        mainHost = host;
    }

    public final void setServerConfig(Server.OssConfig config) {
        serverConfig = config;
    }

    public final boolean loadAppKey(Context context) {

        String packageName = context.getPackageName();

        ApplicationInfo applicationInfo = null;
        try {
            // GET_META_DATA is needed for applicationInfo.metaData to be filled from the
            // manifest's meta-data entries; without it the bundle would be null.
            applicationInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            JXLog.e(JXLog.Module.config, tag, "load", "not found applicationInfo " + e.getMessage());
        }

        if (applicationInfo != null) {
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                String appKey = bundle.getString("JX_APPKEY");
                // The check tests the field, not the manifest value. A key already set, for
                // example through an earlier parseAppKey call, wins, and the manifest value is
                // then ignored.
                if (TextUtils.isEmpty(this.appKey)) {
                    parseAppKey(appKey);
                }
            } else {
                JXLog.e(JXLog.Module.config, tag, "load", "no metadata in application");
            }
        }

        // Returns true in every case, including missing metadata or a rejected key, so the result
        // does not show whether a key was loaded.
        return true;
    }

    final boolean submitSatisficationAsync(final String sessionid, final int value) {

        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public final Boolean call() throws Exception {

                submitSatisfication(sessionid, value);

                return true;
            }
        };

        boolean isSuccess = false;
        try {
            // get() blocks until the task finishes, so the caller waits for the network request.
            // An exception from submitSatisfication arrives wrapped in an ExecutionException, is
            // logged, and yields false.
            isSuccess = JXAsyncService.getInstance().getExecutor().submit(callable).get();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, tag, "submitsitisfication", e.getMessage(), e);
        }
        return isSuccess;
    }

    public final String getAppKey() {
        return appKey;
    }

    public final String prefixWithAppKey(String name) {

        if (name != null) {
            // appKey must already be parsed, because a null key makes startsWith throw a
            // NullPointerException. With appKey "acme#support", "user1" becomes
            // "acme#support_user1", while "acme#support_user1" is returned unchanged.
            if (!name.startsWith(appKey)) {
                return appKey + "_" + name;
            }
        }
        return name;
    }

    public final void setRestHost(Server.Host host) {
        restHost = host;
    }

    public final void setWebHosts(List<Server.Host> list) {
        webHosts = list;
    }

    final boolean submitSatisfication(String sessionid, int value) throws Exception {

        JXEntityFactory.getInstance().getUri();
        String uri = JXUri.getSatisfyUri(sessionid);
        String url = getRequestUrl(uri);

        String content = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // The body is {"satisfyOptionId": value}, matching the optionId values that
            // fetchSatisfication stores as Option values.
            jsonObject.put("satisfyOptionId", value);
            content = TokenHttpUtil.executeWithRetry(url, jsonObject.toString(), "PUT")
                    .getContent();
            JSONObject responseObject = new JSONObject(content);

            int code = responseObject.getInt("code");
            if (HttpURLConnection.HTTP_OK != code) {
                String message = responseObject.getString("message");
                JXLog.e(JXLog.Module.config, tag, "submitsitisfication", "get content failed " + code + ":" + message);
                // A non-200 JSON code becomes an Exception with the text "code:message"; the catch
                // below logs it and rethrows it to the caller.
                throw new Exception(code + ":" + message);
            }
            return true;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, tag, "submitsitisfication", "uri=" + uri);
            JXLog.e(JXLog.Module.config, tag, "submitsitisfication", e.getMessage(), e);
            throw e;
        }
    }

    public final String getAppName() {
        return appName;
    }

    public final void parseAppKey(String appKey) {

        if (null != appKey) {
            // Rejects keys with no '#' or with a leading '#', such as "acme" or "#support". The
            // method returns without touching the fields, so any earlier key stays in place.
            if (!appKey.contains("#") || appKey.startsWith("#")) {
                JXLog.e(JXLog.Module.config, tag, "load", "appkey is illega! appKey=" + appKey);
                return;
            }

            String[] keys = appKey.split("#");
            if (keys == null) {
                JXLog.e(JXLog.Module.config, tag, "load", "appkey is illega! appKey=" + appKey);
                return;
            } else if (keys.length <= 1) {
                JXLog.e(JXLog.Module.config, tag, "load", "appkey is illega! appKey=" + appKey);
                return;
            }

            // The pattern accepts letters and digits, a '#', then letters and digits with an
            // optional second '#'. "acme#support" and "acme#support#android" pass, while
            // "acme#sup-port" and "a#b#c#d" fail.
            String pattern = "^[0-9a-zA-Z]+#[0-9a-zA-Z]+#?[0-9a-zA-Z]+$";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(appKey);
            if (!m.find()) {
                JXLog.e(JXLog.Module.config, tag, "load", "appkey is illega! appKey=" + appKey);
                return;
            }

            keys = appKey.split("#");
            // For a three-part key, the first two parts form appKey and the third becomes the
            // channel. For example, "acme#support#android" gives appKey "acme#support" and
            // appChannel "android".
            if (keys.length > 2) {
                this.appKey = keys[0] + "#" + keys[1];
                String channel = keys[2];
                if (!TextUtils.isEmpty(channel.trim())) {
                    appChannel = channel;
                } else {
                    appChannel = null;
                }
            } else {
                // A two-part key is stored whole, and any channel left from an earlier key is
                // cleared.
                this.appKey = appKey;
                appChannel = null;
            }

            // tenant and appName always come from the first two parts, so "acme#support" gives
            // tenant "acme" and appName "support".
            tenant = keys[0];
            appName = keys[1];
        }
    }

    public final void setBackupHosts(List<Server.Host> list) {
        backupHosts = list;
    }

    public final String getTenant() {
        return tenant;
    }

    public final void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public final String getAppChannel() {
        return appChannel;
    }

    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public final Server.Host getMainHost() {
        return mainHost;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final String buildWebChatUrl(String workgroup) {

        StringBuilder sb = new StringBuilder();
        // restHost must be set, or this line throws a NullPointerException. This URL always uses
        // https and restHost.domain with a "web." prefix, unlike getRequestUrl, which uses ip,
        // port and protocol.
        sb.append("https://").append("web.").append(restHost.domain);
        // Values are appended without URL encoding, so a null channel or username appears as the
        // text "null", for example "appChannel=null".
        sb.append("/web-phone.html")
                .append("?id=").append(JXConfigManager.getInstance().getTenant())
                .append("&appName=").append(JXConfigManager.getInstance().getAppName())
                .append("&appChannel=").append(JXConfigManager.getInstance().getAppChannel())
                .append("&username=").append(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername())
                .append("&currentWorkgroup=").append(workgroup);

        return sb.toString();
    }

    public final List<Server.Host> getBackupHosts() {
        return backupHosts;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRequestUrl(String uri) {

        String url = null;

        // With no host, this logs an error and returns null; the conference calls check for that
        // null before sending.
        if (restHost == null) {
            JXLog.e(JXLog.Module.config, tag, "geturl", "current rest host is null");
        } else {

            try {
                String ip = restHost.ip;
                int port = restHost.port;
                String protocol = restHost.protocol;

                StringBuffer sb = new StringBuffer();

                // Only "https", in any letter case, selects https; a null or any other protocol
                // falls back to http.
                if (protocol != null && "https".equalsIgnoreCase(protocol)) {
                    sb.append("https");
                } else {
                    sb.append("http");
                }

                sb.append("://")
                        .append(ip)
                        .append(":")
                        .append(port);
                url = sb.append(uri).toString();
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, tag, "geturl", "uri=" + uri);
                JXLog.e(JXLog.Module.config, tag, "geturl", e.getMessage(), e);
            }
        }
        return url;
    }

    public String getUrlOfAppKey() {

        if (appKey == null) {
            return "sample" + "/" + "mcs";
        } else {
            // Every '#' is replaced, so "acme#support" becomes "acme/support"; a parsed key holds
            // only one '#'.
            return appKey.replace("#", "/");
        }
    }

    public final JXSatisfication getSatisfication() {
        return satisfication;
    }

    /**
     * True when the developer config last fetched holds value under key.
     */
    final boolean checkConfig(String key, int value) {
        // The default of value - 1 can never equal value, so a missing key always gives false. For
        // example, checkConfig("robotFlag", 1) with robotFlag absent compares 0 with 1.
        return developerConfigValues != null && developerConfigValues.optInt(key, value - 1) == value;
    }

    public final ConnectionSettings getDeveloperConfig() {
        return developerConfig;
    }

    /**
     * synchronized so that concurrent callers wait for one fetch, and later calls then return the
     * cached result.
     */
    final synchronized JXSatisfication fetchSatisfication() {

        JXSatisfication satisfication = null;

        if (this.satisfication != null) {
            JXLog.d(JXLog.Module.config, tag, "sitisfication", "satisfication has fetched from server");
            return this.satisfication;
        }

        JXEntityFactory.getInstance().getUri();
        String uri = JXUri.getSatisfyListUri();
        String url = getRequestUrl(uri);

        String content = null;
        try {
            content = TokenHttpUtil.executeWithRetry(url, null, "GET").getContent();
            JSONObject responseObject = new JSONObject(content);

            int code = responseObject.getInt("code");
            if (HttpURLConnection.HTTP_OK == code) {

                satisfication = new JXSatisfication();
                satisfication.setHint(responseObject.getString("title"));
                satisfication.setThanksMsg(responseObject.getString("thanksMsg"));
                satisfication.setSatisficationType(responseObject.getInt("satisfyType"));

                List<JXSatisfication.Option> optionList = new ArrayList<JXSatisfication.Option>();
                JSONArray array = responseObject.getJSONArray("satisfyList");
                if (array != null) {
                    for (int j = 0; j < array.length(); j++) {
                        JXSatisfication.Option option = new JXSatisfication.Option();
                        JSONObject object = array.getJSONObject(j);
                        option.setValue(object.getInt("optionId"));
                        option.setText(object.getString("optionText"));
                        optionList.add(option);
                    }
                }
                satisfication.setOptions(optionList);

                JSONObject invitation = null;
                // When satisfyInvite is absent, the hint is shown. When it is present, the hint is
                // shown only if appFlag is 1, so appFlag 0 hides it.
                if (responseObject.has("satisfyInvite")) {
                    invitation = responseObject.getJSONObject("satisfyInvite");
                }

                if (invitation == null) {
                    satisfication.setShowHint(true);
                } else {
                    int flag = invitation.getInt("appFlag");
                    satisfication.setShowHint(flag == 1);
                }

                JSONObject thanksMessage = null;
                // Same rule for the thanks message: it is shown when satisfyThanks is absent, or
                // when its appFlag is 1.
                if (responseObject.has("satisfyThanks")) {
                    thanksMessage = responseObject.getJSONObject("satisfyThanks");
                }

                if (thanksMessage == null) {
                    satisfication.setShowThanksMeg(true);
                } else {
                    int flag = thanksMessage.getInt("appFlag");
                    satisfication.setShowThanksMeg(flag == 1);
                }

                JXLog.d(JXLog.Module.config, tag, "sitisfication", "get satisfication success");

                // The result is cached only here, after every field has parsed, so a failed fetch
                // leaves the cache empty and the next call asks the server again.
                this.satisfication = satisfication;
            } else {
                String message = responseObject.getString("message");
                JXLog.e(JXLog.Module.config, tag, "sitisfication", "get content failed " + code + ":" + message);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, tag, "sitisfication", "uri=" + uri);
            JXLog.e(JXLog.Module.config, tag, "sitisfication", e.getMessage(), e);
            // Any parse error, such as a missing "title", discards the partly built object, so the
            // caller gets null.
            satisfication = null;
        }

        return satisfication;
    }

    /**
     * Not cached: each call asks the server again and, on success, replaces the stored settings.
     */
    final ConnectionSettings fetchDeveloperConfig() {

        ConnectionSettings config = null;

        JXEntityFactory.getInstance().getUri();
        String uri = JXUri.getDeveloperConfigUri();
        String url = getRequestUrl(uri);

        String content = null;
        try {
            content = TokenHttpUtil.executeWithRetry(url, null, "GET").getContent();
            JSONObject responseObject = new JSONObject(content);
            int code = responseObject.getInt("code");
            if (HttpURLConnection.HTTP_OK == code) {

                JSONObject object = responseObject.getJSONObject("developerConfig");
                ConnectionSettings settings = new ConnectionSettings();
                // Each field is optional, and an absent key leaves that setting at whatever
                // ConnectionSettings holds by default.
                if (object.has("timeOutNotifyFlag")) {
                    settings.setTimeOutNotifyFlag(object.getInt("timeOutNotifyFlag"));
                }
                if (object.has("timeOutInterval")) {
                    settings.setTimeOutInterval(object.getInt("timeOutInterval"));
                }
                if (object.has("maxRoomNum")) {
                    settings.setMaxRoomNum(object.getInt("maxRoomNum"));
                }
                if (object.has("maxRoomUsersNum")) {
                    settings.setMaxRoomUsersNum(object.getInt("maxRoomUsersNum"));
                }
                if (object.has("agentAccessType")) {
                    settings.setAgentAccessType(object.getInt("agentAccessType"));
                }
                if (object.has("satisfyNotifyFlag")) {
                    settings.setSatisfyNotifyFlag(object.getInt("satisfyNotifyFlag"));
                }
                if (object.has("robotFlag")) {
                    settings.setRobotFlag(object.getInt("robotFlag"));
                }
                if (object.has("agentHeadImg")) {
                    settings.setAgentHeadImg(object.getString("agentHeadImg"));
                }
                if (object.has("offlineReceptionFlag")) {
                    settings.setOfflineReceptionFlag(object.getInt("offlineReceptionFlag"));
                }
                if (object.has("rbtAutoTransferNum")) {
                    settings.setRbtAutoTransferNum(object.getInt("rbtAutoTransferNum"));
                }
                if (object.has("recallMsg")) {
                    settings.setRecallMsg(object.getString("recallMsg"));
                }
                if (object.has("visitorSatisfyFlag")) {
                    settings.setVisitorSatisfyFlag(object.getInt("visitorSatisfyFlag"));
                }
                if (object.has("endSessionSatisfyFlag")) {
                    settings.setEndSessionSatisfyFlag(object.getInt("endSessionSatisfyFlag"));
                }
                if (object.has("prepareFlag")) {
                    settings.setPrepareFlag(object.getInt("prepareFlag"));
                }
                if (object.has("agentSendLimit")) {
                    settings.setAgentSendLimit(object.getInt("agentSendLimit"));
                }
                if (object.has("visitorSendLimit")) {
                    settings.setVisitorSendLimit(object.getInt("visitorSendLimit"));
                }
                if (object.has("sessionForceCloseFlag")) {
                    settings.setSessionForceCloseFlag(object.getInt("sessionForceCloseFlag"));
                }
                if (object.has("orderEditClosed")) {
                    settings.setOrderEditClosed(object.getInt("orderEditClosed"));
                }
                if (object.has("orderUploadFile")) {
                    settings.setOrderUploadFile(object.getInt("orderUploadFile"));
                }

                JXLog.d(JXLog.Module.config, tag, "loadDeveloperConfig", "get developer config success");

                // The typed settings and the raw JSON are replaced together, and only on success,
                // so a failed fetch keeps the previous values that checkConfig and
                // getDeveloperConfig read.
                developerConfig = settings;
                developerConfigValues = object;
                config = developerConfig;
            } else {
                String message = responseObject.getString("message");
                JXLog.e(JXLog.Module.config, tag, "loadDeveloperConfig", "get content failed " + code + ":" + message);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, tag, "loadDeveloperConfig", "uri=" + uri);
            JXLog.e(JXLog.Module.config, tag, "loadDeveloperConfig", e.getMessage(), e);
        }
        // Returns null on failure, even though developerConfig may still hold an earlier
        // successful result.
        return config;
    }

    final List<String> fetchQuickQuestions() {

        // The cache also holds the empty list stored after a failed fetch, so a failure is not
        // retried until reset clears it.
        if (quickQuestions != null) {
            return quickQuestions;
        }

        JXEntityFactory.getInstance().getUri();
        String uri = JXUri.getQuickQuestionUri();
        String url = getRequestUrl(uri);

        String content = null;
        try {
            JXResponseEntity responseEntity = TokenHttpUtil.executeWithRetry(url, null, "GET");
            content = responseEntity.getContent();
            JXLog.d("get quick questions response\r\n" + responseEntity);
            JSONObject responseObject = new JSONObject(content);
            int code = responseObject.getInt("code");
            if (HttpURLConnection.HTTP_OK == code) {

                List<String> list = new ArrayList<String>();

                JSONArray array = responseObject.getJSONArray("questionList");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Entries without a "question" key are skipped, so the list can be shorter
                        // than questionList.
                        if (object.has("question")) {
                            String question = object.getString("question");
                            list.add(question);
                        }
                    }
                }

                JXLog.d(JXLog.Module.config, tag, "getQuickQuestions", "get quickly question success");

                quickQuestions = list;
                return quickQuestions;
            } else {
                String message = responseObject.getString("message");
                JXLog.e(JXLog.Module.config, tag, "getQuickQuestions", "get quickly question failed " + code + ":" + message);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, tag, "getQuickQuestions", "uri=" + uri);
            JXLog.e(JXLog.Module.config, tag, "getQuickQuestions", e.getMessage(), e);
        }
        // Reached on a non-200 code or any exception; an empty list is stored and returned instead
        // of null.
        quickQuestions = new ArrayList<String>();
        return quickQuestions;
    }

    /**
     * Clears the fetched caches so that the next fetch asks the server again; the app key, tenant,
     * hosts and domains are left as they are.
     */
    final void reset() {
        quickQuestions = null;
        satisfication = null;
        developerConfig = null;
        developerConfigValues = null;
        pendingMessage = null;
    }
}
