/*
 * Estimates the memory footprint of cached values with fixed constants: 4 bytes of overhead plus 2
 * per char for a string, 4 for an array, and 36 for a map. Map sizing walks every entry and sizes
 * keys and values by type. Any type other than string, number, boolean or Cacheable raises
 * CachedSizeException.
 */
package com.quavenia.im.util.cache;

import java.util.Map;

/**
 * Size estimates in bytes for the values cached objects hold.
 */
public final class CacheSizeUtil {

	private CacheSizeUtil() {
	}

	public static int sizeOf(String string) {
		// "abc" gives 4 + 3 * 2 = 10, and null gives 0.
		return string == null ? 0 : 4 + string.length() * 2;
	}

	public static int sizeOf(String[] strings) {
		// The array overhead of 4 is counted even for a null or empty array, and null elements add
		// 0.
		int size = 4;
		if (strings != null) {
			for (String string : strings) {
				size += sizeOf(string);
			}
		}
		return size;
	}

	public static int sizeOf(Cacheable cacheable) throws CachedSizeException {
		return cacheable == null ? 0 : cacheable.getCachedSize();
	}

	/**
	 * Keys and values must be strings, numbers, booleans or Cacheable objects.
	 */
	public static int sizeOf(Map<?, ?> map) throws CachedSizeException {
		// A map starts at 36 even when null or empty.
		int size = 36;
		if (map != null) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				size += sizeOfObject(entry.getKey()) + sizeOfObject(entry.getValue());
			}
		}
		return size;
	}

	private static int sizeOfObject(Object object) throws CachedSizeException {
		if (object == null) {
			return 0;
		} else if (object instanceof String) {
			return sizeOf((String) object);
		} else if (object instanceof Long || object instanceof Double) {
			return 8;
		} else if (object instanceof Number || object instanceof Boolean) {
			return 4;
		} else if (object instanceof Cacheable) {
			return sizeOf((Cacheable) object);
		}
		throw new CachedSizeException("Cannot size " + object.getClass().getName());
	}
}
