/*
 * Keeps values in one HashMap and their put times in a second, and drops entries older than
 * maxLifetime lazily. Each put, get, containsKey, size, keySet and values call first sweeps out
 * expired entries. remove and clear skip the sweep because they only shrink the maps. A put stamps
 * the current time, so overwriting a key restarts its lifetime.
 */
package com.quavenia.im.util.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A named in-memory cache, made by CacheFactory. Methods are synchronized on the cache; keySet and
 * values return copies, so callers may iterate while others change the cache.
 */
public class Cache<K, V> implements CacheStore<K, V> {

	private final String name;
	private final Map<K, V> entries = new HashMap<K, V>();
	private final Map<K, Long> putTimes = new HashMap<K, Long>();
	/**
	 * -1 means no expiry; the sweep does nothing for any value of zero or less.
	 */
	private long maxLifetime = -1L;

	Cache(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public synchronized void setExpireTime(long millis) {
		maxLifetime = millis;
	}

	public void setMaxLifetime(long millis) {
		setExpireTime(millis);
	}

	private void deleteExpired() {
		if (maxLifetime <= 0) {
			return;
		}
		// With maxLifetime 1000 at time 5000, entries put before 4000 are removed, and one put
		// exactly at 4000 stays.
		long oldest = System.currentTimeMillis() - maxLifetime;
		Iterator<Map.Entry<K, Long>> it = putTimes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<K, Long> entry = it.next();
			if (entry.getValue() < oldest) {
				entries.remove(entry.getKey());
				// The iterator's remove deletes while iterating without a
				// ConcurrentModificationException, and the matching remove from entries keeps both
				// maps holding the same keys.
				it.remove();
			}
		}
	}

	public synchronized V put(K key, V value) {
		deleteExpired();
		putTimes.put(key, System.currentTimeMillis());
		return entries.put(key, value);
	}

	public synchronized V get(K key) {
		deleteExpired();
		return entries.get(key);
	}

	public synchronized boolean containsKey(K key) {
		deleteExpired();
		return entries.containsKey(key);
	}

	public synchronized V remove(K key) {
		putTimes.remove(key);
		return entries.remove(key);
	}

	public synchronized void clear() {
		putTimes.clear();
		entries.clear();
	}

	public synchronized int size() {
		deleteExpired();
		return entries.size();
	}

	public synchronized Set<K> keySet() {
		deleteExpired();
		return new HashSet<K>(entries.keySet());
	}

	public synchronized Collection<V> values() {
		deleteExpired();
		return new ArrayList<V>(entries.values());
	}
}
