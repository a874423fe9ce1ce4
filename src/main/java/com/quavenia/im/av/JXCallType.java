package com.quavenia.im.av;

/**
 * Media of a call. The names travel as the Jingle content name and as the "callType" extra of the
 * incoming broadcasts, so they stay lower case.
 */
public enum JXCallType {
	audio,
	video,
	audio_conf,
	video_conf
}
