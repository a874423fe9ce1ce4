/*
 * Callback for a change of a group's subject, with its operator.
 */
package com.quavenia.im.callback;

public interface GroupSubjectEventListener {

	void onChanged(String groupId, String operator, String newSubject);
}
