/*
 * A chat message carrying latitude, longitude and a text label. It extends the base parcel format
 * by adding these three fields after the base fields, in the same order on write and read, and
 * adds their sizes to the cache estimate.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavenia.im.util.cache.CacheSizeUtil;
import com.quavenia.im.util.cache.CachedSizeException;

/**
 * 位置消息。
 */
public class LocationMessage extends JXMessage implements Parcelable {
	private double latitude;
	private double longitude;
	private String label;

	LocationMessage() {
	}

	/**
	 * 获取位置纬度。
	 */
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * 获取位置经度。
	 */
	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * 获取位置标签。
	 */
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base fields must come first, since readFromParcel calls super.readFromParcel before
		// reading label, latitude and longitude in this order.
		super.writeToParcel(dest, flags);
		dest.writeString(this.label);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
	}

	/**
	 * A LocationMessage needs its own CREATOR; the base one would rebuild only a JXMessage and
	 * ignore the trailing location fields.
	 */
	public static final Creator<LocationMessage> CREATOR = new Creator<LocationMessage>() {

		@Override
		public LocationMessage createFromParcel(Parcel source) {
			return new LocationMessage(source);
		}

		@Override
		public LocationMessage[] newArray(int size) {
			return new LocationMessage[size];
		}
	};

	/**
	 * The implicit super() runs the base no-arg constructor, which creates the attribute table
	 * before this overridden readFromParcel replaces it.
	 */
	private LocationMessage(Parcel parcel) {
		readFromParcel(parcel);
	}

	@Override
	public void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		this.label = parcel.readString();
		this.latitude = parcel.readDouble();
		this.longitude = parcel.readDouble();
	}

	@Override
	public int getCachedSize() throws CachedSizeException {
		// Adds the label estimate plus 8 bytes for each double to the base message size.
		return super.getCachedSize()
				+  CacheSizeUtil.sizeOf(label)//label
				+ 8 //latitude
				+ 8;//longitude
  	}
}
