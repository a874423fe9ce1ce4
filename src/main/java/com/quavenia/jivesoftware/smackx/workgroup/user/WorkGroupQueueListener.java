/*
 * Queue callbacks that also carry the sender address identifying which workgroup the event
 * concerns.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

public interface WorkGroupQueueListener {
    void joinedQueue(String workgroup);
    void departedQueue(String workgroup);
    void queuePositionUpdated(String workgroup, int position);
    void queueWaitTimeUpdated(String workgroup, int timeRemaining);
}
