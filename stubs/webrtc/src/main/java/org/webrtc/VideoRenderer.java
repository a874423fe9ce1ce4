// Stands in for the native WebRTC media engine (libjingle org.webrtc), which cannot load on this JVM:
// the type of a video sink.
package org.webrtc;

public class VideoRenderer {

	/**
	 * Receives the frames of one video track.
	 */
	public interface Callbacks {
	}
}
