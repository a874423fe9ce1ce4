package com.quavenia.im.util;

import java.util.regex.Pattern;

public final class StringUtil {

	private static final Pattern IPV4 = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	private StringUtil() {
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isNullOrEmpty(String string) {
		return string == null || string.trim().length() == 0;
	}

	/**
	 * True for a dotted IPv4 literal.
	 */
	public static boolean isIpAddress(String address) {
		return address != null && IPV4.matcher(address).matches();
	}
}
