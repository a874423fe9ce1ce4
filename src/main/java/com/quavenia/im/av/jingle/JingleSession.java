package com.quavenia.im.av.jingle;

import com.quavenia.im.av.jingle.listeners.JingleSessionListener;
import com.quavenia.im.av.jingle.packet.JingleContent;
import com.quavenia.im.av.jingle.packet.JingleError;
import com.quavenia.im.av.jingle.packet.JingleIQ;
import com.quavenia.im.av.jingle.packet.JingleTransport;
import com.quavenia.im.av.jingle.packet.JingleTransportCandidate;
import com.quavenia.im.chat.manager.JXCallManager;
import com.quavenia.jivesoftware.smack.ExceptionCallback;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smack.util.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One call between this client and a remote participant, identified by its sid and initiator.
 * It sends the "jx:jingle" IQs of the call, answers the ones the remote side sends and tells its
 * listeners. A session is Pending until accepted, then Active, and Ended once terminated by
 * either side; an ended session sends and reports nothing more.
 */
public class JingleSession {

	/**
	 * Why a session ended. value() is the text of the reason element.
	 */
	public enum Reason {
		Hangup("success"),
		Busy("busy"),
		Declined("decline"),
		Cancel("cancel"),
		Timeout("timeout"),
		Disconnected("connectivity-error"),
		Not_Found("not-found"),
		Be_Block_Out("blocked"),
		Unknow("general-error");

		private final String value;

		Reason(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}

		/**
		 * Unknow for a text that is no reason of this enum, never null.
		 */
		public static Reason valueOfReason(String value) {
			for (Reason reason : values()) {
				if (reason.value.equals(value)) {
					return reason;
				}
			}
			return Unknow;
		}
	}

	private final XMPPConnection connection;
	private final String sid;
	private final String initiator;
	private final String remoteParticipant;
	private final boolean incoming;
	private String mediaName;
	private String remoteOffer;
	private volatile JingleSessionState state = JingleSessionStatePending.getInstance();
	private volatile JingleNegotiatorState transportState = JingleNegotiatorState.PENDING;
	private final List<JingleSessionListener> listeners = new CopyOnWriteArrayList<JingleSessionListener>();

	/**
	 * An incoming session, from the remote side's session-initiate.
	 */
	public JingleSession(XMPPConnection connection, JingleIQ initiate) {
		this.connection = connection;
		this.sid = initiate.getSid();
		this.initiator = initiate.getInitiator();
		this.remoteParticipant = initiate.getFrom();
		this.incoming = true;
	}

	/**
	 * An outgoing session to the given JID; nothing is sent until sendCallRequest.
	 */
	public JingleSession(XMPPConnection connection, String remoteParticipant) {
		this.connection = connection;
		this.sid = StringUtils.randomString(16);
		this.initiator = connection.getUser();
		this.remoteParticipant = remoteParticipant;
		this.incoming = false;
	}

	public String getSid() {
		return sid;
	}

	public String getRemoteParticipant() {
		return remoteParticipant;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public boolean isInitiator() {
		return !incoming;
	}

	public String getMediaName() {
		return mediaName;
	}

	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}

	/**
	 * The remote session description: the offer for the responder, the answer for the initiator.
	 */
	public String getRemoteOffer() {
		return remoteOffer;
	}

	/**
	 * True once the remote side has sent its transport candidates.
	 */
	public boolean isICEConnected() {
		return transportState == JingleNegotiatorState.SUCCEEDED;
	}

	public JingleSessionState getSessionState() {
		return state;
	}

	public void addListener(JingleSessionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(JingleSessionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public int hashCode() {
		return JingleIQ.getSessionHash(sid, initiator);
	}

	/**
	 * Handles an IQ of this session and answers it: a result, or an out-of-order error for a
	 * session-accept this session cannot take.
	 */
	public void receivePacketAndRespond(JingleIQ iq) throws XMPPException, SmackException {
		if (iq.getAction() == JingleActionEnum.SESSION_ACCEPT
				&& (incoming || state != JingleSessionStatePending.getInstance())) {
			connection.sendStanza(IQ.createErrorResponse(iq,
					new XMPPError(XMPPError.Condition.unexpected_request, JingleError.OUT_OF_ORDER)));
			throw new JingleException(JingleError.OUT_OF_ORDER);
		}
		connection.sendStanza(IQ.createResultIQ(iq));

		switch (iq.getAction()) {
			case SESSION_INITIATE:
				JingleContent content = iq.getContents().get(0);
				mediaName = content.getName();
				remoteOffer = content.getDescription().getText();
				JingleIQ ringing = createIQ(JingleActionEnum.SESSION_INFO);
				ringing.setRinging(true);
				connection.sendStanza(ringing);
				break;
			case SESSION_INFO:
				if (iq.isRinging()) {
					for (JingleSessionListener listener : listeners) {
						listener.sessionRinging(this);
					}
				}
				break;
			case SESSION_ACCEPT:
				remoteOffer = iq.getContents().get(0).getDescription().getText();
				state = JingleSessionStateActive.getInstance();
				for (JingleSessionListener listener : listeners) {
					listener.sessionAccepted(this);
				}
				break;
			case TRANSPORT_INFO:
				transportState = JingleNegotiatorState.SUCCEEDED;
				for (JingleTransportCandidate candidate : iq.getTransport().getCandidates()) {
					for (JingleSessionListener listener : listeners) {
						listener.sessionTransportInfo(this, candidate);
					}
				}
				break;
			case SESSION_TERMINATE:
				if (state != JingleSessionStateEnded.getInstance()) {
					closed(iq.getReason());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Sends the session-initiate with the local offer. An error answer closes the session:
	 * not-acceptable, not-allowed or forbidden as Be_Block_Out (the callee blocks this user), any
	 * other (e.g. service-unavailable for an unknown or offline callee) as Not_Found.
	 */
	public void sendCallRequest(List<JingleContent> contents) throws SmackException.NotConnectedException {
		JingleIQ iq = createIQ(JingleActionEnum.SESSION_INITIATE);
		iq.addContents(contents);
		connection.sendIqWithResponseCallback(iq, new StanzaListener() {
			@Override
			public void processPacket(Stanza packet) {
				// A result needs nothing: the callee goes on with ringing, then accept or terminate.
			}
		}, new ExceptionCallback() {
			@Override
			public void processException(Exception exception) {
				if (!(exception instanceof XMPPException.XMPPErrorException) || state == JingleSessionStateEnded.getInstance()) {
					return;
				}
				XMPPError.Condition condition = ((XMPPException.XMPPErrorException) exception).getXMPPError().getCondition();
				if (condition == XMPPError.Condition.not_acceptable || condition == XMPPError.Condition.not_allowed
						|| condition == XMPPError.Condition.forbidden) {
					closed(Reason.Be_Block_Out.value());
				} else {
					closed(Reason.Not_Found.value());
				}
			}
		});
	}

	/**
	 * Answers an incoming session with the local answer; the session becomes Active.
	 */
	public void accept(List<JingleContent> contents) throws SmackException.NotConnectedException {
		if (state == JingleSessionStateEnded.getInstance()) {
			return;
		}
		JingleIQ iq = createIQ(JingleActionEnum.SESSION_ACCEPT);
		iq.addContents(contents);
		connection.sendStanza(iq);
		state = JingleSessionStateActive.getInstance();
		for (JingleSessionListener listener : listeners) {
			listener.sessionAccepted(this);
		}
	}

	public void sendTransportInfo(JingleTransport transport) throws SmackException.NotConnectedException {
		JingleIQ iq = createIQ(JingleActionEnum.TRANSPORT_INFO);
		iq.setTransport(transport);
		connection.sendStanza(iq);
	}

	public void busy() {
		terminate(Reason.Busy);
	}

	public void reject() {
		terminate(Reason.Declined);
	}

	public void hangup() {
		terminate(Reason.Hangup);
	}

	public void cancel() {
		terminate(Reason.Cancel);
	}

	public void timeout() {
		terminate(Reason.Timeout);
	}

	public void disconnected() {
		terminate(Reason.Disconnected);
	}

	public void terminate() {
		terminate(Reason.Hangup);
	}

	/**
	 * Sends the session-terminate and closes the session. Without a connection the IQ is kept by
	 * JXCallManager and sent once the connection is back.
	 */
	private void terminate(Reason reason) {
		if (state == JingleSessionStateEnded.getInstance()) {
			return;
		}
		JingleIQ iq = createIQ(JingleActionEnum.SESSION_TERMINATE);
		iq.setReason(reason.value());
		try {
			connection.sendStanza(iq);
		} catch (SmackException.NotConnectedException e) {
			JXCallManager.getInstance().addFailedIQ(iq);
		}
		closed(reason.value());
	}

	private void closed(String reason) {
		state = JingleSessionStateEnded.getInstance();
		for (JingleSessionListener listener : listeners) {
			listener.sessionClosed(this, reason);
		}
	}

	private JingleIQ createIQ(JingleActionEnum action) {
		JingleIQ iq = new JingleIQ(action);
		iq.setTo(remoteParticipant);
		iq.setSid(sid);
		iq.setInitiator(initiator);
		return iq;
	}
}
