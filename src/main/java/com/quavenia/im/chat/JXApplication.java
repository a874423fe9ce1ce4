/*
 * Boots the IM SDK once per process. A lazily created singleton validates the app key, then a
 * synchronized initialize runs only in the main process. It stores the application context, starts
 * a log writer thread and the core service, sets the Smack reply timeout, preloads message files
 * and loads key and package settings into the config manager. It then starts a background thread
 * that restores the session user and, when auto-login is on and the session counts as logged, logs
 * in again with stored credentials. The inited flag, set last, turns later calls into no-ops;
 * getServerConfig copies fetched server hosts into the config manager.
 */
package com.quavenia.im.chat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.quavenia.im.chat.common.config.ChatSettings;
import com.quavenia.im.chat.common.config.EmptyHolder;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.JXSession;
import com.quavenia.im.chat.manager.MessageManager;
import com.quavenia.im.util.ProcessUtil;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.LogWriterThread;
import com.quavenia.jivesoftware.smack.SmackConfiguration;

/**
 * JXApplication，IM基础服务的入口，提供初始化服务、设置调试模式、设置额外配置等功能
 * 参见示例：
 * <blockquote><pre>
 * <br/>JXApplication app = JXApplication.getInstance();
 * <br/>app.init(this, "orgname#appname");
 * <br/>app.setDebugMode(true);//调试模式
 * </pre>
 * </blockquote>
 */

public class JXApplication {

    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls share one object.
     */
    private static JXApplication instance = null;

    private final String className = "application";
    /**
     * Set only at the very end of initialize, after the DMS thread has started, so it means setup
     * was launched, not that auto-login finished.
     */
    private boolean inited = false;
    /**
     * Non-null only once initialize has passed its context, process and repeat checks;
     * setDebugMode treats it as the sign that init has run.
     */
    private Context mContext;

    private LogWriterThread logHandler;

    private EmptyHolder extraConfiguration;
    /**
     * Passed to Smack as the default packet reply timeout.
     */
    private static final int TIME_OUT = 20000;


    private JXApplication(){
    }

    public static synchronized JXApplication getInstance() {
        if (instance == null) {
            instance = new JXApplication();
        }
        return instance;
    }

    /**
     * 初始化SDK
     * @param context 应用上下文
     * @param appKey appKey
     */
    public void init(Context context, final String appKey) {
        // The key must contain '#' and must not start with it: 'orgname#appname' passes, 'appname'
        // and '#appname' throw, while 'orgname#' is accepted.
        if(appKey == null)
            throw new RuntimeException("appkey is null");
        else if("".equals(appKey))
            throw new RuntimeException("appkey is empty");
        else if(!appKey.contains("#") || appKey.startsWith("#"))
            throw new RuntimeException("appkey is illegal, provide like orgname#appname");

        initialize(context,appKey);
    }

    /**
     * 判断sdk是否初始化完成
     * @return true-已完成初始化
     */
    public boolean isSDKInitialized() {
        return inited;
    }


    private boolean isInited(){
        Log.d(className, "isInited this=" + this + ",inited=" + inited);
        return inited;
    }

    /**
     * 设置是否打印日志
     * @param debugMode 是否开启调试模式
     */
    public void setDebugMode(boolean debugMode) {
        // Calls made before init are silently ignored, so debug mode must be set after init, as in
        // the class example.
        if(mContext != null) {
            JXLog.setDebugMode(debugMode);
            ChatSettings.getInstance().setDebugMode(debugMode);
        }
    }

    /**
     * Synchronized on the singleton so two concurrent init calls cannot both pass the inited
     * check; the second sees inited true and returns.
     */
    private synchronized void initialize(Context context,final String appKey){
        if(context == null) {
            Log.d(className, "init failed applicationContext is null");
            throw new RuntimeException("context must not be null");
        }

        // Only an Application context is accepted, so the stored mContext lives as long as the
        // process.
        if (!(context instanceof Application)) {
            throw new RuntimeException("context must be an Application Context");
        }

        // Returns without setting inited, so in any non-main process every later call also ends
        // here.
        if(!ProcessUtil.isMainProcess(context)) {
            Log.d(className, "context is not my process");
            return;
        }

        if (isInited()) {
            Log.d(className, "context has inited");
            return;
        }
        mContext = context;

        logHandler = new LogWriterThread();
        logHandler.setName("LogHandler");

        logHandler.start();
        // startService delivers onStartCommand to JXCoreService, which sets up network monitoring
        // and the burn handler once per process.
        startCoreService(context);

        // 配置 SMACK
        SmackConfiguration.setDefaultPacketReplyTimeout(TIME_OUT);
        MessageManager.getInstance().preloadFiles(context);

        String packageName = context.getPackageName();

        // The key is parsed, the package name set and the stored key loaded on the caller's
        // thread, all before the DMS thread starts.
        JXConfigManager.getInstance().parseAppKey(appKey);
        JXConfigManager.getInstance().setPackageName(packageName);
        JXConfigManager.getInstance().loadAppKey(mContext);

        // Login work runs on this separate thread, so init returns without waiting for it.
        Thread dmsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                preInitDateBase();

                // initMcsSdk passes a null key, so on that path only preInitDateBase runs and
                // auto-login is skipped.
                if(StringUtil.isNullOrEmpty(appKey)){
                    JXLog.d(JXLog.Module.login, className, "init", "appkey is null , maybe is agent client, skip fetch dms.");
                } else {

                    JXSession session = JXEntityFactory.getInstance().getSession();

                    boolean autoLogin = ChatSettings.getInstance().isLoginAuto();
                    JXLog.d(JXLog.Module.login, className, "initialize", "autoLogin = " + autoLogin);

                    if (autoLogin) {
                        JXLog.d(JXLog.Module.login, className, "initialize", "session is logged = " + session.isLogged());
                        if (session.isLogged()) {
                            String userName = session.getCurrentUsername();
                            if (TextUtils.isEmpty(userName)) {
                                userName = ChatSettings.getInstance().getLastLoginUsername();
                            }

                            // When the session holds no password, the last saved one is read from
                            // settings and Base64-decoded, the form in which it is stored.
                            String passwd = session.getCurrentPassword();
                            if (TextUtils.isEmpty(passwd)) {
                                String encodePassword = ChatSettings.getInstance().getLastLoginPassword();
                                passwd = new String(Base64.decode(encodePassword, Base64.DEFAULT));
                            }

                            JXLog.d(JXLog.Module.login, className, "initialize", "dms thread execute auto login");
                            session.login(userName, passwd, null);
                        }
                    }
                }

            }
        }, "DMS");
        dmsThread.start();

        inited = true;
    }

    /**
     * Runs the same initialize without the key checks of init; with a null key the DMS thread
     * skips auto-login.
     */
    public void initMcsSdk(Context context) {
        Log.d(className, "init mcs sdk");
        initialize(context,null);
    }

    public Context getContext(){
        return mContext;
    }

    /**
     * 获取额外配置
     **/
    public EmptyHolder getExtraConfiguration() {
        return extraConfiguration;
    }

    /**
     * Fetches the DMS config and copies it into JXConfigManager: the first im host becomes the
     * domain and main host, the first rest host the rest host, ice hosts the backup list, and oss
     * the server config; null or empty lists are skipped. Returns true whenever a config object
     * was obtained, even if a later setter threw, and false if getDms returned null or threw.
     */
    public boolean getServerConfig(){
        Server.DmsConfig dmsConfig = null;
        try {
            JXLog.d(JXLog.Module.login, className, "getServerConfig", "dms thread execute start");
            dmsConfig = Server.getInstance().getDms();
            if (dmsConfig != null) {
                JXConfigManager.getInstance().setSessionKey(dmsConfig.version);
                JXConfigManager.getInstance().setTimestamp(dmsConfig.validity);
                if (dmsConfig.im != null && !dmsConfig.im.isEmpty()) {
                    JXConfigManager.getInstance().setHttpHosts(dmsConfig.im);
                    Server.Host host = dmsConfig.im.get(0);
                    JXConfigManager.setDomain(host.domain);
                    JXConfigManager.getInstance().setMainHost(host);
                }

                if (dmsConfig.rest != null && !dmsConfig.rest.isEmpty()) {
                    JXConfigManager.getInstance().setWebHosts(dmsConfig.rest);
                    Server.Host host = dmsConfig.rest.get(0);
                    JXConfigManager.getInstance().setRestHost(host);
                }

                if(dmsConfig.ice != null && !dmsConfig.ice.isEmpty()){
                    JXConfigManager.getInstance().setBackupHosts(dmsConfig.ice);
                }

                if(dmsConfig.oss != null){
                    JXConfigManager.getInstance().setServerConfig(dmsConfig.oss);
                }
            } else {
                JXLog.e(JXLog.Module.login, className, "init", "dms thread get config is empty");
            }
            JXLog.d(JXLog.Module.login, className, "getServerConfig", "dms thread execute finish");
        }catch (Exception e){
            JXLog.e(JXLog.Module.login, className, "getServerConfig", "get server config excetption", e);
        }
        return dmsConfig != null;
    }

    /**
     * When auto-login is on and the session counts as logged but has no username, the last login
     * username is written back into the session before the DMS thread reads it for login; any
     * exception is logged and swallowed.
     */
    public void preInitDateBase(){
        try {
            JXLog.d(JXLog.Module.config, className, "preInitDataBase", "pre init database");
            JXSession session = JXEntityFactory.getInstance().getSession();
            boolean autoLogin = ChatSettings.getInstance().isLoginAuto();
            if (autoLogin) {
                if (session.isLogged()) {
                    String userName = session.getCurrentUsername();
                    userName = TextUtils.isEmpty(userName) ? ChatSettings.getInstance().getLastLoginUsername() : userName;
                    session.setCurrentUsername(userName);
                }
            }
        }catch (Exception e){
            JXLog.e(JXLog.Module.config, className, "preInitDataBase", "pre init database exception");
        }
    }

    private void startCoreService(Context context){
        context.startService(new Intent(context,JXCoreService.class));
    }

    /**
     * 设置额外配置
     * @param extraConfiguration 额外配置
     */
    public void setExtraConfiguration(EmptyHolder extraConfiguration) {
        this.extraConfiguration = extraConfiguration;
    }
}
