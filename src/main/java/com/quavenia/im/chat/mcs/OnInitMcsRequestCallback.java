/*
 * Single-method callback that receives an integer error code as its result.
 */
package com.quavenia.im.chat.mcs;

public interface OnInitMcsRequestCallback{

	public void onInitMcsResult(int errorCode);
}
