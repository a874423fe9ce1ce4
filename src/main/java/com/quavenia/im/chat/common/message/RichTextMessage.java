/*
 * Message carrying a title, text content, a link url, and an image described by file name, size
 * and local and remote locations for both the image and its thumbnail. Values are set through
 * plain setters and read back through getters. The class moves between Android components as a
 * Parcelable: writeToParcel writes the parent's data and then its own nine fields, and
 * readFromParcel reads them back in the same sequence.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <pre>
 * 富文本消息
 *
 * 富文本消息包括标题、内容、图片等
 * </pre>
 */
public class RichTextMessage extends JXMessage {
	
	/**
	 * Android uses CREATOR to rebuild instances; createFromParcel goes through the private
	 * constructor, which delegates all reading to readFromParcel.
	 */
	public static final Parcelable.Creator<RichTextMessage> CREATOR = new Parcelable.Creator<RichTextMessage>() {
		
		@Override
		public RichTextMessage createFromParcel(Parcel source) {
			return new RichTextMessage(source);
		}

		@Override
		public RichTextMessage[] newArray(int size) {
			return new RichTextMessage[size];
		}
		
	};

	private String content;
	private String filename;
	/**
	 * Stays 0 until setFilesize or readFromParcel assigns it.
	 */
	private long filesize;
	private String localImageUrl;
	private String localThumbnailUrl;
	private String remoteImageUrl;
	private String remoteThumbnailUrl;
	private String title;
	private String url;
	
	/**
	 * Package-private, so new instances come only from inside this package; reconstruction from a
	 * Parcel uses the private constructor below.
	 */
	RichTextMessage() {}
	
	private RichTextMessage(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * 获取消息内容
	 * @return 消息内容
	 */
	public String getContent() {
		return content;
	}
	
	/**
	 * 获取文件名
	 * @return 文件名
	 */
	public String getFilename() {
		return filename;
	}
	
	/**
	 * 获取文件大小
	 * @return 文件大小
	 */
	public long getFilesize() {
		return filesize;
	}
	
	/**
	 * 获取本地图片地址
	 * @return 本地文件地址
	 */
	public String getLocalImageUrl() {
		return localImageUrl;
	}
	
	/**
	 * 获取本地缩略图文件地址
	 * @return 本地缩略图文件地址
	 */
	public String getLocalThumbnailUrl() {
		return localThumbnailUrl;
	}
	
	/**
	 * 获取远程图像URL地址
	 * @return 远程地址
	 */
	public String getRemoteImageUrl() {
		return remoteImageUrl;
	}
	
	/**
	 * 获取远程缩略图的文件URL地址
	 * @return 远程缩略图地址
	 */
	public String getRemoteThumbnailUrl() {
		return remoteThumbnailUrl;
	}
	
	/**
	 * 获取标题
	 * @return 标题
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * 获取url
	 * @return url链接
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * from Parcel
	 * @param in
	 */
	@Override
	public void readFromParcel(Parcel in) {
		// Must mirror writeToParcel exactly: parent data, then title, content, filename, filesize,
		// local image, remote image, local thumbnail, remote thumbnail, url. Parcel values are
		// positional, so swapping two string reads silently exchanges their values.
		super.readFromParcel(in);
		title = in.readString();
		content = in.readString();
		filename = in.readString();
		// The only long among the fields; moving this read would shift every later value out of
		// place.
		filesize = in.readLong();
		localImageUrl = in.readString();
		remoteImageUrl = in.readString();
		localThumbnailUrl = in.readString();
		remoteThumbnailUrl = in.readString();
		url = in.readString();
	}
	
	public void setContent(String content) {
		this.content = content;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
	
	public void setLocalImageUrl(String imageUrl) {
		this.localImageUrl = imageUrl;
	}
	
	public void setLocalThumbnailUrl(String localThumbnailUrl) {
		this.localThumbnailUrl = localThumbnailUrl;
	}
	
	public void setRemoteImageUrl(String remoteImageUrl) {
		this.remoteImageUrl = remoteImageUrl;
	}
	
	public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
		this.remoteThumbnailUrl = remoteThumbnailUrl;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * To Parcel
	 * 
	 * @param dest
	 * @param flags
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This sequence is the layout readFromParcel expects, and it differs from the field
		// declaration order, so a new field must be added to both methods at the same position.
		super.writeToParcel(dest, flags);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(filename);
		dest.writeLong(filesize);
		dest.writeString(localImageUrl);
		dest.writeString(remoteImageUrl);
		dest.writeString(localThumbnailUrl);
		dest.writeString(remoteThumbnailUrl);
		dest.writeString(url);
	}
	

}
