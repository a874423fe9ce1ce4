/*
 * Builds and creates per-account media folders under one storage root and hands them out through a
 * single lazily created instance. The root is external storage when it exists, otherwise the app's
 * internal files directory. Each account gets image, voice, video and file folders, with thumbnail
 * folders inside image and video. initDirs must run before the getters, which return null until
 * then. getAppDir works without it and is the fallback for callers that find a folder missing.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class CacheDirs {

    private static CacheDirs instance = null;

    /**
     * Static and set by both getAppDir and initDirs, e.g. "/Android/data/com.example.app/" for the
     * package com.example.app.
     */
    private static String basePath;
    private File voiceDir = null;
    private File imageDir = null;
    private File videoDir = null;
    private File fileDir = null;
    /**
     * Only filled in when internal storage is chosen. While external storage exists it stays null,
     * and the external root is looked up again on every call.
     */
    private File filesDir = null;
    private File thumbnailDir = null;
    private File videoThumbnailDir = null;

    public static CacheDirs getInstance() {

        if (instance == null) {
            instance = new CacheDirs();
        }
        return instance;
    }

    private File getStorageRoot(Context context) {
        File root = null;
        if (filesDir == null) {
            File externalRoot = Environment.getExternalStorageDirectory();
            if (externalRoot.exists())
                root = externalRoot;
            else {
                filesDir = context.getFilesDir();
                root = filesDir;

            }
        } else {
            root = filesDir;
        }

        return root;
    }

    public File getAppDir(Context context) {
        if (basePath == null) {
            basePath = "/Android/data/" + context.getPackageName() + "/";
        }

        // basePath begins with a slash, but File(parent, child) still places it under the root
        // rather than treating it as an absolute path.
        return new File(getStorageRoot(context), basePath);
    }

    public void initDirs(Context context,String appKey, String userId) {
        basePath = "/Android/data/" + context.getPackageName() + "/";
        // Each folder follows root + basePath + appKey/userId/kind/, so different accounts on one
        // device get separate trees; mkdirs also creates any missing parent folders.
        String path = basePath + appKey +"/"+ userId + "/image/";
        imageDir = new File(getStorageRoot(context), path);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        // Thumbnails are nested inside the image folder, so imageDir must be assigned first.
        thumbnailDir = new File(imageDir, "thumbnail/");
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs();
        }

        path = basePath +appKey +"/"+ userId + "/voice/";
        voiceDir = new File(getStorageRoot(context), path);
        if (!voiceDir.exists()) {
            voiceDir.mkdirs();
        }

        path = basePath +appKey +"/"+ userId + "/video/";
        videoDir = new File(getStorageRoot(context), path);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        videoThumbnailDir = new File(videoDir, "thumbnail/");
        if (!videoThumbnailDir.exists()) {
            videoThumbnailDir.mkdirs();
        }

        path = basePath +appKey +"/"+ userId + "/file/";
        fileDir = new File(getStorageRoot(context), path);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
    }

    public File getVoiceDir() {
        return voiceDir;
    }

    public File getImageDir() {
        return imageDir;
    }

    public File getThumbnailDir() {
        return thumbnailDir;
    }

    public File getVideoDir() {
        return videoDir;
    }

    public File getVideoThumbnailDir() {
        return videoThumbnailDir;
    }

    public File getFileDir() {
        return fileDir;
    }

}
