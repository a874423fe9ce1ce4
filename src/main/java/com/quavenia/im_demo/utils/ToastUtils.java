/*
 * Each call posts a new toast task to the main thread's handler, even when called from the main
 * thread, so the toast appears after the current work there.
 */
package com.quavenia.im_demo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast工具类，可在任意线程调用（投递到主线程显示）
 */
public class ToastUtils {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void showShort(final Context context, final CharSequence message) {
        // The application context keeps the posted task from holding an activity that may close
        // before the task runs.
        final Context appContext = context.getApplicationContext();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showShort(Context context, int resId) {
        showShort(context, context.getString(resId));
    }
}
