/*
 * Holds a chat message whose payload is one string, content, on top of the JXMessage fields.
 * Parceling writes the superclass data first and then content, and readFromParcel reads them back
 * in that same order, so the two methods must change together. The cached size adds the estimate
 * for content to the superclass's own estimate.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavenia.im.util.cache.CacheSizeUtil;
import com.quavenia.im.util.cache.CachedSizeException;

/**
 * 文本消息。Also carries notifications, evaluations, call records and chat states; its parcel
 * form is the JXMessage data followed by one string, content.
 */
public class TextMessage extends JXMessage implements Parcelable {

	public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {

		@Override
		public TextMessage createFromParcel(Parcel source) {
			return new TextMessage(source);
		}

		@Override
		public TextMessage[] newArray(int size) {
			return new TextMessage[size];
		}
	};

	private String content;

	TextMessage() {
	}

	private TextMessage(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * 获取文本内容
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// Must come after super.readFromParcel to mirror writeToParcel's order; a null content
		// comes back as null.
		content = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(content);
	}

	@Override
	public int getCachedSize() throws CachedSizeException {
		// A null content adds 0, otherwise 4 plus two bytes per char, so "hi" adds 8.
		return super.getCachedSize() + CacheSizeUtil.sizeOf(content);
	}
}
