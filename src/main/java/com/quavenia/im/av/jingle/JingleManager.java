/*
 * Keeps the Jingle sessions of one XMPP connection and routes incoming Jingle IQs to them. The
 * request handler registered in the constructor sends a session-initiate action to
 * triggerNewSessionRequested, which builds and registers an incoming session and then tells
 * request listeners; it passes any other action to the registered session whose hash matches the
 * packet's sid and initiator. Incoming and outgoing sessions both enter the shared list through
 * triggerSessionCreated, whose handler drops them again on close or redirection.
 */
package com.quavenia.im.av.jingle;

import com.quavenia.im.av.jingle.listeners.CreatedJingleSessionListener;
import com.quavenia.im.av.jingle.listeners.JingleSessionListener;
import com.quavenia.im.av.jingle.listeners.JingleSessionRequestListener;
import com.quavenia.im.av.jingle.packet.JingleIQ;
import com.quavenia.im.av.jingle.provider.JingleProvider;
import com.quavenia.jivesoftware.smack.Manager;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import com.quavenia.jivesoftware.smack.iqrequest.IQRequestHandler;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smack.util.StringUtils;
import com.quavenia.jivesoftware.smackx.disco.ServiceDiscoveryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Managing class for Jingle sessions.
 * The class maintains all session-specific connections, and is used for
 * session initialization as well as dispatching packets to the correct
 * {@link JingleSession} instance.
 * 
 */
public class JingleManager extends Manager {
	/**
	 * Stays null until the first non-null listener is added; reads and changes are guarded by the
	 * list's own lock.
	 */
	private List<JingleSessionRequestListener> jingleSessionRequestListeners;
	/**
	 * Copy-on-write, so every iteration sees a fixed snapshot and the close handler can remove
	 * sessions while other methods loop over the list.
	 */
	final List<JingleSession> jingleSessions = new CopyOnWriteArrayList<JingleSession>();
	private List<CreatedJingleSessionListener> creationListeners = new ArrayList<CreatedJingleSessionListener>();
	
	public JingleManager(XMPPConnection connection) {
		super(connection);
		
		// Sync mode makes Jingle IQs on this connection get handled one at a time, in arrival
		// order.
		connection.registerIQRequestHandler(new AbstractIqRequestHandler("jingle", "jx:jingle", JingleIQ.DEFAULT_IQ_TYPE,
                IQRequestHandler.Mode.sync) {

			@Override
			public IQ handleIQRequest(IQ iq) {
				if(iq instanceof JingleIQ){
					JingleIQ jingleIQ = (JingleIQ) iq;
					if(jingleIQ.getAction().equals(JingleActionEnum.SESSION_INITIATE)){
						triggerNewSessionRequested(jingleIQ);
					}else{
						dispatchSessionPacket(jingleIQ);
					}
				}
				return null;
			}
		});
		
		// ProviderManager is static, so this registration affects parsing on every connection, and
		// each new manager registers the same element and namespace again.
		ProviderManager.addIQProvider("jingle", "jx:jingle", new JingleProvider());
		
		// Advertises the jx:jingle feature through service discovery so peers can see Jingle
		// support.
		setServiceEnabled(connection, true);
	}

	void dispatchSessionPacket(JingleIQ packet) {
		// A session gets the packet only when its hashCode equals this value, so session hashing
		// has to follow the same sid-and-initiator scheme.
		final int packetHashCode = JingleIQ.getSessionHash(packet.getSid(), packet.getInitiator());
		// The loop runs over a copy, since a session that closes removes itself from the list.
		for (final JingleSession session : new ArrayList<JingleSession>(this.jingleSessions)) {
			if (session.hashCode() == packetHashCode) {
				try {
					session.receivePacketAndRespond(packet);
				} catch (XMPPException e) {
				} catch (SmackException e) {
				}
			}
		}
	}

	public void addCreationListener(CreatedJingleSessionListener a_listener) {
		this.creationListeners.add(a_listener);
	}

	public synchronized void addJingleSessionRequestListener(JingleSessionRequestListener listener) {
		if (listener != null) {
			// Null listeners are ignored, and the list is created on first use.
			if (this.jingleSessionRequestListeners == null) {
				this.jingleSessionRequestListeners = new ArrayList<JingleSessionRequestListener>();
			}
			synchronized (this.jingleSessionRequestListeners) {
				this.jingleSessionRequestListeners.add(listener);
			}
		}
	}

	public JingleSession createIncomingJingleSession(JingleIQ init) throws XMPPException,
			SmackException {
		final JingleSession session = new JingleSession(connection(), init);
		// The session processes the initiate packet before it is registered and before creation
		// listeners hear of it.
		session.receivePacketAndRespond(init);
		this.triggerSessionCreated(session);
		return session;
	}

	public JingleSession createOutgoingJingleSession(String remoteParticipant) {
		final JingleSession session;

		// For a null or empty participant, no session is made or registered and null is returned.
		if (StringUtils.isNullOrEmpty(remoteParticipant)) {
			session = null;
		} else {
			session = new JingleSession(connection(), remoteParticipant);
			this.triggerSessionCreated(session);
		}
		return session;
	}

	/**
	 * Attempts to terminate all sessions.
	 */
	public void disconnectAllSessions() {
		// This snapshot holds the whole list; its sessions are removed from jingleSessions afterwards.
		final List<JingleSession> sessions = new ArrayList<JingleSession>(this.jingleSessions);
		for (final JingleSession session : sessions) {
			try {
				session.terminate();
			} catch (final Exception e) {
			}
		}
		// Sessions that close handlers already dropped during terminate are simply skipped by
		// removeAll.
		this.jingleSessions.removeAll(sessions);
	}

	public JingleSession getSession(String remoteParticipant) {
		// Returns the first session whose remote participant equals the given one, or null when
		// none matches.
		for (JingleSession js : this.jingleSessions) {
			if (js.getRemoteParticipant().equals(remoteParticipant)) {
				return js;
			}
		}
		return null;
	}

	public static boolean isServiceEnabled(XMPPConnection connection) {
		return ServiceDiscoveryManager.getInstanceFor(connection).includesFeature("jx:jingle");
	}

	public static boolean isServiceEnabled(XMPPConnection connection, String remoteJid) throws XMPPException, SmackException {
		return ServiceDiscoveryManager.getInstanceFor(connection).supportsFeature(remoteJid, "jx:jingle");
	}

	public static synchronized void setServiceEnabled(XMPPConnection connection, boolean value) {
		// Returns early when the feature is already in the requested state; the static lock
		// serializes changes across all connections.
		if (isServiceEnabled(connection) == value) {
			return;
		}
		if (value) {
			ServiceDiscoveryManager.getInstanceFor(connection).addFeature("jx:jingle");
		} else {
			ServiceDiscoveryManager.getInstanceFor(connection).removeFeature("jx:jingle");
		}
	}

	public void removeCreationListener(CreatedJingleSessionListener a_listener) {
		this.creationListeners.remove(a_listener);
	}

	public void removeJingleSessionRequestListener(JingleSessionRequestListener listener) {
		if (this.jingleSessionRequestListeners != null) {
			synchronized (this.jingleSessionRequestListeners) {
				this.jingleSessionRequestListeners.remove(listener);
			}
		}
	}

	void triggerNewSessionRequested(JingleIQ init) {
		JingleSession session;
		try {
			// The session is created and registered before listeners are checked, so it exists
			// even when no request listener is present; if creation throws, no listener is
			// notified.
			session = createIncomingJingleSession(init);
		} catch (final XMPPException e) {
			return;
		} catch (SmackException e) {
			return;
		}

		// No request listener has been registered yet
		if (this.jingleSessionRequestListeners == null) {
			return;
		}

		JingleSessionRequestListener[] tmpListeners;
		synchronized (this.jingleSessionRequestListeners) {
			// Listeners are copied under the lock and called outside it, so a callback can add or
			// remove request listeners.
			tmpListeners = new JingleSessionRequestListener[this.jingleSessionRequestListeners.size()];
			this.jingleSessionRequestListeners.toArray(tmpListeners);
		}

		for (int i = 0; i < tmpListeners.length; i++) {
			tmpListeners[i].sessionRequested(session, init);
		}
	}

	public void triggerSessionCreated(JingleSession session) {
		this.jingleSessions.add(session);
		session.addListener(new JingleSessionEventHandler());
		for (final CreatedJingleSessionListener listener : this.creationListeners) {
			// If a listener throws, its stack trace is printed and the remaining listeners are
			// still called.
			try {
				listener.sessionCreated(session);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Also detaches itself from the session, so a closed or redirected session keeps no reference
	 * back to this manager.
	 */
	class JingleSessionEventHandler extends JingleSessionListener {
		@Override
		public void sessionClosed(JingleSession session, String reason) {
			session.removeListener(this);
			JingleManager.this.jingleSessions.remove(session);
		}

		@Override
		public void sessionRedirected(JingleSession session, String redirection) {
			session.removeListener(this);
			JingleManager.this.jingleSessions.remove(session);
		}
	}
}
