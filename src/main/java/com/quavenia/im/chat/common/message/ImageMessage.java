/*
 * Extends the file message with a local and a remote thumbnail address and an original-image flag.
 * It adds them to the cached size and to the Parcel form after FileMessage's fields. isGif checks
 * only the local file path.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quavenia.im.util.FileUtil;
import com.quavenia.im.util.cache.CacheSizeUtil;
import com.quavenia.im.util.cache.CachedSizeException;

/**
 * 图片消息实体
 */
public class ImageMessage extends FileMessage implements Parcelable {

    @Override
    public int getCachedSize() throws CachedSizeException {
        // Adds the parent size, two fixed 4-byte terms and the sizes of the two thumbnail strings.
        return super.getCachedSize()
                + 4
                + CacheSizeUtil.sizeOf(thumbnailUrl)
                + CacheSizeUtil.sizeOf(remoteThumbnailUrl)
                + 4;
    }

    private static final int DOWNLOAD_NOT_FINISH = 0;
    private static final int DOWNLOADED = 1;

    /**
     * isOriginal is stored in the Parcel as an int: 1 when true, 0 when false.
     */
    private static final int IMAGE_NOT_ORIGINAL = 0;
    private static final int IMAGE_ORIGINAL = 1;

    /**
     * 缩略图的本地url
     */
    private String thumbnailUrl;

    /**
     * 缩略图的远程url
     */
    private String remoteThumbnailUrl;

    /**
     * 是否是原图
     */
    private boolean isOriginal;
    
    ImageMessage() {
    }

    /**
     * super() runs the empty FileMessage constructor. The overridden readFromParcel then fills
     * both the parent's fields and this class's fields.
     */
    private ImageMessage(Parcel p) {
        readFromParcel(p);
    }

    public String getRemoteThumbnailUrl() {
        return remoteThumbnailUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * 图片是否为.gif文件
     */
    public boolean isGif() {
        // A null or empty local path gives false without calling FileUtil; the remote address is
        // never checked.
        return !TextUtils.isEmpty(getLocalUrl()) ? FileUtil.isGifFile(getLocalUrl()) : false;
    }

    public boolean isOriginal() {
        return isOriginal;
    }

    public void setOriginal(boolean isOriginal) {
        this.isOriginal = isOriginal;
    }

    public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
        this.remoteThumbnailUrl = remoteThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    
    public void writeToParcel(Parcel out, int flag) {
        // Writes the flag, then the local and then the remote thumbnail, after the parent's
        // fields; readFromParcel reads them in the same order.
        super.writeToParcel(out, flag);
        out.writeInt(isOriginal ? IMAGE_ORIGINAL : IMAGE_NOT_ORIGINAL);
        out.writeString(thumbnailUrl);
        out.writeString(remoteThumbnailUrl);
    }

    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Only the value 1 counts as true, so any other int read back gives false.
        isOriginal = in.readInt() == IMAGE_ORIGINAL;
        thumbnailUrl = in.readString();
        remoteThumbnailUrl = in.readString();
    }

    public static final Parcelable.Creator<ImageMessage> CREATOR = new Parcelable.Creator<ImageMessage>() {
        public ImageMessage createFromParcel(Parcel pc) {
            return new ImageMessage(pc);
        }

        public ImageMessage[] newArray(int size) {
            return new ImageMessage[size];
        }
    };

}
