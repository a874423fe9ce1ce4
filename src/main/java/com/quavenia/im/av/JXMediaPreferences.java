package com.quavenia.im.av;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.client.PeerConnectionClient;

/**
 * Media settings shared by every call. The renderer geometry is in percent of the video view.
 */
public class JXMediaPreferences {

	public int videoFps;
	public int videoMaxBitrate;
	public int audioMaxBitrate;
	public String audioCodec;
	public boolean recvOnly;
	public boolean videoCodecHwAcceleration;
	public int videoWidth;
	public int videoHeight;

	public final List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();

	// The remote video fills the view; the local one does so while connecting, then moves to the
	// lower right corner.
	public final int REMOTE_X = 0;
	public final int REMOTE_Y = 0;
	public final int REMOTE_WIDTH = 100;
	public final int REMOTE_HEIGHT = 100;
	public final int LOCAL_X_CONNECTING = 0;
	public final int LOCAL_Y_CONNECTING = 0;
	public final int LOCAL_WIDTH_CONNECTING = 100;
	public final int LOCAL_HEIGHT_CONNECTING = 100;
	public final int LOCAL_X_CONNECTED = 72;
	public final int LOCAL_Y_CONNECTED = 72;
	public final int LOCAL_WIDTH_CONNECTED = 25;
	public final int LOCAL_HEIGHT_CONNECTED = 25;
	public RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
	public boolean disableLocalView;

	/**
	 * Period of the statistics callbacks in milliseconds.
	 */
	public int stat_callback_period = 1000;

	public PeerConnectionClient.PCParameters newMediaParams(boolean useVideo) {
		return new PeerConnectionClient.PCParameters(useVideo, videoWidth, videoHeight, videoFps, videoMaxBitrate,
				videoCodecHwAcceleration, audioMaxBitrate, audioCodec, recvOnly);
	}
}
