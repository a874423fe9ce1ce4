/*
 * Carries a satisfaction survey: whether to show a hint and a thanks message, their texts, a type
 * code and the list of rating options. Each Option is a value/text pair that can pass between
 * Android components as a Parcelable and sorts by value.
 */
package com.quavenia.im.chat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class JXSatisfication {

    /**
     * Both show flags start true, so a survey built without setShowHint or setShowThanksMeg shows
     * both the hint and the thanks message.
     */
    private boolean isShowHint=true;
	private String hint;
    private boolean isShowThanksMsg=true;
	private String thanksMsg;
	private int satisficationType;
	private List<Option> options;

	public static class Option implements Parcelable,
			Comparable<Option> {
		public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
			public Option createFromParcel(Parcel in) {
				return new Option(in);
			}

			public Option[] newArray(int size) {
				return new Option[size];
			}
		};
		private int value;
		private String text;

		public Option() {
		}

		public Option(Parcel in) {
			readFromParcel(in);
		}

		/**
		 * Orders by value ascending: comparing value 2 with value 5 returns -3, so
		 * Collections.sort puts 2 first. Equal values compare as 0 even when the texts differ.
		 */
		public int compareTo(Option another) {
			return this.value - another.value;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public String getText() {
			return text;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Reads the int and then the string, matching the order in which writeToParcel writes
		 * them.
		 */
		public void readFromParcel(Parcel in) {
			value = in.readInt();
			text = in.readString();
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setValue(int value) {
			this.value = value;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Option [value=").append(value).append(", text=")
					.append(text).append("]");
			return sb.toString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(value);
			dest.writeString(text);
		}

	}

	public String getHint() {
		return hint;
	}

	public List<Option> getOptions() {
		return options;
	}

	public int getSatisficationType() {
		return satisficationType;
	}

	public String getThanksMsg() {
		return thanksMsg;
	}

    public boolean isShowHint() {
        return isShowHint;
    }

    /**
     * This accessor pair for isShowThanksMsg keeps the Meg spelling, so callers must use these
     * names.
     */
    public boolean isShowThanksMeg() {
        return isShowThanksMsg;
    }

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setOptions(List<Option> options) {
		this.options = options;
	}

	public void setSatisficationType(int satisficationType) {
		this.satisficationType = satisficationType;
	}

    public void setShowHint(boolean isShowHint) {
        this.isShowHint = isShowHint;
    }

    public void setShowThanksMeg(boolean isShowThanksMsg) {
        this.isShowThanksMsg = isShowThanksMsg;
    }

	public void setThanksMsg(String thanksMsg) {
		this.thanksMsg = thanksMsg;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Satisfication [hint=").append(hint).append(", thanksMsg=")
				.append(thanksMsg).append(", satisficationType=")
				.append(satisficationType).append("options=").append(options)
				.append("]");
		return sb.toString();
	}

}
