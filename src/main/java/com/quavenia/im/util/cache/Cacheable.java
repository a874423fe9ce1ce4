package com.quavenia.im.util.cache;

import java.io.Serializable;

/**
 * An object kept in a cache that can estimate its own size in bytes.
 */
public interface Cacheable extends Serializable {

	int getCachedSize() throws CachedSizeException;
}
