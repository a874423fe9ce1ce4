package com.quavenia.im.util.cache;

/**
 * CacheFactory under the name some managers use.
 */
public class CacheManager extends CacheFactory {

	public static <K, V> Cache<K, V> getCache(String name) {
		return createCache(name);
	}
}
