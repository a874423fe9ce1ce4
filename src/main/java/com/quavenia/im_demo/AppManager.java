/*
 * Process-wide singleton that keeps the app's activities in a stack and counts resumed ones, so
 * other code can ask which activity is on top and whether the app is in the foreground. Activities
 * must be pushed with addActivity, and finishActivity removes and finishes one. The counter
 * depends on paired add and delete calls.
 */
package com.quavenia.im_demo;

import android.app.Activity;

import com.quavenia.im_demo.ui.ChatActivity;

import java.util.Stack;

/**
 * 管理应用的Activity栈，并记录前台（resumed）的Activity数目
 */
public class AppManager {

    private static final AppManager instance = new AppManager();

    private final Stack<Activity> activityStack = new Stack<Activity>();
    /**
     * Never drops below zero, because deleteForgroundCount ignores a call at zero.
     */
    private int forgroundCount;

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 结束并移出栈
     */
    public synchronized void finishActivity(Activity activity) {
        if (activity != null) {
            // The activity is removed from the stack even when it is already finishing; finish is
            // only called if it is not.
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public synchronized Activity currentActivity() {
        // The top is the most recently added activity still in the stack; an empty stack gives
        // null.
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    /**
     * 栈顶为聊天界面时返回它，否则返回null
     */
    public synchronized ChatActivity topIsChatActivity() {
        Activity activity = currentActivity();
        return activity instanceof ChatActivity ? (ChatActivity) activity : null;
    }

    public synchronized void addForgroundCount() {
        forgroundCount++;
    }

    public synchronized void deleteForgroundCount() {
        if (forgroundCount > 0) {
            forgroundCount--;
        }
    }

    public synchronized boolean isInForground() {
        return forgroundCount > 0;
    }
}
