// Stands in for the native WebRTC media engine (libjingle org.webrtc), which cannot load on this JVM:
// how a video frame is fitted into its area.
package org.webrtc;

public class RendererCommon {

	public enum ScalingType {
		SCALE_ASPECT_FIT,
		SCALE_ASPECT_FILL
	}
}
