/*
 * Mutable pair of a string value and a long timestamp, with public fields and no behavior.
 */
package com.quavenia.im.chat.common.entity;

public final class TimedValue {

	public String value;
	public long timestamp;

}
