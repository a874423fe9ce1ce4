/*
 * Calls initDirs for an app key and a user, then checks that the image, voice, video and file
 * folders lie under appDir/appKey/user, with thumbnails inside the image folder. It also checks
 * that every folder exists on disk.
 */
package com.quavenia.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Attachments of each user live in their own folders under the app's data folder. */
@RunWith(RobolectricTestRunner.class)
public class CacheDirsTest {

    @Test
    public void initDirsMakesOneFolderPerKindForTheUser() {
        Context context = RuntimeEnvironment.getApplication();
        CacheDirs dirs = CacheDirs.getInstance();
        // The "#" in the app key stays as written in the path segment.
        dirs.initDirs(context, "demo#im", "alice");

        File user = new File(dirs.getAppDir(context), "demo#im/alice");
        assertEquals(new File(user, "image"), dirs.getImageDir());
        assertEquals(new File(user, "voice"), dirs.getVoiceDir());
        assertEquals(new File(user, "video"), dirs.getVideoDir());
        assertEquals(new File(user, "file"), dirs.getFileDir());
        assertEquals(new File(dirs.getImageDir(), "thumbnail"), dirs.getThumbnailDir());
        // The video thumbnail folder is only checked for existence; its place is not asserted.
        for (File dir : new File[] {dirs.getImageDir(), dirs.getThumbnailDir(), dirs.getVoiceDir(),
                dirs.getVideoDir(), dirs.getVideoThumbnailDir(), dirs.getFileDir()}) {
            assertTrue(dir.isDirectory());
        }
        // The app folder is the package's folder under Android/data.
        assertTrue(dirs.getAppDir(context).getPath().endsWith("/Android/data/com.quavenia.im_demo"));
    }
}
