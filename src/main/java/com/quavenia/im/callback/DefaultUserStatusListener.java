package com.quavenia.im.callback;

/**
 * The same adapter as UserStatusAdapter, under the name its callers use.
 */
public abstract class DefaultUserStatusListener extends UserStatusAdapter {
}
