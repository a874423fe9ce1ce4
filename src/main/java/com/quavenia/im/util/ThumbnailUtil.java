/*
 * Makes small JPEG thumbnails for image and video files and saves them under a random UUID name in
 * a given folder. Both paths decode at a power-of-two sample size chosen so the result fits within
 * maxWidth by maxHeight, then re-encode at quality 40. Image files are also turned upright from
 * EXIF; video frames come from the platform's mini thumbnail. getThumbnail is the public entry and
 * returns the saved file's absolute path, or null when a step throws an exception.
 */
package com.quavenia.im.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.quavenia.im.util.log.JXLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 缩略图工具类
 *
 */
public final class ThumbnailUtil {
    
    public static enum MediaType {
        Image, Video;
    }

    /**
     * These are public and mutable, so changing them affects every later thumbnail in the process.
     */
    public static int maxWidth = 352;
    public static int maxHeight = 288;

    private static int widthSampleSize(BitmapFactory.Options options) {
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Doubles until the width fits: for 1920 against 352 it passes 1, 2 and 4, then stops at 8
        // because 2816 >= 1920.
        while (width > maxWidth * inSampleSize) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }
    
    private static int quality = 40;
    
    private static int heightSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        int inSampleSize = 1;

        // Same doubling on height: 1080 against 288 stops at 4 (1152). Taking the larger factor,
        // 8, for a 1920 x 1080 image gives 240 x 135.
        while (height > maxHeight * inSampleSize) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * 对图像进行旋转处理
     * 
     * @param orientation
     *            旋转度数
     * @param unrotatedBitmap
     *            原图
     * @return 处理结果
     */
    static Bitmap rotateBitmap(int orientation, Bitmap unrotatedBitmap) {
        Matrix rotationMatrix = new Matrix();
        // createBitmap maps the whole source through the matrix, so for 90 or 270 degrees the
        // width and height swap in the result. The source is left for the caller to recycle.
        rotationMatrix.postRotate(orientation);
        return Bitmap.createBitmap(unrotatedBitmap, 0, 0, unrotatedBitmap.getWidth(), unrotatedBitmap.getHeight(),
                rotationMatrix, true);
    }

    static int readExifRotation(String filePath) {
        int rotationAmount = 0;

        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotations map to degrees. Mirrored or transposed orientations, a
            // missing tag and an unreadable file all give 0, meaning no rotation.
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAmount = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAmount = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAmount = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rotationAmount;
    }

    private static Bitmap decodeSampledBytes(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds = true 避免OOM，只让解码器返回图像宽高
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        /* Figure out the correct sample size */
        options.inSampleSize = Math.max(widthSampleSize(options), heightSampleSize(options));
        options.inJustDecodeBounds = false;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            // Do nothing
        }

        return bitmap;
    }

    private static Bitmap decodeSampledFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = Math.max(widthSampleSize(options), heightSampleSize(options));
        options.inJustDecodeBounds = false;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);

            // 转回原来角度
            int orientation = readExifRotation(path);
            if (bitmap != null && orientation != 0) {
                Bitmap dstbmp = rotateBitmap(orientation, bitmap);
                bitmap.recycle();
                bitmap = dstbmp;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private static ByteArrayOutputStream compressToJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null bitmap throws here; both callers catch that and end with a null result.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out;
    }

    private static ByteArrayOutputStream createVideoThumbnailStream(String filePath, int quality) {
        try {
            if (filePath == null || "".equals(filePath)) {
                return null;
            }
            // The frame is encoded losslessly as PNG and decoded again, so the same sampling as
            // for images can run before the JPEG step. If no frame is returned, the exception from
            // compress is caught and null is returned.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            Bitmap result = decodeSampledBytes(out.toByteArray());
            out = compressToJpeg(result, quality);

            return out;
        } catch (Exception ex) {
            // Do nothing
        }

        return null;
    }

    private static File saveThumbnail(File dir, String filePath, byte[] data) {
        if (dir == null) {
            JXLog.e(JXLog.Module.file, "thumbnail", "save", "dir is null");
            return null;
        }

        File dstPath = null;
        FileOutputStream out = null;
        // ".jpg" is appended to the given base name, and an existing file with that name is
        // replaced.
        String fileName = filePath + ".jpg";
        try {
            dstPath = new File(dir, fileName);
            if (dstPath.exists()) {
                dstPath.delete();
            }
            out = new FileOutputStream(dstPath);
            out.write(data);
            out.flush();
            out.close();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.file, "thumbnail", "save", "dir=" + dir.getAbsolutePath() + ",filepath=" + filePath);
            JXLog.e(JXLog.Module.file, "thumbnail", "save", e.getMessage(), e);
            dstPath = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return dstPath;
    }

    /**
     * 压缩生成缩略图
     * 
     * @param dir
     *            保存路径
     * @param type
     *            类型
     * @param filePath
     *            源文件路径
     * @return 缩略图
     */
    public static String getThumbnail(File dir, MediaType type, String filePath) {
        String path = null;
        // A fresh random name on each call means repeated thumbnails of one source never overwrite
        // each other.
        String fileName = UUID.randomUUID().toString();
        try {
            byte[] data = null;
            switch (type) {
            case Image:

                Bitmap dstbmp = decodeSampledFile(filePath);
                ByteArrayOutputStream out = compressToJpeg(dstbmp, ThumbnailUtil.quality);

                if (out != null) {
                    data = out.toByteArray();
                }
                break;
            case Video:
                out = createVideoThumbnailStream(filePath, ThumbnailUtil.quality);
                if (out != null) {
                    data = out.toByteArray();
                }
                break;

            // This branch is unreachable with the two MediaType values; a null type throws in the
            // switch and also ends in a null result.
            default:
                break;
            }
            // When data is still null or saving failed, dstPath is null. The exception that
            // follows is caught below, so the method returns null.
            File dstPath = saveThumbnail(dir, fileName, data);
            path = dstPath.getAbsolutePath();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.file, "thumbnail", "get", "filepath=" + filePath);
            JXLog.e(JXLog.Module.file, "thumbnail", "get", e.getMessage(), e);
        }

        return path;
    }
}
