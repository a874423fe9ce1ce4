/*
 * Callback telling listeners whether the network is available (true) or not.
 */
package com.quavenia.im_demo.listeners;

public interface NetWorkStatusListener {

    void isNetworkAvailable(boolean isNetWorkOK);
}
