/*
 * Keeps three on/off chat settings for whichever user the session reports as logged in. Each
 * setting is stored as int 1 or 0 in a SharedPreferences file named after that username. Every
 * accessor first calls getPreferences, which returns null when no user is logged in. It also
 * empties the in-memory cache whenever the username changes, so values never carry over from one
 * account to the next.
 */
package com.quavenia.im.chat.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public final class ChatPreferences {

	/**
	 * Created on the first getInstance call; the synchronized accessor keeps two concurrent first
	 * calls from building two instances.
	 */
	private static ChatPreferences instance;
	private Context context;
	/**
	 * Maps a preference key to its value as the string "1" or "0"; it is valid only for cacheUser.
	 */
	private Map<String, String> cache = new HashMap<>();
	private String cacheUser;

	private ChatPreferences() {
		context = JXApplication.getInstance().getContext();
	}

	public static synchronized ChatPreferences getInstance() {
		if (instance == null) {
			instance = new ChatPreferences();
		}
		return instance;
	}

	// Preferences are stored per logged-in user; null when nobody is logged in.
	private SharedPreferences getPreferences() {
		String username = JXEntityFactory.getInstance().getSession().getCurrentUsername();

		if (username == null) {
			return null;
		}

		// This is also true on the very first call, while cacheUser is still null. Example: user a
		// reads display_required, then user b logs in; b's first call clears a's entry, so the
		// getter reloads it from b's file.
		if (!username.equals(cacheUser)) {
			cache.clear();
			cacheUser = username;
		}

		return context.getSharedPreferences(username, Context.MODE_PRIVATE);
	}

	public final void setDeliveryRequired(boolean deliveryRequired) {
		SharedPreferences sp = getPreferences();
		if (sp != null) {
			int value = deliveryRequired ? 1 : 0;
			cache.put("delivery_required", String.valueOf(value));
			PreferenceUtil.putInt(sp, "delivery_required", value);
		}
	}

	public final void setDisplayRequired(boolean displayRequired) {
		SharedPreferences sp = getPreferences();
		if (sp != null) {
			int value = displayRequired ? 1 : 0;
			cache.put("display_required", String.valueOf(value));
			PreferenceUtil.putInt(sp, "display_required", value);
		}
	}

	public final boolean isDeliveryRequired() {
		SharedPreferences sp = getPreferences();

		// With no logged-in user, report false without reading or filling the cache.
		if (sp == null) {
			return false;
		}

		String cached = cache.get("delivery_required");
		int value;
		// A miss reads the file once and caches whatever PreferenceUtil.getInt returns, so later
		// reads skip SharedPreferences until the user changes.
		if (cached == null) {
			value = PreferenceUtil.getInt(sp, "delivery_required");
			cache.put("delivery_required", String.valueOf(value));
		} else {
			value = Integer.parseInt(cached);
		}

		// Only a stored 1 counts as true; 0 or any other number reads as false.
		return 1 == value;
	}

	public final void setAllowSendDisplay(boolean allow) {
		SharedPreferences sp = getPreferences();
		if (sp != null) {
			int value = allow ? 1 : 0;
			cache.put("allow_send_display", String.valueOf(value));
			PreferenceUtil.putInt(sp, "allow_send_display", value);
		}
	}

	public final boolean isDisplayRequired() {
		SharedPreferences sp = getPreferences();

		if (sp == null) {
			return false;
		}

		String cached = cache.get("display_required");
		int value;
		if (cached == null) {
			value = PreferenceUtil.getInt(sp, "display_required");
			cache.put("display_required", String.valueOf(value));
		} else {
			value = Integer.parseInt(cached);
		}

		return 1 == value;
	}

	public final boolean isAllowSendDisplay() {
		SharedPreferences sp = getPreferences();

		if (sp == null) {
			return false;
		}

		String cached = cache.get("allow_send_display");
		int value;
		if (cached == null) {
			value = PreferenceUtil.getInt(sp, "allow_send_display");
			cache.put("allow_send_display", String.valueOf(value));
		} else {
			value = Integer.parseInt(cached);
		}

		return 1 == value;
	}

}
