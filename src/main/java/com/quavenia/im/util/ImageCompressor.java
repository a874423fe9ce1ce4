/*
 * Shrinks large photos: a file of 200 KB or more is decoded at reduced resolution, turned upright
 * from its EXIF orientation, re-encoded as JPEG at quality 70 and written to a temp file in the
 * cache file folder. compressImage returns that new path. It returns the original path when the
 * file is small or missing, or when any step fails, so callers can use the result in place of the
 * input either way.
 */
package com.quavenia.im.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavenia.im.util.log.JXLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 压缩图片工具类
 *
 */
public final class ImageCompressor {
    /**
     * 压缩图片，以70%的图片质量保存为jpg<br>
     * 图片大于200K进行压缩，小于200K不压缩<br>
     *
     * @param absPath
     * @return
     */
    public static String compressImage(String absPath) {
        File file = new File(absPath);
        // 200 * 1024 = 204800 bytes, so a 150 KB file is returned untouched.
        if (!file.exists() || file.length() < 200 * 1024) {
            return absPath;
        }

        String fileOutPath = absPath;

        try {
            // If initDirs has not run, getFileDir is null and createTempFile falls back to the
            // system temp directory.
            File tempFile = File.createTempFile("image", ".jpg", CacheDirs.getInstance().getFileDir());
            Bitmap bitmap = decodeSampledBitmap(absPath);
            if (bitmap == null) {
                tempFile.delete();
                return absPath;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);

            FileOutputStream fos = null;
            try {
                // outPath names the same file createTempFile just made. It is deleted and
                // recreated empty before the JPEG bytes are written.
                File outPath = new File(tempFile.getAbsolutePath());
                if (outPath.exists()) {
                    outPath.delete();
                }
                outPath.createNewFile();
                fos = new FileOutputStream(outPath);
                fos.write(baos.toByteArray());
                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                tempFile.delete();
                return absPath;
            } catch (Exception e) {
                e.printStackTrace();
                tempFile.delete();
                return absPath;
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            fileOutPath = tempFile.getAbsolutePath();
        } catch (IOException e) {
            JXLog.e(JXLog.Module.file, "imgutil", "compress", "filepath=" + absPath);
            JXLog.e(JXLog.Module.file, "imgutil", "compress", e.getMessage(), e);
        }

        return fileOutPath;
    }

    /**
     * 图片按高720、宽480像素计算采样率进行压缩
     *
     * @param path
     * @return the bitmap
     */
    private static Bitmap decodeSampledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 若指定为true,
        // 则表示解析器解析图片时返回的bitmap为null，但是outWidth、outHeight以及outMineType属性会被赋值
        // 否则为false，会返回bitmap
        BitmapFactory.decodeFile(path, options);

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1; // 默认像素压缩比例，不缩小
        int minLen = 480;
        int maxLen = 720;
        // Height is measured against 720 and width against 480, and the smaller of the two rounded
        // ratios is used. E.g. 3000 high by 4000 wide gives round(4.17)=4 and round(8.33)=8, so
        // the sample size is 4 and the bitmap decodes at about 750 x 1000. A ratio that rounds to
        // 0 is treated by BitmapFactory as 1.
        if (height > maxLen || width > minLen) {
            int heightRatio = Math.round(height / (float) maxLen);
            int widthRatio = Math.round(width / (float) minLen);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false; // 再次读入bmp

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);

            // 转回原来角度
            int orientation = ThumbnailUtil.readExifRotation(path);
            // The rotated copy replaces the decoded bitmap, which is recycled to free its pixels
            // at once.
            if (bitmap != null && orientation != 0) {
                Bitmap dstbmp = ThumbnailUtil.rotateBitmap(orientation, bitmap);
                bitmap.recycle();
                bitmap = dstbmp;
            }

        } catch (OutOfMemoryError e) {
            JXLog.e(JXLog.Module.file, "imgutil", "compress", "filepath=" + path);
            JXLog.e(JXLog.Module.file, "imgutil", "compress", e.getMessage(), e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
