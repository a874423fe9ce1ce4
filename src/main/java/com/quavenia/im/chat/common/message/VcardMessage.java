package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Card message built on FileMessage; its parcel form is the FileMessage data followed by one
 * string, name.
 */
public class VcardMessage extends FileMessage {
	
	public static final Parcelable.Creator<VcardMessage> CREATOR = new Parcelable.Creator<VcardMessage>() {
		
		@Override
		public VcardMessage createFromParcel(Parcel source) {
			
			return new VcardMessage(source);
			
		}

		@Override
		public VcardMessage[] newArray(int size) {
			
			return new VcardMessage[size];
			
		}
		
	};

	private String name;
	
	
	/**
	 * Used only by CREATOR; every field comes from the parcel.
	 */
	private VcardMessage(Parcel source) {
		readFromParcel(source);
	}
	
	/**
	 * 名片名称
	 * @return 名片名称
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * from Parcel
	 * @param in
	 */
	@Override
	public void readFromParcel(Parcel in) {
		// same order as writeToParcel: parent fields first, then name
		super.readFromParcel(in);
		name = in.readString();
	}

	VcardMessage() {}
	
	/**
	 * 设置名片名称
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * To Parcel
	 * 
	 * @param dest
	 * @param flags
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Mirrors readFromParcel: parent data first, then name.
		super.writeToParcel(dest, flags);
		dest.writeString(name);
	}

}
