/*
 * Told, with its skills id, when that skills id goes offline.
 */
package com.quavenia.im.callback;

public interface JXMcsStatusListener {

	void onMcsOffline(String skillsId);
}
