/*
 * Stand-in for the messaging service, written from what the SDK sends and expects (shared/SERVICE.md, checked
 * against the client code). Starts the listeners, keeps the accounts and issues the tokens; the methods marked
 * "trigger" are for tests that need the service to act on its own.
 */
package com.quavenia.stubs.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	/** Where and how the stand-in listens; every field has the value the SDK expects. */
	public static final class Settings {
		/** PKCS12 key store holding the certificate for the REST host and the XMPP domain. */
		public String keystore;
		public String password = "changeit";
		public String bind = "127.0.0.1";
		public int httpsPort = 443;
		public int httpPort = 80;
		public int xmppPort = 5222;
		/** XMPP domain (DMS im[0].domain) and the REST host name (DMS rest[0].ip). */
		public String domain = "chat-service.example";
		public String restHost = "api.messaging.example";
		/** Life of a REST/XMPP token in ms. */
		public int tokenLifetime = 24 * 3600 * 1000;
		/** Key of the token signatures: tokens stay valid across restarts with the same key. */
		public String secret = "quavenia-stub-server";

		/** Reads "--name value" arguments, falling back to the system properties "stub.name". */
		public static Settings parse(String[] args) {
			Map<String, String> a = new LinkedHashMap<String, String>();
			for (int i = 0; i + 1 < args.length; i += 2) {
				a.put(args[i].replaceFirst("^--", ""), args[i + 1]);
			}
			Settings s = new Settings();
			s.keystore = arg(a, "keystore", s.keystore);
			s.password = arg(a, "password", s.password);
			s.bind = arg(a, "bind", s.bind);
			s.httpsPort = Integer.parseInt(arg(a, "https", String.valueOf(s.httpsPort)));
			s.httpPort = Integer.parseInt(arg(a, "http", String.valueOf(s.httpPort)));
			s.xmppPort = Integer.parseInt(arg(a, "xmpp", String.valueOf(s.xmppPort)));
			s.domain = arg(a, "domain", s.domain);
			s.restHost = arg(a, "rest-host", s.restHost);
			s.secret = arg(a, "secret", s.secret);
			return s;
		}

		private static String arg(Map<String, String> a, String name, String dflt) {
			String v = a.get(name);
			return v != null ? v : System.getProperty("stub." + name, dflt);
		}
	}

	/** A user account: the XMPP node is K_user with K = tenant#app. */
	static final class Account {
		final String node;
		String password;
		boolean disabled;
		final Map<String, Im.Item> roster = new LinkedHashMap<String, Im.Item>();
		final List<Xml> offline = new ArrayList<Xml>();
		Xml vcard;
		final Map<String, Xml> privacy = new LinkedHashMap<String, Xml>();
		String activeList;
		String defaultList;

		Account(String node, String password) {
			this.node = node;
			this.password = password;
		}
	}

	final Settings settings;
	final SSLContext tls;
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Im im;
	final Muc groups;
	final Muc chatrooms;
	final Http http;
	/** Customer service: workgroups, queues, session rooms; tests name the agents and robots. */
	public final Workgroups workgroups;
	/** Conferences by id (REST rows 14-18), each also served at its JID. */
	final Map<String, Conference> conferences = new LinkedHashMap<String, Conference>();
	private long lastConference;

	private StubServer(Settings settings) throws IOException, GeneralSecurityException {
		this.settings = settings;
		this.tls = sslContext(settings.keystore, settings.password);
		this.im = new Im(this);
		this.groups = new Muc(im, "groupchat", true);
		this.chatrooms = new Muc(im, "chatroom", false);
		im.addService("groupchat", groups);
		im.addService("chatroom", chatrooms);
		this.workgroups = new Workgroups(this);
		this.http = new Http(this);
	}

	/** Starts all listeners (HTTPS, HTTP, XMPP) and returns at once. */
	public static StubServer start(Settings settings) throws IOException, GeneralSecurityException {
		StubServer srv = new StubServer(settings);
		srv.http.start();
		srv.im.start();
		return srv;
	}

	/** Ends every XMPP stream with system-shutdown and closes the listeners. */
	public void stop() {
		http.stop();
		im.stop();
	}

	public static void main(String[] args) throws Exception {
		Settings s = Settings.parse(args);
		final StubServer srv = start(s);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				srv.stop();
			}
		});
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--user")) {
				String[] u = args[i + 1].split(":", 3);
				srv.addUser(u[0], u[1], u[2]);
			}
		}
		System.out.println("stub-server: https " + s.httpsPort + ", http " + s.httpPort + ", xmpp " + s.xmppPort
				+ ", domain " + s.domain);
		Thread.currentThread().join();
	}

	static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static SSLContext sslContext(String keystore, String password)
			throws IOException, GeneralSecurityException {
		if (keystore == null) {
			throw new IllegalArgumentException("no key store given (--keystore or -Dstub.keystore)");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---- accounts and test triggers (appKey = "tenant#app")

	/** Trigger: creates an account as the register call does; false if it exists. */
	public synchronized boolean addUser(String appKey, String user, String password) {
		String node = appKey + "_" + user.toLowerCase();
		if (accounts.containsKey(node)) {
			return false;
		}
		accounts.put(node, new Account(node, password));
		return true;
	}

	/** Trigger: sets a new password; the user's streams end with conflict "password was changed". */
	public synchronized void changePassword(String appKey, String user, String password) {
		Account a = account(appKey, user);
		a.password = password;
		im.closeUser(a.node, "conflict", "password was changed");
	}

	/** Trigger: removes the account; its streams end with conflict "user was deleted". */
	public synchronized void deleteUser(String appKey, String user) {
		Account a = account(appKey, user);
		im.closeUser(a.node, "conflict", "user was deleted");
		im.forget(a);
		accounts.remove(a.node);
	}

	/** Trigger: a token of the user, as the token call gives it, for a second client logging in with SASL PLAIN. */
	public synchronized String token(String appKey, String user) {
		return issueToken(account(appKey, user), System.currentTimeMillis() + settings.tokenLifetime);
	}

	/** Trigger: cuts the user's connections without a stream error, as a lost network does. */
	public synchronized void dropConnections(String appKey, String user) {
		im.closeUser(account(appKey, user).node, null, null);
	}

	/** Trigger: a disabled account gets account-disabled at SASL; its open streams are closed. */
	public synchronized void setDisabled(String appKey, String user, boolean disabled) {
		Account a = account(appKey, user);
		a.disabled = disabled;
		if (disabled) {
			im.closeUser(a.node, "not-authorized", "account disabled");
		}
	}

	synchronized Conference newConference(String appKey) {
		lastConference = Math.max(lastConference + 1, System.currentTimeMillis());
		Conference c = new Conference(im, groups, appKey, String.valueOf(lastConference));
		conferences.put(c.id, c);
		im.addService(c.jid, c);
		return c;
	}

	/** Trigger: adds a chat room (id without the app-key prefix) to the app's rooms. */
	public synchronized void addChatroom(String appKey, String roomId, String subject, int maxUsers) {
		chatrooms.addRoom(appKey, roomId, subject, maxUsers);
	}

	/** Trigger: the chat room puts the user out (status 307 to all, the user included). */
	public synchronized void kickFromChatroom(String appKey, String roomId, String user) {
		chatrooms.kick(chatroom(appKey, roomId), appKey + "_" + user.toLowerCase() + "@" + settings.domain, "307");
	}

	/** Trigger: disbands the chat room (destroy presence to its occupants). */
	public synchronized void destroyChatroom(String appKey, String roomId) {
		chatrooms.destroy(chatroom(appKey, roomId), "chat room closed");
	}

	/** Trigger: the group-chat service takes stanzas but answers none (true) or works again (false). */
	public void holdGroupChats(boolean held) {
		groups.held = held;
	}

	private Muc.Room chatroom(String appKey, String roomId) {
		Muc.Room r = chatrooms.rooms.get(appKey + "_" + roomId + "@chatroom." + settings.domain);
		if (r == null) {
			throw new IllegalArgumentException("no such chat room " + roomId);
		}
		return r;
	}

	private Account account(String appKey, String user) {
		Account a = accounts.get(appKey + "_" + user.toLowerCase());
		if (a == null) {
			throw new IllegalArgumentException("no such user " + appKey + "_" + user);
		}
		return a;
	}

	/** Trigger: publishes an app version; the version check then offers it and serves the file. */
	public synchronized void publishVersion(String versionNbr, String fileName, byte[] file) {
		http.setVersion(versionNbr, fileName, file);
	}

	/** The option a customer-service session was rated with (satisfy PUT), or null. */
	public synchronized Integer rating(String sessionId) {
		return http.ratings.get(sessionId);
	}

	// ---- tokens: node.expiry.signature, signed with the secret over node, expiry and password

	synchronized String issueToken(Account a, long expiry) {
		return a.node + "." + expiry + "." + sign(a.node + "|" + expiry + "|" + a.password);
	}

	/** The account the token was issued to, or null when it is unknown, forged or expired. */
	synchronized Account verifyToken(String token) {
		if (token == null) {
			return null;
		}
		int dot2 = token.lastIndexOf('.');
		int dot1 = dot2 > 0 ? token.lastIndexOf('.', dot2 - 1) : -1;
		if (dot1 <= 0) {
			return null;
		}
		Account a = accounts.get(token.substring(0, dot1));
		try {
			long expiry = Long.parseLong(token.substring(dot1 + 1, dot2));
			if (a == null || expiry < System.currentTimeMillis() || !issueToken(a, expiry).equals(token)) {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return a;
	}

	String sign(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(settings.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
