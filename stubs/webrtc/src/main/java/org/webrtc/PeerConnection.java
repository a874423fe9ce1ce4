// Stands in for the native WebRTC media engine (libjingle org.webrtc), which cannot load on this JVM:
// only the members the SDK calls.
package org.webrtc;

public class PeerConnection {

	private PeerConnection() {
	}

	/**
	 * A STUN or TURN server handed to the engine.
	 */
	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}
}
