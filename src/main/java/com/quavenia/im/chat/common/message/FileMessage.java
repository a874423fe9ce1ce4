/*
 * Holds a message's file details: name, local path, server address, size and link expiry time. It
 * adds them to the parent's cached-size estimate and to its Parcel form. writeToParcel and
 * readFromParcel handle the parent's fields first and then these five in one fixed order.
 * Subclasses append their own fields after these five. CREATOR rebuilds an instance through the
 * protected Parcel constructor.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavenia.im.util.cache.CacheSizeUtil;
import com.quavenia.im.util.cache.CachedSizeException;

/**
 * 文件消息实体的基类
 */
public class FileMessage extends JXMessage implements Parcelable {

    @Override
    public int getCachedSize() throws CachedSizeException {
        // Parent size plus the three string sizes, plus Long.SIZE / Byte.SIZE = 64 / 8 = 8 bytes
        // for each of the two longs (filesize and expiredTime), so 16 fixed bytes in all.
        return super.getCachedSize()
                + CacheSizeUtil.sizeOf(filename)
                + CacheSizeUtil.sizeOf(localUrl)
                + CacheSizeUtil.sizeOf(remoteUrl)
                + Long.SIZE / Byte.SIZE
                + Long.SIZE / Byte.SIZE;
    }

    /**
     * 文件的名字
     */
    private String filename;

    /**
     * 本地文件的路径
     */
    private String localUrl;

    /**
     * 文件服务器的地址
     */
    private String remoteUrl;

    /**
     * 文件的大小
     */
    private long filesize;
    
    /**
     * 链接时效
     */
    private long expiredTime;
    
    public long getExpiredTime() {
        return expiredTime;
    }

    /**
     * Package-private, so only classes in this package can create an empty instance directly.
     */
    FileMessage() {

    }

    public String getFilename() {
        return filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }
    
    /**
     * Calls readFromParcel, so a subclass override of it also runs here.
     */
    protected FileMessage(Parcel in) {
        readFromParcel(in);
    }

    /**
     * 以字节流来写入读出
     * 
     * @param out
     * @param flag
     */
    public void writeToParcel(Parcel out, int flag) {
        // The parent's fields go first and these five follow in a fixed order, which
        // readFromParcel must repeat exactly.
        super.writeToParcel(out, flag);
        out.writeString(filename);
        out.writeString(localUrl);
        out.writeString(remoteUrl);
        out.writeLong(filesize);
        out.writeLong(expiredTime);
    }

    public void readFromParcel(Parcel in) {
        // Reads mirror writeToParcel field for field; changing the order on only one side would
        // put values into the wrong fields.
        super.readFromParcel(in);
        filename = in.readString();
        localUrl = in.readString();
        remoteUrl = in.readString();
        filesize = in.readLong();
        expiredTime = in.readLong();
    }

    public static final Parcelable.Creator<FileMessage> CREATOR = new Parcelable.Creator<FileMessage>() {
        public FileMessage createFromParcel(Parcel in) {
            return new FileMessage(in);
        }

        public FileMessage[] newArray(int size) {
            return new FileMessage[size];
        }
    };
    
}
