package com.quavenia.im_demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavenia.im.chat.manager.StubService;
import com.quavenia.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of running the demo under Robolectric, for the start and the screen tests: runs the services the app
 * starts, the main looper, and the activities it starts; reads a screen's visible texts and draws it.
 */
public final class DemoHost {

    private DemoHost() {
    }

    public static StubServer stub() throws Exception {
        return StubService.get();
    }

    /** Runs the main looper and every service the app asked to start since the last call. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent service = shadowOf(app).getNextStartedService(); service != null;
                service = shadowOf(app).getNextStartedService()) {
            startService(service);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps until the app starts an activity, and returns its intent (null after the timeout). */
    public static Intent nextActivity(long timeoutMillis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            pump();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Pumps until the condition holds or the timeout passes; returns the condition. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump();
            Thread.sleep(50);
        }
        return true;
    }

    /** Creates, starts, resumes and shows the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            pump();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The texts of the shown text views of the activity's window, action bar included, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
