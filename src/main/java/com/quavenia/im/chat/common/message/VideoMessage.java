/*
 * Video file message that adds a play duration, local and remote thumbnail locations and a
 * recorded flag to the data FileMessage holds. The flag is kept as an int so it goes through
 * Parcel with writeInt and readInt; isRecord compares it with RECORDED. All four fields are
 * parceled after the parent's data, and both parcel methods must keep the same order.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 视频文件消息
 */
public class VideoMessage extends FileMessage implements Parcelable {
	
	public static final Parcelable.Creator<VideoMessage> CREATOR = new Parcelable.Creator<VideoMessage>() {
		
		@Override
		public VideoMessage createFromParcel(Parcel source) {
			
			return new VideoMessage(source);
			
		}
		
		@Override
		public VideoMessage[] newArray(int size) {
			return new VideoMessage[size];
		}
		
	};

	private int duration;
	
	private String thumbnailUrl;
	
	private String remoteThumbnailUrl;
	
	/**
	 * Starts as NOT_RECORDED; in this class only setRecorded or readFromParcel changes it.
	 */
	private int isRecord = NOT_RECORDED;

	private VideoMessage(Parcel source) {
		readFromParcel(source);
	}
	
	/**
	 * 获取视频播放时长
	 * @return 视频播放时长
	 */
	public int getDuration() {
		return duration;
	}

    /**
     * Returns the raw stored int, whereas isRecord reduces the same value to a boolean.
     */
    public int getRecord() {
        return isRecord;
    }
	
	/**
	 * 获取视频封面图缩略图文件地址
	 * @return 封面缩略图文件地址
	 */
	public String getRemoteThumbnailUrl() {
		return remoteThumbnailUrl;
	}
	
	/**
	 * 获取本地视频缩略图文件地址
	 * @return 本地视频缩略图文件地址
	 */
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

    /**
     * 是否是录制的摄像视频
     * @return true 为录制视频
     */
    @Override
    public boolean isRecord() {
        // Any value other than RECORDED, including NOT_RECORDED, gives false.
        return RECORDED == isRecord;
    }

	/**
	 * from Parcel
	 * @param in 接口传入方法参数
	 */
	@Override
	public void readFromParcel(Parcel in) {
		// Reads in the exact order writeToParcel writes: parent data, duration, local thumbnail,
		// remote thumbnail, then the flag.
		super.readFromParcel(in);
		duration = in.readInt();
		thumbnailUrl = in.readString();
		remoteThumbnailUrl = in.readString();
		isRecord = in.readInt();
	}
	
	VideoMessage() {}

	/**
	 * @param duration 视频播放时长
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

    /**
     * No method in this class resets the flag back to NOT_RECORDED.
     */
    public void setRecorded() {
        isRecord = RECORDED;
    }
	
	/**
	 * @param remoteThumbnailUrl 封面缩略图地址
     */
	public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
		this.remoteThumbnailUrl = remoteThumbnailUrl;
	}
	
	/**
	 * @param thumbnailUrl 本地视频缩略图地址
	 */
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	
	/**
	 * To Parcel
	 * 
	 * @param dest 接口存储方法参数
	 * @param flags 接口存储方法参数
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A field added here needs a matching read at the same position in readFromParcel, or
		// every later value would shift.
		super.writeToParcel(dest, flags);
		dest.writeInt(duration);
		dest.writeString(thumbnailUrl);
		dest.writeString(remoteThumbnailUrl);
		dest.writeInt(isRecord);
	}

}
