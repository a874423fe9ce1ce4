// Stands in for the native WebRTC media engine (org.webrtc.client, the call client built on libjingle),
// which cannot load on this JVM. A plain stand-in with no media: createOffer and createAnswer
// answer with a local session description, then the local ICE candidates (one host candidate per
// medium) are reported, and ICE counts as connected once both descriptions are set and a remote
// candidate has been added. So the signalling of the SDK runs; no audio or video flows.
package org.webrtc.client;

import android.content.Context;
import android.opengl.EGLContext;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

public class PeerConnectionClient {

	private static final PeerConnectionClient instance = new PeerConnectionClient();

	/**
	 * All work runs on this thread, in the order it was asked for, and the events are reported
	 * from it.
	 */
	private final LooperExecutor executor = new LooperExecutor();
	private PeerConnectionEvents events;
	private PCParameters parameters;
	private boolean created;
	private SessionDescription localSdp;
	private SessionDescription remoteSdp;
	private boolean remoteCandidateAdded;
	private boolean iceConnected;

	/**
	 * Media parameters of a peer connection. Bit rates are in kbps.
	 */
	public static class PCParameters {
		public final boolean videoCallEnabled;
		public final int videoWidth;
		public final int videoHeight;
		public final int videoFps;
		public final int videoMaxBitrate;
		public final boolean videoCodecHwAcceleration;
		public final int audioMaxBitrate;
		public final String audioCodec;
		public final boolean recvOnly;

		public PCParameters(boolean videoCallEnabled, int videoWidth, int videoHeight, int videoFps,
				int videoMaxBitrate, boolean videoCodecHwAcceleration, int audioMaxBitrate, String audioCodec,
				boolean recvOnly) {
			this.videoCallEnabled = videoCallEnabled;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			this.videoFps = videoFps;
			this.videoMaxBitrate = videoMaxBitrate;
			this.videoCodecHwAcceleration = videoCodecHwAcceleration;
			this.audioMaxBitrate = audioMaxBitrate;
			this.audioCodec = audioCodec;
			this.recvOnly = recvOnly;
		}
	}

	/**
	 * Events of the peer connection, reported on the thread of this client.
	 */
	public interface PeerConnectionEvents {
		void onLocalDescription(SessionDescription sdp);

		void onIceCandidate(IceCandidate candidate);

		void onIceComplete();

		void onIceConnected();

		void onIceDisconnected();

		void onPeerConnectionClosed();

		void onPeerConnectionStatsReady(StatsReport[] reports);

		void onPeerConnectionError(String description);
	}

	private PeerConnectionClient() {
		executor.requestStart();
	}

	public static PeerConnectionClient getInstance() {
		return instance;
	}

	public void createPeerConnectionFactory(Context context, EGLContext renderEGLContext,
			final PCParameters parameters, final PeerConnectionEvents events) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				PeerConnectionClient.this.parameters = parameters;
				PeerConnectionClient.this.events = events;
			}
		});
	}

	public void createPeerConnection(EGLContext renderEGLContext, VideoRenderer.Callbacks localRender,
			VideoRenderer.Callbacks remoteRender, List<PeerConnection.IceServer> iceServers) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				created = events != null;
				localSdp = null;
				remoteSdp = null;
				remoteCandidateAdded = false;
				iceConnected = false;
			}
		});
	}

	public void createOffer() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (created) {
					createLocalDescription(SessionDescription.Type.OFFER);
				}
			}
		});
	}

	public void createAnswer() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!created) {
					return;
				}
				if (remoteSdp == null) {
					events.onPeerConnectionError("createAnswer: no remote offer set");
				} else {
					createLocalDescription(SessionDescription.Type.ANSWER);
				}
			}
		});
	}

	public void setRemoteDescription(final SessionDescription sdp) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (created) {
					remoteSdp = sdp;
					checkIceConnected();
				}
			}
		});
	}

	public void addRemoteIceCandidate(IceCandidate candidate) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (created) {
					remoteCandidateAdded = true;
					checkIceConnected();
				}
			}
		});
	}

	public void close() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (events != null) {
					created = false;
					PeerConnectionEvents closedEvents = events;
					events = null;
					closedEvents.onPeerConnectionClosed();
				}
			}
		});
	}

	/**
	 * Statistics describe media; the stand-in has none, so it reports none.
	 */
	public void enableStatsEvents(boolean enable, int periodMs) {
	}

	/**
	 * The stand-in has no camera: the video source has nothing to start, stop or switch.
	 */
	public void startVideoSource() {
	}

	public void stopVideoSource() {
	}

	public void switchCamera() {
	}

	private void createLocalDescription(SessionDescription.Type type) {
		String[] media = parameters.videoCallEnabled ? new String[] {"audio", "video"} : new String[] {"audio"};
		StringBuilder sdp = new StringBuilder();
		sdp.append("v=0\r\no=- ").append(System.currentTimeMillis()).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		for (String medium : media) {
			boolean audio = "audio".equals(medium);
			sdp.append("m=").append(medium).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 100).append("\r\n");
			sdp.append("c=IN IP4 0.0.0.0\r\n");
			sdp.append("b=AS:").append(audio ? parameters.audioMaxBitrate : parameters.videoMaxBitrate).append("\r\n");
			sdp.append("a=mid:").append(medium).append("\r\n");
			sdp.append(parameters.recvOnly ? "a=recvonly\r\n" : "a=sendrecv\r\n");
			sdp.append(audio ? "a=rtpmap:111 " + parameters.audioCodec + "/48000/2\r\n" : "a=rtpmap:100 VP8/90000\r\n");
		}
		localSdp = new SessionDescription(type, sdp.toString());
		events.onLocalDescription(localSdp);
		for (int i = 0; i < media.length; i++) {
			events.onIceCandidate(new IceCandidate(media[i], i,
					"candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host"));
		}
		events.onIceComplete();
		checkIceConnected();
	}

	private void checkIceConnected() {
		if (!iceConnected && localSdp != null && remoteSdp != null && remoteCandidateAdded) {
			iceConnected = true;
			events.onIceConnected();
		}
	}
}
