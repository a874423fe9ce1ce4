package com.quavenia.im.util.cache;

/**
 * The size of a cached object could not be worked out.
 */
public class CachedSizeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CachedSizeException(String message) {
		super(message);
	}
}
