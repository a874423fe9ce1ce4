package com.quavenia.im.callback;

/**
 * The same adapter as ParticipantStatusAdapter, under the name its callers use.
 */
public abstract class DefaultParticipantStatusListener extends ParticipantStatusAdapter {
}
