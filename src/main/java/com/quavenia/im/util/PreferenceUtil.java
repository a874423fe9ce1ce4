/*
 * Thin wrappers over SharedPreferences reads and writes. The SharedPreferences overloads work on
 * whatever file the caller passes, while the Context overloads always open the private file named
 * by SDK_PREFERENCES.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences access; the Context variants use the SDK's own preferences file.
 */
public final class PreferenceUtil {

	private static final String SDK_PREFERENCES = "jx_im_sdk";

	private PreferenceUtil() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SDK_PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void putInt(SharedPreferences sp, String key, int value) {
		// commit writes synchronously and blocks the calling thread until the file is saved; its
		// boolean result is ignored.
		sp.edit().putInt(key, value).commit();
	}

	public static int getInt(SharedPreferences sp, String key) {
		// A missing key reads as 0, while the Context overload lets the caller pick the default.
		return sp.getInt(key, 0);
	}

	public static void putInt(Context context, String key, int value) {
		putInt(getPreferences(context), key, value);
	}

	public static int getInt(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}
}
