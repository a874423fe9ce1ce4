/*
 * Exposes one public static String named TAG, set at class load.
 */
package com.quavenia.im.chat.common.config;

public final class ImConstants {
	public static String TAG = "JX-IM-A";
}
