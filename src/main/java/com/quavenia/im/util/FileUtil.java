/*
 * Two small file helpers: a one-byte check for GIF content and a deletion that logs errors instead
 * of throwing.
 */
package com.quavenia.im.util;

import android.text.TextUtils;

import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.io.FileInputStream;

/**
 * 对文件的一些简单操作
 *
 */
public final class FileUtil {
    /**
     * 判断文件是否gif文件，通过判断首字节是否为'G'，如果是认为是gif
     * @param path
     * @return
     */
    public static boolean isGifFile(String path) {
        FileInputStream fis = null;

        try {
            File tmpFile = new File(path);
            if(!tmpFile.exists()) {
                return false;
            }

            fis = new FileInputStream(tmpFile);
            // Only the first byte is compared, so any file starting with 'G' counts. An empty file
            // reads -1 and yields false, as do a missing path and any read error.
            int ch1 = fis.read();
            if (ch1 == 'G') {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != fis) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * 删除文件
     * @param filepath
     */
    public static void deleteFile(String filepath){
        try{
            // Null or empty paths are skipped. The result of delete() is ignored, so callers get
            // no signal whether the file was removed.
            if(!TextUtils.isEmpty(filepath)){
                File file = new File(filepath);
                if(file.exists()){
                    file.delete();
                }
            }
        }catch (Exception e){
            JXLog.e(JXLog.Module.file, "file", "delete", "filepath=" + filepath);
            JXLog.e(JXLog.Module.file, "file", "delete", e.getMessage(), e);
        }
    }
}
