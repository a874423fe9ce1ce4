/*
 * Voice message extending FileMessage with a duration and a recorded flag stored as an int, both
 * written to the Parcel after the parent's data.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 语音消息
 */
public class VoiceMessage extends FileMessage implements Parcelable {

	public static final Parcelable.Creator<VoiceMessage> CREATOR = new Parcelable.Creator<VoiceMessage>() {

		@Override
		public VoiceMessage createFromParcel(Parcel source) {

			return new VoiceMessage(source);

		}

		@Override
		public VoiceMessage[] newArray(int size) {

			return new VoiceMessage[size];

		}

	};
	
	private int duration;

    /**
     * Starts as NOT_RECORDED; setRecorded and readFromParcel are the only writers in this class.
     */
    private int isRecord = NOT_RECORDED;
	
	private VoiceMessage(Parcel source) {
		readFromParcel(source);
	}

	VoiceMessage() {}
	
	/**
	 * 获取语音持续时长
	 * @return 语音持续时长
	 */
	public int getDuration() {
		return duration;
	}

    /**
     * 获取是否是录制的语音，1是0否 的int数值
     * @return 1是0否
     */
    public int getRecord() {
        return isRecord;
    }

    /**
     * 是否是录制的语音
     * @return true 为录制语音
     */
    @Override
    public boolean isRecord() {
        // Only the exact RECORDED value counts as true.
        return RECORDED == isRecord;
    }
	
	/**
	 * from Parcel
	 * @param in
	 */
	@Override
	public void readFromParcel(Parcel in) {
		// Order must match writeToParcel: parent first, then duration, then the flag. Both are
		// ints, so swapping them raises no error but silently exchanges their values.
		super.readFromParcel(in);
		duration = in.readInt();
        isRecord = in.readInt();
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}

    public void setRecorded() {
        isRecord = RECORDED;
    }
	
	/**
	 * To Parcel
	 * 
	 * @param dest
	 * @param flags
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(duration);
        dest.writeInt(isRecord);
	}

}
