// Stands in for the native WebRTC media engine (libjingle org.webrtc), which cannot load on this JVM:
// a session description (offer or answer) as the engine makes and takes it.
package org.webrtc;

public class SessionDescription {

	public enum Type {
		OFFER,
		ANSWER
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
