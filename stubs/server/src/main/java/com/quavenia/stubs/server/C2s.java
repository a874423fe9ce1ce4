/*
 * Stand-in for the messaging service, written from what the SDK sends and expects.
 * One client's XMPP stream on the c2s port: stream header, STARTTLS (required), SASL PLAIN with a token of
 * the user as password, resource binding; after that every stanza goes to the router (Im).
 */
package com.quavenia.stubs.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLSocket;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class C2s implements Runnable {
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String TLS = "urn:ietf:params:xml:ns:xmpp-tls";
	private static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	private static final String SESSION = "urn:ietf:params:xml:ns:xmpp-session";
	static final String STREAMS = "urn:ietf:params:xml:ns:xmpp-streams";

	private final StubServer srv;
	private Socket socket;
	private Writer out;
	private boolean secured;
	/** Set once SASL succeeded; the account's node and bare JID. */
	StubServer.Account account;
	String bare;
	/** Full JID once bound; null before. */
	String jid;
	/** Last available presence (null while unavailable). */
	Xml presence;
	boolean rosterLoaded;
	/** JIDs this stream sent directed available presence to (told when it goes). */
	final Set<String> directed = new HashSet<String>();
	private boolean closed;

	C2s(StubServer srv, Socket socket) {
		this.srv = srv;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			socket.setSoTimeout(0);
			while (stream()) {
				// a new stream after STARTTLS or SASL
			}
		} catch (IOException | XMLStreamException | RuntimeException e) {
			// stream broken or closed
		} finally {
			closeSocket();
			srv.im.gone(this);
		}
	}

	/** Serves one stream; true when the client is to open a new one on the same socket. */
	private boolean stream() throws IOException, XMLStreamException {
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		XMLInputFactory f = XMLInputFactory.newInstance();
		f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		XMLStreamReader r = f.createXMLStreamReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		while (r.next() != XMLStreamConstants.START_ELEMENT) {
			// prolog
		}
		String to = r.getAttributeValue(null, "to");
		send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' "
				+ "xmlns:stream='http://etherx.jabber.org/streams' from='" + srv.settings.domain + "' id='"
				+ UUID.randomUUID() + "' version='1.0' xml:lang='en'>");
		if (!"stream".equals(r.getLocalName()) || !srv.settings.domain.equals(to)) {
			close(to == null ? "improper-addressing" : "host-unknown", null);
			return false;
		}
		if (!secured) {
			send("<stream:features><starttls xmlns='" + TLS + "'><required/></starttls></stream:features>");
		} else if (account == null) {
			send("<stream:features><mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>"
					+ "</stream:features>");
		} else {
			send("<stream:features><bind xmlns='" + BIND + "'/><session xmlns='" + SESSION + "'><optional/></session>"
					+ "</stream:features>");
		}
		while (true) {
			int ev = r.next();
			if (ev == XMLStreamConstants.END_ELEMENT || ev == XMLStreamConstants.END_DOCUMENT) {
				send("</stream:stream>");
				return false;
			}
			if (ev != XMLStreamConstants.START_ELEMENT) {
				continue;
			}
			Xml x = Xml.read(r, Xml.CLIENT);
			if (!secured) {
				if (!x.name.equals("starttls")) {
					close("policy-violation", "STARTTLS is required");
					return false;
				}
				send("<proceed xmlns='" + TLS + "'/>");
				SSLSocket ssl = (SSLSocket) srv.tls.getSocketFactory().createSocket(socket,
						socket.getInetAddress().getHostAddress(), socket.getPort(), true);
				ssl.setUseClientMode(false);
				ssl.startHandshake();
				socket = ssl;
				secured = true;
				return true;
			}
			if (account == null) {
				if (x.name.equals("auth") && auth(x)) {
					return true;
				}
			} else if (jid == null) {
				bind(x);
			} else {
				srv.im.handle(this, x);
			}
		}
	}

	/** SASL PLAIN: authcid K_user, password a token of that user; answers success or failure. */
	private boolean auth(Xml x) throws IOException {
		String failure = "invalid-mechanism";
		if ("PLAIN".equals(x.a("mechanism"))) {
			failure = "malformed-request";
			String[] parts = new String(Base64.getDecoder().decode(x.text.trim()), StandardCharsets.UTF_8)
					.split("\0", -1);
			if (parts.length == 3) {
				synchronized (srv) {
					StubServer.Account a = srv.accounts.get(parts[1]);
					failure = "not-authorized";
					if (a != null && a == srv.verifyToken(parts[2])) {
						failure = a.disabled ? "account-disabled" : null;
						account = failure == null ? a : null;
					}
				}
			}
		}
		if (failure != null) {
			send("<failure xmlns='" + SASL + "'><" + failure + "/></failure>");
			return false;
		}
		send("<success xmlns='" + SASL + "'/>");
		return true;
	}

	/** Resource binding (any resource; a second stream with the same full JID ends the older one) and session. */
	private void bind(Xml iq) {
		Xml reply = new Xml("iq").a("type", "result").a("id", iq.a("id"));
		Xml b = iq.get("bind", BIND);
		if (b != null && "set".equals(iq.a("type"))) {
			String res = b.text("resource");
			bare = account.node + "@" + srv.settings.domain;
			jid = bare + "/" + (res == null || res.trim().isEmpty() ? UUID.randomUUID().toString() : res.trim());
			srv.im.bound(this);
			reply.kid("bind", BIND).kid("jid", null).t(jid);
		} else if (iq.get("session", SESSION) == null) {
			reply.a("type", "error").kid("error", null).a("type", "auth")
					.kid("not-authorized", "urn:ietf:params:xml:ns:xmpp-stanzas");
		}
		send(reply.toString());
	}

	synchronized void send(String text) {
		if (closed) {
			return;
		}
		try {
			out.write(text);
			out.flush();
		} catch (IOException e) {
			closeSocket();
		}
	}

	/** Ends the stream with a stream error (condition and optional text) and closes the socket; a null condition only cuts it. */
	void close(String condition, String text) {
		if (condition != null) {
			send("<stream:error><" + condition + " xmlns='" + STREAMS + "'/>"
					+ (text == null ? "" : "<text xmlns='" + STREAMS + "' xml:lang=''>" + Xml.esc(text) + "</text>")
					+ "</stream:error></stream:stream>");
		}
		closeSocket();
	}

	private synchronized void closeSocket() {
		closed = true;
		try {
			socket.close();
		} catch (IOException ignored) {
			// closed anyway
		}
	}
}
