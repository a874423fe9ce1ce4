/*
 * Ties one Jingle signaling session to the shared WebRTC peer connection for a single audio or
 * video call. A manager is built around a session, then acceptCall or startCall sets the UI
 * context and audio manager and creates the peer connection. Audio calls create it directly; video
 * calls create it once the GL view is ready. The initiator produces an offer and the responder
 * answers the remote offer. Local SDP and ICE candidates go out through the session, while
 * candidates found before acceptance wait in candidateList until it is flushed. Incoming answers,
 * candidates and close reasons arrive through the listener callbacks. A 30 second ICE timer,
 * started on acceptance or on disconnect, ends the call if ICE does not connect, and close tears
 * everything down.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.quavenia.im.av.JXCallDirection;
import com.quavenia.im.av.JXCallType;
import com.quavenia.im.av.jingle.JingleManager;
import com.quavenia.im.av.jingle.JingleSession;
import com.quavenia.im.av.jingle.listeners.JingleSessionListener;
import com.quavenia.im.av.jingle.packet.JingleContent;
import com.quavenia.im.av.jingle.packet.JingleContentDescription;
import com.quavenia.im.av.jingle.packet.JingleTransport;
import com.quavenia.im.av.jingle.packet.JingleTransportCandidate;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.client.AppRTCAudioManager;
import org.webrtc.client.LooperExecutor;
import org.webrtc.client.PeerConnectionClient;

public class JXCallSessionManager extends JingleSessionListener implements
		PeerConnectionClient.PeerConnectionEvents {
	public static String TAG = "JXCallSessionManager";
	private PeerConnectionClient pcClient;
	private AppRTCAudioManager audioManager;
	private LooperExecutor executor;
	private Context uiContext;
	private boolean iceConnected;
	private JingleSession currentSession;
	private boolean accepted;
	/**
	 * Local candidates gathered while accepted is false; it is read and written only inside
	 * executor tasks, so queuing and flushing cannot interleave.
	 */
	final List<IceCandidate> candidateList = new LinkedList<IceCandidate>();
	private VideoRenderer.Callbacks localRender;
	private VideoRenderer.Callbacks remoteRender;

	private Timer iceTimer;
	private static final long ICE_TIMEOUT_MILLIS = 30 * 1000;
	/**
	 * Becomes true on the first ICE disconnect and is never reset, so every later ICE connect is
	 * reported as a reconnection success.
	 */
	private boolean hasDisconnected = false;
	private final String mClassName = "JXCallSessionManager";

	/**
	 * No-op when no timer is pending; nulling the field lets startIceTimer always begin with at
	 * most one scheduled task.
	 */
	private void cancelIceTimer() {
		if (iceTimer != null) {
			JXLog.d(JXLog.Module.call, mClassName, "cancelIceTimer",
					"cancel ice timer ice has connected");
			iceTimer.cancel();
			iceTimer = null;
		}
	}
	/**
	 * Constructor used for both incoming and outgoing calls.
	 */
	protected JXCallSessionManager(JingleSession session) {
		// Registering as listener routes this session's accept, ring, transport and close events
		// here; the executor started below is stopped only in close.
		this.currentSession = session;
		this.currentSession.addListener(this);
		pcClient = PeerConnectionClient.getInstance();
		executor = new LooperExecutor();
		executor.requestStart();
	}

	/**
	 * Create a Call Manager object with specified current session.
	 * 
	 * @param currentSession
	 *            The active jingle session
	 * @return Return the CallSessionManager object
	 */
	static JXCallSessionManager takeIncomingCall(JingleSession currentSession) {
		return new JXCallSessionManager(currentSession);
	}

	/**
	 * Create a Call Manager object for outgoing call.
	 * 
	 * @param manager
	 *            A jingle manager object
	 * @param remoteJid
	 *            Remote JID to call
	 * @param mediaName
	 *            The media string
	 * @return Return the CallSessionManager object
	 */
	static JXCallSessionManager createOutgoingCall(JingleManager manager,
			String remoteJid, String mediaName) {
		JingleSession currentSession = manager
				.createOutgoingJingleSession(remoteJid);
		// The media name later becomes the JingleContent name in onLocalDescription.
		currentSession.setMediaName(mediaName);
		return new JXCallSessionManager(currentSession);
	}

	/**
	 * Accept a incoming call
	 * 
	 * @param context
	 *            The application context of the calling app
	 * @param localView
	 *            The GLSurfaceView to display video
	 * @param callType
	 *            The call type such as AUDIO, VIDEO, etc
	 * @return Return true if call is accepted, false otherwise
	 */
	boolean acceptCall(Context context, GLSurfaceView localView,
			JXCallType callType) {
		// Identical to startCall; whether an offer or an answer is produced is decided by the
		// session's initiator flag in setPcClient.
		return prepareCall(context, localView, callType);
	}

	/**
	 * Close the current session.
	 * 
	 * @return Always true
	 */
	boolean close() {
		// Clearing the context closes the audio manager and empties uiContext, which is what lets
		// a later prepareCall set a context again.
		setContext(null);
		setVideoView(null, null);
		pcClient.close();
		cancelIceTimer();
		executor.requestStop();
		return true;
	}
	
	JingleSession getCurrentJingleSession() {
		return currentSession;
	}

	/**
	 * Start a outgoing call
	 * 
	 * @param context
	 *            The application context of the calling app
	 * @param localView
	 *            The GLSurfaceView to display video
	 * @param callType
	 *            The call type such as AUDIO, VIDEO, etc
	 * @return Return true if call is started, false otherwise
	 */
	boolean startCall(Context context, GLSurfaceView localView,
						 JXCallType callType) {
		return prepareCall(context, localView, callType);
	}

	void startVideo() {
		pcClient.startVideoSource();
	}

	void stopVideo() {
		pcClient.stopVideoSource();
	}

	void switchCamera() {
		pcClient.switchCamera();
	}

	void updateVideoView() {
		// Audio calls leave both renders null, so they stop here.
		if (localRender == null || remoteRender == null)
			return;

		VideoRendererGui.update(remoteRender, JXCallManager.mediaPref.REMOTE_X,
				JXCallManager.mediaPref.REMOTE_Y,
				JXCallManager.mediaPref.REMOTE_WIDTH,
				JXCallManager.mediaPref.REMOTE_HEIGHT,
				JXCallManager.mediaPref.scalingType, false);
		// disableLocalView was set in setVideoView; for a video conference the local preview is
		// reduced to a 1 by 1 area at position 0,0 instead of the connected layout.
		if (JXCallManager.mediaPref.disableLocalView) {
			VideoRendererGui.update(localRender, 0, 0, 1, 1,
					RendererCommon.ScalingType.SCALE_ASPECT_FIT, true);
		} else {
			VideoRendererGui.update(localRender,
					JXCallManager.mediaPref.LOCAL_X_CONNECTED,
					JXCallManager.mediaPref.LOCAL_Y_CONNECTED,
					JXCallManager.mediaPref.LOCAL_WIDTH_CONNECTED,
					JXCallManager.mediaPref.LOCAL_HEIGHT_CONNECTED,
					RendererCommon.ScalingType.SCALE_ASPECT_FIT, true);
		}

	}

	private boolean prepareCall(Context context, GLSurfaceView localView,
			JXCallType callType) {
		boolean succeeded = true;
		// A call type that matches no case returns true without preparing anything.
		switch (callType) {
		case video:
		case video_conf:
			succeeded = prepareVideoCall(context, localView, callType);
			break;
		case audio:
		case audio_conf:
			succeeded = prepareAudioCall(context);
			break;
		}
		return succeeded;
	}

	private boolean prepareAudioCall(Context context) {
		boolean succeeded = true;
		if (!setContext(context)) {
			succeeded = false;
		} else {
			// Audio needs no GL view, so the peer connection is built immediately; video defers
			// this to the setView callback.
			setPcClient(false);
		}
		return succeeded;
	}

	private boolean prepareVideoCall(Context context, GLSurfaceView localView,
			JXCallType callType) {
		boolean succeeded = true;
		if (!setContext(context)) {
			succeeded = false;
		} else {
			setVideoView(localView, callType);
		}
		return succeeded;
	}

	/**
	 * A non-null context is refused while another is held, so a second startCall without close
	 * returns false; null clears the context and closes the audio manager, and a new context
	 * creates the audio manager only if none exists.
	 */
	private boolean setContext(Context context) {
		boolean succeeded = true;
		if (context != null && uiContext != null) {
			succeeded = false;
			Log.e(TAG, "set context without unprepare...");
		} else {
			uiContext = context;

			if (context == null && audioManager != null) {
				audioManager.close();
				audioManager = null;
			}
			if (context != null && audioManager == null) {
				audioManager = AppRTCAudioManager.create(uiContext, null);
				audioManager.init();
			}
		}
		return succeeded;
	}

	private void setPcClient(final boolean useVideo) {
		Log.d(TAG, "creating pc factory...");
		// Only video passes VideoRendererGui's EGL context so decoded frames can be drawn into the
		// same GL context.
		final EGLContext renderEGLContext = useVideo ? VideoRendererGui
				.getEGLContext() : null;

		final PeerConnectionClient.PCParameters params = JXCallManager.mediaPref
				.newMediaParams(useVideo);
		// Audio calls clear the renders so the peer connection is given no video sinks.
		if (!useVideo) {
			localRender = null;
			remoteRender = null;
		}
		pcClient.createPeerConnectionFactory(uiContext, renderEGLContext,
				params, this);
		pcClient.createPeerConnection(renderEGLContext, localRender,
				remoteRender, JXCallManager.mediaPref.iceServers);
		// The responder must apply the remote offer before createAnswer, since an answer is built
		// against the remote description.
		if (currentSession.isInitiator()) {
			pcClient.createOffer();
		} else {
			String sdp = currentSession.getRemoteOffer();
			SessionDescription remoteSdp = new SessionDescription(
					SessionDescription.Type.OFFER, sdp);
			pcClient.setRemoteDescription(remoteSdp);
			pcClient.createAnswer();
		}
	}

	private void setVideoView(final GLSurfaceView localView,
			final JXCallType callType) {
		if (localView != null) {
			// Peer connection creation waits for this callback because it needs the EGL context
			// from the view being set.
			VideoRendererGui.setView(localView, new Runnable() {
				
				@Override
				public void run() {
					Log.d(TAG, "set view done");
					setPcClient(true);
				}
			});
			remoteRender = VideoRendererGui.create(
					JXCallManager.mediaPref.REMOTE_X,
					JXCallManager.mediaPref.REMOTE_Y,
					JXCallManager.mediaPref.REMOTE_WIDTH,
					JXCallManager.mediaPref.REMOTE_HEIGHT,
					JXCallManager.mediaPref.scalingType, false);
			// The local preview starts in the connecting layout and is moved to the connected
			// layout by updateVideoView after ICE connects.
			localRender = VideoRendererGui.create(
					JXCallManager.mediaPref.LOCAL_X_CONNECTING,
					JXCallManager.mediaPref.LOCAL_Y_CONNECTING,
					JXCallManager.mediaPref.LOCAL_WIDTH_CONNECTING,
					JXCallManager.mediaPref.LOCAL_HEIGHT_CONNECTING,
					JXCallManager.mediaPref.scalingType, true);
			if (JXCallType.video_conf == callType) {
				JXCallManager.mediaPref.disableLocalView = true;
			} else {
				JXCallManager.mediaPref.disableLocalView = false;
			}
		} else {
			remoteRender = null;
			localRender = null;

		}
	}

	/**
	 * Wraps one candidate in an ICE transport and sends it as transport info; a
	 * NotConnectedException is only logged and returns false, which the callers here do not check.
	 */
	private boolean sendCandidate(IceCandidate candidate) {
		JingleTransport.ICE transport = new JingleTransport.ICE();
		transport.addCandidate(new JingleTransportCandidate(candidate.sdpMid,
				candidate.sdpMLineIndex, candidate.sdp));
		try {
			currentSession.sendTransportInfo(transport);
		} catch (SmackException.NotConnectedException e) {
			Log.d(TAG, "Fail to send ice candidate, connection error");
			return false;
		}
		return true;
	}

	@Override
	public void onIceCandidate(final IceCandidate candidate) {
		Log.d(TAG, "Get ice candidate: " + candidate.toString());
		// Running on the executor orders this check against the tasks that set accepted and flush
		// the queue, so each candidate is either queued before the flush or sent directly.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (accepted) {
					sendCandidate(candidate);
				} else {
					candidateList.add(candidate);
				}
			}
		});

	}

	@Override
	public void onIceComplete() {
		Log.d(TAG, "ICE done");
	}

	@Override
	public void onIceConnected() {
		Log.d(TAG, "ICE connected");
		JXLog.d("CallSessionManager onIceConnected hasDisconnected="+hasDisconnected);
		iceConnected = true;
		// The timer is cancelled on every connect, whether it was the first connection or a
		// reconnect.
		cancelIceTimer();

		if (hasDisconnected) {
			cancelIceTimer();
			JXCallManager.getInstance().notifyReconnectionSuccess();
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Statistics and the layout switch start only once media can actually flow.
				pcClient.enableStatsEvents(true,
						JXCallManager.mediaPref.stat_callback_period);
				updateVideoView();
			}
		});
	}

	@Override
	public void onIceDisconnected() {
		Log.d(TAG, "ICE disconnected");
		JXLog.d("CallSessionManager onIceDisconnected");
		hasDisconnected = true;
		// true makes a timeout hang up the call, whereas the timer started on acceptance reports a
		// failed ICE connection instead.
		startIceTimer(true);
		JXCallManager.getInstance().notifyNetworkChanged();
	}

	@Override
	public void onLocalDescription(final SessionDescription sdp) {
		Log.d(TAG, "Get sdp: " + sdp.type);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// An offer is sent as a call request with "initiator" content, and an answer
					// accepts the session with "responder" content.
					if (sdp.type == SessionDescription.Type.OFFER) {
						JingleContent content = new JingleContent("initiator",
								currentSession.getMediaName());
						content.setDescription(new JingleContentDescription.SDP(sdp.description));
						List<JingleContent> contentList = new ArrayList<JingleContent>();
						contentList.add(content);
						currentSession.sendCallRequest(contentList);
					} else {
						JingleContent content = new JingleContent("responder",
								currentSession.getMediaName());
						content.setDescription(new JingleContentDescription.SDP(sdp.description));
						List<JingleContent> contentList = new ArrayList<JingleContent>();
						contentList.add(content);
						currentSession.accept(contentList);
						// Setting accepted before flushing in the same task means candidates
						// arriving afterwards are sent directly, not left in the queue.
						accepted = true;
						for (final IceCandidate candidate : candidateList) {
							sendCandidate(candidate);
						}
					}
				} catch (SmackException.NotConnectedException e) {
					Log.e(TAG,
							"Fail to send/answer call request, connection error");
				}
			}

		});
	}

	@Override
	public void onPeerConnectionClosed() {
		Log.d(TAG, "Peer connection closed");
		JXLog.d("CallSessionManager onPeerConnectionClosed");
	}

	@Override
	public void onPeerConnectionError(String description) {
		Log.e(TAG, description);
		JXLog.d("CallSessionManager onPeerConnectionError description="+description);
	}

	@Override
	public void onPeerConnectionStatsReady(final StatsReport[] reports) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!currentSession.isICEConnected()) {
					return;
				}
			}

		});
	}

	@Override
	public void sessionAccepted(JingleSession session) {
		JXLog.d(JXLog.Module.call, mClassName, "sessionAccepted",
				"session(" + session.getSid() + ") Accepted");
		// Events for any other session are ignored; acceptance starts the initial 30 second wait
		// for ICE to connect.
		if (session.equals(currentSession)) {
			JXCallManager.getInstance().notifyConnected();
			startIceTimer(false);
		}

		executor.execute(new Runnable() {

			@Override
			public void run() {
				// Only the initiator applies the peer's SDP, read through getRemoteOffer, here as
				// an ANSWER; the responder already set accepted when it sent its answer.
				if (session.equals(currentSession) && session.isInitiator()) {
					accepted = true;
					String sdp = session.getRemoteOffer();
					SessionDescription remoteSdp = new SessionDescription(
							SessionDescription.Type.ANSWER, sdp);
					pcClient.setRemoteDescription(remoteSdp);
					for (final IceCandidate candidate : candidateList) {
						sendCandidate(candidate);
					}
				}
			}

		});
	}

	@Override
	public void sessionClosed(JingleSession session, String reason) {
		try {
			JXLog.d(JXLog.Module.call, mClassName, "sessionClosed", "session("
					+ session.getSid() + ") closed reason=" + reason);

			// Maps the close reason to a code passed to notifyDisconnected, keeping 1611 when no
			// listed case matches. For example, Cancel on an incoming session reports INCOMING
			// with 1612, while Busy only calls notifyBusy and returns without notifyDisconnected.
			if (session.equals(currentSession)) {
				pcClient.close();
				cancelIceTimer();
				int code = 1611;
				JXCallDirection direction = JXCallDirection.OUTGOING;
				if (session.isIncoming()) {
					direction = JXCallDirection.INCOMING;
				}
				JingleSession.Reason r = JingleSession.Reason.valueOfReason(reason);
				switch (r) {
				case Unknow:
				case Disconnected:
					code = 1614;
					break;
				case Busy:
					{
						JXCallManager.getInstance().notifyBusy();
						return;
					}
				case Cancel:
					code = 1612;
					break;
				case Timeout:
					code = 1613;
					break;
				case Declined:
					code = 1610;
					break;
				case Not_Found:
					code = 1600;
					break;
				case Be_Block_Out:
					code = 1615;
					break;
				default:
					break;
				}
				JXCallManager.getInstance().notifyDisconnected(direction, code,
						reason);
			}
		} catch (Exception e) {
			// Exceptions from the mapping or the notifications are logged and swallowed so the
			// listener call does not throw.
			JXLog.e(JXLog.Module.call, mClassName, "sessionClosed",
					e.getMessage(), e);
		}
	}

	@Override
	public void sessionRinging(JingleSession session) {
		if (session.equals(currentSession)) {
			JXCallManager.getInstance().notifyRinging();
		}
	}

	@Override
	public void sessionTransportInfo(JingleSession session,
			JingleTransportCandidate candidate) {
		// The remote candidate is added to the peer connection at once, outside the executor.
		if (session.equals(currentSession)) {
			IceCandidate remoteCandidate = new IceCandidate(candidate.mid,
					candidate.midx, candidate.sdp);
			pcClient.addRemoteIceCandidate(remoteCandidate);
		}
	}

    /**
     * Replaces any pending timer. The task runs on the Timer's own thread, not the executor: after
     * 30 seconds it hangs up when isReconnect is true, and otherwise calls iceConnectFailed.
     */
    private void startIceTimer(final boolean isReconnect) {
        try {
            JXLog.d(JXLog.Module.call, mClassName, "startIceTimer", "start ice timer ");
            cancelIceTimer();
            iceTimer = new Timer();

            TimerTask iceTask = new TimerTask() {
                @Override
                public void run() {
                    JXLog.d(JXLog.Module.call, mClassName, "startIceTimer", "ice disconnected timeout, hangup~");
                    try {
                        if (isReconnect) {
                            JXCallManager.getInstance().hangup();
                        } else {
                            JXCallManager.getInstance().iceConnectFailed();
                        }
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.call, mClassName, "startIceTimer", e.getMessage(), e);
                    }
                }
            };

            iceTimer.schedule(iceTask, ICE_TIMEOUT_MILLIS);

        } catch (Exception e) {
            JXLog.e(JXLog.Module.call, mClassName, "startIceTimer", e.getMessage(), e);
        }
    }

}
