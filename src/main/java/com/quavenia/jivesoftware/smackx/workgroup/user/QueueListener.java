/*
 * Callbacks for joining, leaving, position changes and wait-time changes of one queue.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

public interface QueueListener {
    void joinedQueue();
    void departedQueue();
    void queuePositionUpdated(int position);
    void queueWaitTimeUpdated(int timeRemaining);
}
