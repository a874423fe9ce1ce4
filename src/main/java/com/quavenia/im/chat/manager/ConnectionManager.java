/*
 * Builds a TLS-only XMPP TCP connection to the configured main host, then connects it, attaches
 * the shared connection listener and logs in with the stored username and a token from
 * TokenManager. setUsername must run first, because it is what creates the connection. connect,
 * addConnectionListener and login then run in that order under one static lock, either on the
 * caller's thread through connectAndLogin or on a new thread through reconnectAsync. Library
 * failures are logged and rethrown as ConnectionException carrying only the message text, which
 * the reconnect thread inspects to decide whether to refresh the token. Smack's
 * ReconnectionManager is also enabled on each new connection.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.config.ChatSettings;
import com.quavenia.im.chat.common.config.ImConstants;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.entity.TimedValue;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.ConnectionException;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.exception.NotInitializedException;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.ConnectionConfiguration;
import com.quavenia.jivesoftware.smack.ReconnectionManager;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smack.sasl.SASLError;
import com.quavenia.jivesoftware.smack.sasl.SASLErrorException;
import com.quavenia.jivesoftware.smack.sasl.packet.SaslStreamElements;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.IOException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * 管理 XMPP 连接的初始化、连接、登录与重连。
 */
final class ConnectionManager {
	/**
	 * Static, so every instance shares it: connectAndLogin and the reconnect thread never run the
	 * connect and login sequence at the same time, even across instances.
	 */
	private static final Object lock = new Object();
	/**
	 * Delegates each check to whatever default verifier HttpsURLConnection holds at the moment of
	 * the call, so a default changed later still applies.
	 */
	static final HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
		
		@Override
		public final boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	private final String tag = "connmng";
	/**
	 * Null until setUsername triggers initConnection; getConnection, connect and reconnectAsync
	 * depend on it being set.
	 */
	private XMPPTCPConnection connection;
	/**
	 * Raw name; login prefixes it with the app key before sending it.
	 */
	private String username;
	private BaseConnectionListener connectionListener;
	private XMPPTCPConnectionConfiguration connectionConfig;

	/**
	 * The listener is fetched once here, so adding and removing always use the same object.
	 */
	ConnectionManager() {
		connectionListener = JXEntityFactory.getInstance().getConnectionListener();
	}

	/**
	 * Throws an unchecked exception instead of returning null when setUsername has not yet built a
	 * connection.
	 */
	final XMPPTCPConnection getConnection() {
		if (connection == null) {
			JXLog.e(JXLog.Module.login, tag, "get", "please init connection first");
			throw new RuntimeException("please init connection first");
		}
		return connection;
	}

	/**
	 * Returns null when no main host is configured, leaving the field as it was, and also when
	 * building fails; a failure after the connection is assigned leaves the new connection in the
	 * field.
	 */
	private XMPPTCPConnection initConnection() {
		ChatSettings.getInstance().isDebugMode();
		ChatSettings.getInstance();
		String resource = ImConstants.TAG;
		Server.Host mainHost = JXConfigManager.getInstance().getMainHost();
		// 获取当前主机
		if (mainHost == null) {
			JXLog.e(JXLog.Module.login, tag, "init", "current im server info is empty");
			return null;
		}
		try {
			// 使用系统默认的证书信任
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Null key and trust managers make JSSE use its defaults, as the note above says.
			sslcontext.init(null, null, new SecureRandom());
			// 生成配置
			// 此处为tls模式，并设置自定义的sslcontext
			connectionConfig = XMPPTCPConnectionConfiguration.builder().setHost(mainHost.ip).setPort(mainHost.port).setServiceName(mainHost.domain).setDebuggerEnabled(false).setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(sslcontext).setResource(resource).setConnectTimeout(20 * 1000).setHostnameVerifier(defaultHostnameVerifier).build();
			// The configuration above requires TLS, uses the default-trust context and the
			// delegating verifier, and allows 20 * 1000 = 20,000 ms to connect.
			connection = new XMPPTCPConnection(connectionConfig);

			// 自动重连
			ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
			// Retries after a fixed delay of 30 instead of a growing one; the policy must be
			// FIXED_DELAY for this delay to be used.
			reconnectionManager.setFixedDelay(30);
			reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
			reconnectionManager.enableAutomaticReconnection();

			connection.setFromMode(XMPPConnection.FromMode.USER);
			return connection;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.login, tag, "init", e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Each call builds a new connection and configuration before storing the name, replacing any
	 * earlier connection object in the field; the result is not checked, so a failed build shows
	 * only in the log or as a later NotInitializedException.
	 */
	final void setUsername(String username) {
		this.initConnection();
		this.username = username;
	}

	final boolean isConnected() {
		// A missing connection counts as not connected instead of failing.
		return connection == null ? false : connection.isConnected();
	}

	final boolean isAuthenticated() {
		return connection == null ? false : connection.isAuthenticated();
	}

	/**
	 * Order matters: the listener can only be added, and login only attempted, once connect has
	 * succeeded, and each step throws if the one before did not.
	 */
	final void connectAndLogin() throws NotInitializedException, ConnectionException, JXException {
		synchronized (lock) {
			this.connect();
			this.addConnectionListener();
			this.login();
		}
	}

	final void reconnectAsync() {
		JXLog.d(JXLog.Module.login, tag, "reconn", "reconnectAsync");
		// Each call starts a new thread; the check inside the lock lets later calls exit without
		// work once one of them has connected.
		Thread reconnectThread = new Thread(new Runnable() {
			@Override
			public final void run() {
				synchronized (lock) {
					// tip 注意多线程处理, 该变量的值在多线程代码中不可靠需在同步代码内部处理
					if (connection.isConnected() || connection.isAuthenticated()) {
						JXLog.e(JXLog.Module.login, tag, "reconn", "connection has connected");
					} else {
						try {
							MessageManager.getInstance().notifyReconnecting();
							connect();
							addConnectionListener();
							login();
						} catch (Exception e) {
							JXLog.e(JXLog.Module.login, tag, "reconn", "reconnect failed");
							JXLog.e(JXLog.Module.login, tag, "reconn", e.getMessage(), e);
							// The message text decides recovery: not-authorized refreshes the
							// token and shuts down through MessageManager; "token empty" (raised
							// by login when TokenManager has no token) refreshes the token before
							// a local disconnect; anything else only disconnects.
							if (e.getMessage() != null && e.getMessage().contains("not-authorized")) {
								TokenManager.getInstance().refreshToken();
								MessageManager.getInstance().disconnect();
							} else {
								if (e.getMessage() != null && e.getMessage().contains("token empty")) {
									TokenManager.getInstance().refreshToken();
								}
								disconnect();
							}
						}
					}
				}
			}
		}, "Reconnect Thread");

		reconnectThread.start();
	}

	final void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Does nothing when already connected, so callers can run it every time before login.
	 */
	private void connect() throws NotInitializedException, ConnectionException {
		if (connection == null) {
			JXLog.e(JXLog.Module.login, tag, "connect", "connection is null");
			throw new NotInitializedException("connection not init");
		}
		if (!this.isConnected()) {
			JXLog.d(JXLog.Module.login, tag, "connect", "try to connection.connect()");
			// Library exceptions are held and rethrown after the try, so they leave as
			// ConnectionException with only their message.
			Exception connectException = null;
			try {
				connection.connect();
				JXLog.d(JXLog.Module.login, tag, "connect", "connection.connect() success");
			} catch (SmackException | IOException | XMPPException e) {
				connectException = e;
			}
			if (connectException != null) {
				JXLog.e(JXLog.Module.login, tag, "connect", "connection.connect() failed:" + connectException.getMessage(), connectException);
				throw new ConnectionException(connectException.getMessage());
			}
		} else {
			JXLog.d(JXLog.Module.login, tag, "connect", "connection connected already");
		}
	}

	private void login() throws ConnectionException, JXException {
		JXLog.d(JXLog.Module.login, tag, "login", "login()");
		// Returns early when already authenticated, so repeated calls from connectAndLogin and the
		// reconnect thread do nothing extra.
		if (this.isAuthenticated()) {
			JXLog.d(JXLog.Module.login, tag, "login", "login already");
			return;
		}
		if (!this.isConnected()) {
			JXLog.e(JXLog.Module.login, tag, "login", "connection not connected");
			throw new ConnectionException("connection not connected");
		}
		Exception loginException = null;
		JXLog.d(JXLog.Module.login, tag, "login", "try to connection.login()");
		try {
			String fullUsername = JXConfigManager.getInstance().prefixWithAppKey(username);
			TimedValue token = TokenManager.getInstance().getToken();
			if (token == null) {
				JXLog.d(JXLog.Module.login, tag, "login", "token is null, login failed");
				// Caught by the generic handler below and rethrown as ConnectionException("token
				// empty"), the text reconnectAsync matches to refresh the token.
				throw new Exception("token empty");
			}
			ChatSettings.getInstance();
			connection.login(fullUsername, token.value, ImConstants.TAG);
			JXLog.d(JXLog.Module.login, tag, "login", "connection.login() success");
		} catch (XMPPException e) {
			// 账号异常
			if (e instanceof SASLErrorException) { // 账号禁止
				// A JXException thrown in this handler leaves the method directly, because sibling
				// catch clauses of the same try do not catch it. Only account_disabled (1106) and
				// not_authorized (1102) map to codes; other SASL errors fall through to
				// ConnectionException.
				SaslStreamElements.SASLFailure saslFailure = ((SASLErrorException) e).getSASLFailure();
				if (saslFailure != null) {
					SASLError saslError = saslFailure.getSASLError();
					if (saslError != null) {
						if (saslError == SASLError.account_disabled) {
							JXLog.e(JXLog.Module.login, tag, "login", "account disabled.");
							throw new JXException(1106, e.getMessage());
						}
						if (saslError == SASLError.not_authorized) {
							JXLog.e(JXLog.Module.login, tag, "login", "account not auth.");
							throw new JXException(1102, e.getMessage());
						}
					}
				}
			} else if (e instanceof XMPPException.XMPPErrorException) {
				// A stanza-level not_authorized condition gets the same code as a disabled
				// account; other conditions become ConnectionException.
				XMPPError xmppError = ((XMPPException.XMPPErrorException) e).getXMPPError();
				if (null != xmppError && xmppError.getCondition() == XMPPError.Condition.not_authorized) {
					JXLog.e(JXLog.Module.login, tag, "login", "account disabled.");
					throw new JXException(1106, e.getMessage());
				}
			}
			loginException = e;
		} catch (SmackException e) {
			loginException = e;
		} catch (Exception e) {
			loginException = e;
		}
		if (loginException != null) {
			JXLog.e(JXLog.Module.login, tag, "login", "connection.login() failed:" + loginException.getMessage(), loginException);
			throw new ConnectionException(loginException.getMessage());
		}
	}

	private void addConnectionListener() throws ConnectionException {
		// Refuses a disconnected connection, so the listener is only attached to a live one.
		if (!this.isConnected()) {
			JXLog.e(JXLog.Module.login, tag, "addlst", "connection not connected");
			throw new ConnectionException("connection not connected");
		}
		JXLog.e(JXLog.Module.login, tag, "addlst", "add connection listener");
		connection.addConnectionListener(connectionListener);
	}

	/**
	 * With no connection this only logs.
	 */
	final void removeConnectionListener() {
		if (connection != null) {
			connection.removeConnectionListener(connectionListener);
		} else {
			JXLog.e(JXLog.Module.login, tag, "removeconnlst", "connection is null");
		}
	}

	/**
	 * Turns off automatic reconnection for the current connection; any failure is logged and
	 * swallowed, so callers need not handle it.
	 */
	final void disableAutomaticReconnection2() {
		try {
			if (connection != null) {
				ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
				reconnectionManager.disableAutomaticReconnection();
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.login, tag, "disable", e.getMessage(), e);
		}
	}
}
