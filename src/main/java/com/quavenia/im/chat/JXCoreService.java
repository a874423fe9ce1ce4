/*
 * Runs as a started, unbound Android service that sets up process-wide background work once. It
 * registers a shutdown receiver that disconnects messaging. It also starts a network service whose
 * change notifications are handled on a dedicated background HandlerThread, and a
 * MessageBurnHandler bound to its own background looper. A static started flag guards start and
 * stop, so repeated onStartCommand calls do not duplicate threads, and onDestroy tears everything
 * down.
 */
package com.quavenia.im.chat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import com.quavenia.im.chat.common.network.NetworkService;
import com.quavenia.im.chat.manager.MessageBurnHandler;
import com.quavenia.im.chat.manager.MessageManager;
import com.quavenia.im.util.log.JXLog;

/**
 * JXCoreService，IM的核心服务，负责网络监测、消息的清除。
 */

public class JXCoreService extends Service {

    private final String className = "core";
    /**
     * Static, so the network service and its listeners are shared by every instance of this
     * service in the process.
     */
    private static NetworkService networkService = new NetworkService();
    public static final String INTENTS = "com.quavenia.im.chat.JXCoreService";
    /**
     * Static, so it outlives a single service instance; start sets it true and stop resets it.
     */
    private static boolean started = false;
    /**
     * Message code that handleNetwork maps to a network-change check; other codes are ignored.
     */
    private static final int NETWORK = 1;
    private Handler networkHandler;
    private HandlerThread networkHandlerThread = null;
    private HandlerThread burnThread = null;

    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On device shutdown the message connection is closed asynchronously, so the receiver
            // returns without blocking.
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                JXLog.d(JXLog.Module.login, className, "onreceive", "device shutdown~");
                MessageManager.getInstance().disconnectAsync();
            }
        }
    };

    public JXCoreService() {
        super();
    }

    public static NetworkService getNetworkService(){
        if(networkService == null){
            networkService = new NetworkService();
        }
        return networkService;
    }

    /**
     * The burn handler is created on the looper of its own background thread, so its messages run
     * off the main thread; releaseBurnHandler undoes this.
     */
    private void initBurnHandler() {
        burnThread = new HandlerThread("brunThread", Process.THREAD_PRIORITY_BACKGROUND);
        burnThread.start();
        MessageBurnHandler.createInstance(burnThread.getLooper());
    }

    private static boolean isStarted(){
        return started;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every startService; start checks the started flag, so only the first call
        // sets anything up.
        start();
        return super.onStartCommand(intent, flags,startId);
    }

    private boolean start(){
        if(!isStarted()) {
            registerShutdownReceiver();
            networkHandlerThread = new HandlerThread("networkHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
            networkHandlerThread.start();
            getNetworkService().start();
            // Built on the new thread's looper, so network messages are processed there rather
            // than on the main thread.
            networkHandler = new Handler(networkHandlerThread.getLooper(), new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    return handleNetwork(msg);
                }
            });
            getNetworkService().addListener(networkHandler);

            initBurnHandler();
            started = true;
        }
        return true;
    }

    /**
     * Reverses start: the receiver is unregistered from the same application context used to
     * register it, the listener is removed before the network service stops, then both threads are
     * quit and the burn handler instance cleared.
     */
    private boolean stop(){
        if(isStarted()){
            unregisterShutdownReceiver();
           getNetworkService().removeListener(networkHandler);
           getNetworkService().stop();
            if(networkHandlerThread!=null){
                networkHandlerThread.quit();
                networkHandlerThread = null;
            }
            releaseBurnHandler();
            started = false;
        }
        return true;
    }

    private void registerShutdownReceiver(){
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        getApplication().getApplicationContext().registerReceiver(shutdownReceiver, filter);
    }

    private void unregisterShutdownReceiver(){
        getApplication().getApplicationContext().unregisterReceiver(shutdownReceiver);
    }

    private void releaseBurnHandler() {
        if (burnThread != null) {
            burnThread.quit();
            burnThread = null;
        }
        MessageBurnHandler.clearInstance();
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /**
     * Returns true for every message, so the Handler treats each one as consumed.
     */
    public boolean handleNetwork(Message msg){
        switch (msg.what){
            case NETWORK:
                getNetworkService().handleNetworkChange();
                break;
            default:
                break;
        }
        return true;
    }

}
