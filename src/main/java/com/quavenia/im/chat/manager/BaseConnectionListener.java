/*
 * Base class for connection listeners that gives subclasses a shared log tag.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.jivesoftware.smack.ConnectionListener;

public abstract class BaseConnectionListener implements ConnectionListener {
    protected final String tag = "connlst";

    public BaseConnectionListener() {

    }


}
