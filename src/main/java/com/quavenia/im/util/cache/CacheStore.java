package com.quavenia.im.util.cache;

import java.util.Collection;

/**
 * A named map whose entries may expire; implemented by Cache.
 */
public interface CacheStore<K, V> {

	V put(K key, V value);

	boolean containsKey(K key);

	V remove(K key);

	Collection<V> values();

	/**
	 * Entries older than this many milliseconds are dropped; zero or less keeps them forever.
	 */
	void setExpireTime(long millis);
}
