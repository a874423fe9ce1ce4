package com.quavenia.im.util.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the named caches of the process.
 */
public class CacheFactory {

	private static final Map<String, Cache<?, ?>> caches = new HashMap<String, Cache<?, ?>>();

	/**
	 * Returns the cache of that name, made on first use.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <K, V> Cache<K, V> createCache(String name) {
		Cache<K, V> cache = (Cache<K, V>) caches.get(name);
		if (cache == null) {
			cache = new Cache<K, V>(name);
			caches.put(name, cache);
		}
		return cache;
	}

	/**
	 * Empties the cache. It stays registered, since managers keep the instance they got.
	 */
	public static synchronized void removeCache(String name) {
		Cache<?, ?> cache = caches.get(name);
		if (cache != null) {
			cache.clear();
		}
	}

	public static void destroyCache(String name) {
		removeCache(name);
	}
}
