/*
 * Stand-in for the messaging service, written from what the SDK sends and expects.
 * The XMPP router: online streams, presence and subscriptions (RFC 6121), roster, message routing with
 * server acks and offline storage, privacy lists (XEP-0016), vCard-temp, user search (XEP-0055), ping and
 * disco; stanzas for the sub-domains go to their services.
 */
package com.quavenia.stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

final class Im {
	static final String ROSTER = "jabber:iq:roster";
	static final String PRIVACY = "jabber:iq:privacy";
	static final String VCARD = "vcard-temp";
	static final String SEARCH = "jabber:iq:search";
	static final String DATA = "jabber:x:data";
	static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
	static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
	static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	static final String RECEIPTS = "urn:xmpp:receipts";

	/** A service on a sub-domain of the XMPP domain (group chats, chat rooms, search, ...). */
	interface Service {
		/** A stanza addressed to the service or one of its entities; from is stamped. */
		void handle(C2s from, Xml stanza);

		/** The stream has ended. */
		void gone(C2s c);
	}

	/** A roster item of an account. */
	static final class Item {
		final String jid;
		String name;
		String sub = "none";
		boolean ask;
		final List<String> groups = new ArrayList<String>();

		Item(String jid) {
			this.jid = jid;
		}

		boolean to() {
			return sub.equals("to") || sub.equals("both");
		}

		boolean from() {
			return sub.equals("from") || sub.equals("both");
		}

		void set(boolean to, boolean from) {
			sub = to ? (from ? "both" : "to") : (from ? "from" : "none");
		}
	}

	private final StubServer srv;
	final String domain;
	private ServerSocket listener;
	/** Bound streams by bare JID. */
	private final Map<String, List<C2s>> online = new HashMap<String, List<C2s>>();
	/** Subscription requests each account has not answered yet (bare JIDs of the askers). */
	private final Map<String, Set<String>> pendingIn = new HashMap<String, Set<String>>();
	/** Services by sub-domain, and by bare JID for the user-like ones (robot, conferences). */
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final AtomicLong ids = new AtomicLong();
	/** "full JID|id" of IQs sent to a bare JID and handed to a resource: the answer goes back from the bare JID. */
	private final Map<String, String> bareReplies = new HashMap<String, String>();

	Im(StubServer srv) {
		this.srv = srv;
		this.domain = srv.settings.domain;
		services.put("search." + domain, new Search());
	}

	/** Serves a sub-domain ("groupchat") or, with a node, one user-like JID of the domain. */
	void addService(String name, Service s) {
		services.put(name.indexOf('@') > 0 ? name : name + "." + domain, s);
	}

	void removeService(String jid) {
		services.remove(jid);
	}

	/** The service that a stanza to this JID goes to, or null for the server and its users. */
	Service service(String jid) {
		Service s = services.get(host(jid));
		return s != null ? s : services.get(bare(jid));
	}

	void start() throws IOException {
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(InetAddress.getByName(srv.settings.bind), srv.settings.xmppPort));
		StubServer.daemon("xmpp-accept", new Runnable() {
			@Override
			public void run() {
				while (!listener.isClosed()) {
					try {
						Socket s = listener.accept();
						StubServer.daemon("xmpp-c2s", new C2s(srv, s));
					} catch (IOException e) {
						// listener closed
					}
				}
			}
		});
	}

	void stop() {
		try {
			listener.close();
		} catch (IOException ignored) {
			// closing anyway
		}
		synchronized (srv) {
			for (List<C2s> list : new ArrayList<List<C2s>>(online.values())) {
				for (C2s c : new ArrayList<C2s>(list)) {
					c.close("system-shutdown", null);
				}
			}
		}
	}

	String id() {
		return "stub" + ids.incrementAndGet();
	}

	static String bare(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	static String host(String jid) {
		String b = bare(jid);
		return b.substring(b.indexOf('@') + 1);
	}

	static String node(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? null : jid.substring(0, at);
	}

	static String stamp(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	StubServer.Account account(String jid) {
		return jid != null && host(jid).equals(domain) ? srv.accounts.get(node(jid)) : null;
	}

	List<C2s> sessions(String bareJid) {
		List<C2s> list = online.get(bareJid);
		return list == null ? Collections.<C2s>emptyList() : list;
	}

	List<C2s> available(String bareJid) {
		List<C2s> list = new ArrayList<C2s>();
		for (C2s c : sessions(bareJid)) {
			if (c.presence != null) {
				list.add(c);
			}
		}
		return list;
	}

	C2s session(String fullJid) {
		for (C2s c : sessions(bare(fullJid))) {
			if (c.jid.equals(fullJid)) {
				return c;
			}
		}
		return null;
	}

	// ---- stream life

	void bound(C2s c) {
		synchronized (srv) {
			C2s old = session(c.jid);
			if (old != null) {
				old.close("conflict", null);
				gone(old);
			}
			List<C2s> list = online.get(c.bare);
			if (list == null) {
				online.put(c.bare, list = new ArrayList<C2s>());
			}
			list.add(c);
		}
	}

	void gone(C2s c) {
		synchronized (srv) {
			List<C2s> list = online.get(c.bare);
			if (c.jid == null || list == null || !list.remove(c)) {
				return;
			}
			if (list.isEmpty()) {
				online.remove(c.bare);
			}
			if (c.presence != null || !c.directed.isEmpty()) {
				broadcast(c, new Xml("presence").a("type", "unavailable"));
			}
			for (Service s : new ArrayList<Service>(services.values())) {
				s.gone(c);
			}
		}
	}

	/** Ends every stream of the account with a stream error. */
	void closeUser(String node, String condition, String text) {
		for (C2s c : new ArrayList<C2s>(sessions(node + "@" + domain))) {
			c.close(condition, text);
			gone(c);
		}
	}

	/** Drops a deleted account from the other rosters. */
	void forget(StubServer.Account a) {
		String jid = a.node + "@" + domain;
		for (StubServer.Account other : srv.accounts.values()) {
			if (other.roster.remove(jid) != null) {
				push(other, new Item(jid), "remove");
			}
		}
		pendingIn.remove(a.node);
	}

	// ---- dispatch

	void handle(C2s c, Xml x) {
		synchronized (srv) {
			x.a("from", c.jid);
			String to = x.a("to");
			if (to != null && service(to) != null) {
				service(to).handle(c, x);
			} else if (to != null && !host(to).equals(domain)) {
				bounce(x, "remote-server-not-found");
			} else if (x.name.equals("iq")) {
				iq(c, x);
			} else if (x.name.equals("presence")) {
				presence(c, x);
			} else if (x.name.equals("message")) {
				message(c, x);
			}
		}
	}

	/** Answers a stanza with an error of the given condition (nothing for errors and results). */
	void bounce(Xml x, String condition) {
		String type = x.a("type");
		if ("error".equals(type) || "result".equals(type) || x.a("from") == null) {
			return;
		}
		Xml e = new Xml(x.name).a("type", "error").a("id", x.a("id")).a("from", x.a("to") == null ? domain : x.a("to"))
				.a("to", x.a("from"));
		// In this stub some conditions get another error type than RFC 6120 gives them: forbidden
		// gets modify where RFC 6120 has auth, not-allowed gets modify where it has cancel, and
		// bad-request and registration-required get cancel where it has modify and auth.
		e.kid("error", null).a("type", condition.equals("not-acceptable") || condition.equals("forbidden")
				|| condition.equals("not-allowed") ? "modify" : "cancel").kid(condition, STANZAS);
		deliver(e);
	}

	static Xml result(Xml iq) {
		return new Xml("iq").a("type", "result").a("id", iq.a("id")).a("to", iq.a("from")).a("from", iq.a("to"));
	}

	/**
	 * Delivers a stanza from anyone to a user of the domain: full JID to that stream, else (messages) to the
	 * available streams or the offline store. Answers true when it went to a stream or the store.
	 */
	boolean deliver(Xml x) {
		String to = x.a("to");
		if (to == null) {
			return false;
		}
		if (service(to) != null) {
			service(to).handle(x.a("from") == null ? null : session(x.a("from")), x);
			return true;
		}
		StubServer.Account a = account(to);
		boolean request = x.name.equals("iq") ? "get".equals(x.a("type")) || "set".equals(x.a("type"))
				: !"error".equals(x.a("type"));
		if (a == null) {
			if (request && !x.name.equals("presence")) {
				bounce(x, "service-unavailable");
			}
			return false;
		}
		String from = x.a("from");
		if (from != null && !host(from).equals(domain)) {
			from = null;
		}
		if (from != null && blocked(a, from, x.name.equals("presence") ? "presence-in" : x.name)) {
			if (request && !x.name.equals("presence")) {
				bounce(x, x.name.equals("message") ? "not-acceptable" : "service-unavailable");
			}
			return false;
		}
		C2s c = to.indexOf('/') < 0 ? null : session(to);
		if (c != null) {
			c.send(x.toString());
			return true;
		}
		if (x.name.equals("iq")) {
			if (request) {
				bounce(x, "service-unavailable");
			}
			return false;
		}
		String type = x.a("type") == null ? "normal" : x.a("type");
		if (x.name.equals("message") && type.equals("groupchat") || x.name.equals("presence") && to.indexOf('/') > 0) {
			return false;
		}
		// Every available stream of the account gets a copy and no priority is read here, whereas
		// RFC 6121 leaves out resources whose presence has a negative priority.
		List<C2s> targets = available(bare(to));
		for (C2s t : targets) {
			t.send(x.copy().a("to", t.jid).toString());
		}
		if (!targets.isEmpty()) {
			return true;
		}
		boolean storable = x.name.equals("message") ? type.equals("chat") || type.equals("normal")
				: type.startsWith("subscri") || type.startsWith("unsubscri");
		if (!storable || x.get("sp", "urn:xmpp:noarchive") != null) {
			return false;
		}
		for (Xml old : a.offline) {
			if (x.a("id") != null && x.a("id").equals(old.a("id")) && bare(String.valueOf(from)).equals(
					bare(String.valueOf(old.a("from"))))) {
				return true;
			}
		}
		Xml stored = x.copy().a("to", bare(to));
		stored.kid("delay", "urn:xmpp:delay").a("stamp", stamp(System.currentTimeMillis())).a("from", domain);
		a.offline.add(stored);
		return true;
	}

	/** The service acknowledges a message it took on the receiver's behalf. */
	void ack(Xml msg) {
		if (msg.a("id") != null) {
			Xml ack = new Xml("message").a("type", "normal").a("id", id()).a("from", domain).a("to", msg.a("from"));
			ack.kid("received", RECEIPTS).a("id", msg.a("id"));
			deliver(ack);
		}
	}

	// ---- messages

	private void message(C2s c, Xml x) {
		String to = x.a("to");
		if (to == null || bare(to).equals(domain)) {
			return;
		}
		boolean live = !available(bare(to)).isEmpty() || to.indexOf('/') > 0 && session(to) != null;
		boolean taken = deliver(x);
		if (taken && !live && "chat".equals(x.a("type")) && x.get("body") != null) {
			ack(x);
		}
	}

	// ---- presence and subscriptions

	private void presence(C2s c, Xml x) {
		String type = x.a("type");
		String to = x.a("to");
		if (type != null && (type.startsWith("subscri") || type.startsWith("unsubscri"))) {
			if (to != null && account(to) != null && !bare(to).equals(c.bare)) {
				subscription(c.account, bare(to), type);
			}
			return;
		}
		if ("probe".equals(type) || "error".equals(type)) {
			return;
		}
		if (to != null) {
			if (blocked(c.account, to, "presence-out")) {
				return;
			}
			if (type == null) {
				c.directed.add(to);
			} else {
				c.directed.remove(to);
			}
			deliver(x);
			return;
		}
		boolean initial = c.presence == null;
		if ("unavailable".equals(type)) {
			broadcast(c, x);
			c.presence = null;
			return;
		}
		c.presence = x;
		broadcast(c, x);
		if (initial) {
			for (Item i : c.account.roster.values()) {
				if (i.to()) {
					for (C2s other : available(i.jid)) {
						c.send(other.presence.copy().a("to", c.jid).toString());
					}
				}
			}
			for (C2s mine : available(c.bare)) {
				if (mine != c) {
					c.send(mine.presence.copy().a("to", c.jid).toString());
				}
			}
			// Stored stanzas go to the first stream that sends initial presence, whatever its
			// priority, whereas RFC 6121 holds offline messages back from a resource with negative
			// priority.
			List<Xml> stored = new ArrayList<Xml>(c.account.offline);
			c.account.offline.clear();
			for (Xml m : stored) {
				c.send(m.a("to", c.jid).toString());
			}
		}
	}

	/** Sends the stream's presence to its subscribers, its other streams and those it sent presence to. */
	private void broadcast(C2s c, Xml x) {
		Set<String> targets = new HashSet<String>(c.directed);
		for (Item i : c.account.roster.values()) {
			if (i.from()) {
				targets.add(i.jid);
			}
		}
		targets.add(c.bare);
		if ("unavailable".equals(x.a("type"))) {
			c.directed.clear();
		}
		for (String t : targets) {
			if (!blocked(c.account, t, "presence-out")) {
				Xml p = x.copy().a("from", c.jid).a("to", t);
				if (service(t) != null) {
					service(t).handle(c, p);
				} else if (t.equals(c.bare)) {
					for (C2s mine : available(c.bare)) {
						if (mine != c) {
							mine.send(p.copy().a("to", mine.jid).toString());
						}
					}
				} else {
					deliver(p);
				}
			}
		}
	}

	private Item item(StubServer.Account a, String jid, boolean create) {
		Item i = a.roster.get(jid);
		if (i == null && create) {
			a.roster.put(jid, i = new Item(jid));
		}
		return i;
	}

	private Set<String> pending(StubServer.Account a) {
		Set<String> s = pendingIn.get(a.node);
		if (s == null) {
			pendingIn.put(a.node, s = new HashSet<String>());
		}
		return s;
	}

	/** An outbound subscription presence of user u to contact jid, with its effects on both rosters. */
	void subscription(StubServer.Account u, String jid, String type) {
		StubServer.Account k = account(jid);
		String ujid = u.node + "@" + domain;
		Item mine = item(u, jid, type.equals("subscribe"));
		Item theirs = item(k, ujid, false);
		Xml p = new Xml("presence").a("type", type).a("id", id()).a("from", ujid).a("to", jid);
		if (type.equals("subscribe")) {
			if (!mine.to()) {
				mine.ask = true;
				push(u, mine, null);
			}
			if (theirs != null && theirs.from()) {
				subscription(k, ujid, "subscribed");
			} else {
				pending(k).add(ujid);
				deliver(p);
			}
		} else if (type.equals("subscribed")) {
			if (!pending(u).remove(jid) && (theirs == null || !theirs.ask)) {
				return;
			}
			mine = item(u, jid, true);
			mine.set(mine.to(), true);
			push(u, mine, null);
			if (theirs != null) {
				theirs.ask = false;
				theirs.set(true, theirs.from());
				push(k, theirs, null);
			}
			deliver(p);
			for (C2s c : available(ujid)) {
				deliver(c.presence.copy().a("from", c.jid).a("to", jid));
			}
		} else if (type.equals("unsubscribe")) {
			if (mine != null) {
				mine.ask = false;
				mine.set(false, mine.from());
				push(u, mine, null);
			}
			pending(k).remove(ujid);
			if (theirs != null) {
				theirs.set(theirs.to(), false);
				push(k, theirs, null);
			}
			deliver(p);
			unavailable(jid, ujid);
		} else if (type.equals("unsubscribed")) {
			pending(u).remove(jid);
			if (mine != null) {
				mine.set(mine.to(), false);
				push(u, mine, null);
			}
			if (theirs != null) {
				theirs.ask = false;
				theirs.set(false, theirs.from());
				push(k, theirs, null);
				deliver(p);
			}
			unavailable(ujid, jid);
		}
	}

	/** Tells the streams of user to that the streams of user from are gone for it. */
	private void unavailable(String from, String to) {
		for (C2s c : available(from)) {
			deliver(new Xml("presence").a("type", "unavailable").a("from", c.jid).a("to", to));
		}
	}

	// ---- IQ

	private void iq(C2s c, Xml x) {
		String to = x.a("to");
		String type = x.a("type");
		boolean request = "get".equals(type) || "set".equals(type);
		Xml q = x.kids.isEmpty() ? null : x.kids.get(0);
		if (to != null && !to.equals(domain) && !to.equals(c.bare)) {
			if (request && to.indexOf('/') < 0 && q != null && q.ns.equals(VCARD) && "get".equals(type)) {
				StubServer.Account a = account(to);
				if (a == null) {
					bounce(x, "item-not-found");
				} else {
					c.send(result(x).add(a.vcard != null ? a.vcard.copy() : new Xml("vCard", VCARD)).toString());
				}
			} else if (request && q != null && q.ns.equals("jx:jingle") && account(to) != null
					&& blocked(account(to), x.a("from"), "iq")) {
				bounce(x, "not-acceptable"); // the callee blocks the caller: the caller hears "blocked"
			} else if (request && to.indexOf('/') < 0 && q != null && q.ns.equals("jx:jingle")
					&& account(to) != null && !available(to).isEmpty()) {
				String resource = available(to).get(0).jid;
				bareReplies.put(resource + "|" + x.a("id"), to);
				deliver(x.a("to", resource));
			} else if (to.indexOf('/') < 0) {
				bounce(x, "service-unavailable");
			} else {
				String bareFrom = request ? null : bareReplies.remove(x.a("from") + "|" + x.a("id"));
				deliver(bareFrom == null ? x : x.a("from", bareFrom));
			}
			return;
		}
		if (!request || q == null) {
			return;
		}
		Xml reply = result(x);
		if (q.ns.equals(ROSTER)) {
			roster(c, x, q, reply);
		} else if (q.ns.equals(PRIVACY)) {
			privacy(c, x, q, reply);
		} else if (q.ns.equals(VCARD)) {
			if ("set".equals(type)) {
				c.account.vcard = q.copy();
			} else {
				reply.add(c.account.vcard != null ? c.account.vcard.copy() : new Xml("vCard", VCARD));
			}
			c.send(reply.toString());
		} else if (q.ns.equals(DISCO_INFO)) {
			Xml info = reply.kid("query", DISCO_INFO);
			info.kid("identity", null).a("category", "server").a("type", "im").a("name", "messaging");
			for (String f : new String[] {DISCO_INFO, DISCO_ITEMS, "urn:xmpp:ping", ROSTER, PRIVACY, VCARD,
					RECEIPTS, "urn:xmpp:delay"}) {
				info.kid("feature", null).a("var", f);
			}
			c.send(reply.toString());
		} else if (q.ns.equals(DISCO_ITEMS)) {
			Xml items = reply.kid("query", DISCO_ITEMS);
			for (String s : services.keySet()) {
				if (s.indexOf('@') < 0) {
					items.kid("item", null).a("jid", s);
				}
			}
			c.send(reply.toString());
		} else if (q.ns.equals("urn:xmpp:ping") || q.ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
			c.send(reply.toString());
		} else {
			bounce(x, "service-unavailable");
		}
	}

	private void roster(C2s c, Xml iq, Xml q, Xml reply) {
		if ("get".equals(iq.a("type"))) {
			c.rosterLoaded = true;
			Xml list = reply.kid("query", ROSTER);
			for (Item i : c.account.roster.values()) {
				list.add(itemXml(i, null));
			}
			c.send(reply.toString());
			return;
		}
		Xml in = q.get("item");
		if (in == null || in.a("jid") == null || account(in.a("jid")) == null) {
			bounce(iq, in == null ? "bad-request" : "item-not-found");
			return;
		}
		String jid = bare(in.a("jid"));
		if ("remove".equals(in.a("subscription"))) {
			Item i = c.account.roster.get(jid);
			if (i == null) {
				c.send(reply.toString());
				return;
			}
			if (i.to() || i.ask) {
				subscription(c.account, jid, "unsubscribe");
			}
			if (i.from() || pending(c.account).contains(jid)) {
				subscription(c.account, jid, "unsubscribed");
			}
			c.account.roster.remove(jid);
			push(c.account, i, "remove");
			c.send(reply.toString());
			return;
		}
		Item i = item(c.account, jid, true);
		i.name = in.a("name");
		i.groups.clear();
		for (Xml g : in.all("group")) {
			i.groups.add(g.text);
		}
		push(c.account, i, null);
		c.send(reply.toString());
	}

	private static Xml itemXml(Item i, String subscription) {
		Xml x = new Xml("item", ROSTER).a("jid", i.jid).a("name", i.name)
				.a("subscription", subscription != null ? subscription : i.sub).a("ask", i.ask ? "subscribe" : null);
		for (String g : i.groups) {
			x.kid("group", null).t(g);
		}
		return x;
	}

	/** Roster push to the account's streams that loaded the roster. */
	private void push(StubServer.Account a, Item i, String subscription) {
		for (C2s c : sessions(a.node + "@" + domain)) {
			if (c.rosterLoaded) {
				Xml push = new Xml("iq").a("type", "set").a("id", id()).a("to", c.jid);
				push.kid("query", ROSTER).add(itemXml(i, subscription));
				c.send(push.toString());
			}
		}
	}

	// ---- privacy lists

	private void privacy(C2s c, Xml iq, Xml q, Xml reply) {
		StubServer.Account a = c.account;
		Xml list = q.get("list");
		Xml query = reply.kid("query", PRIVACY);
		if ("get".equals(iq.a("type"))) {
			if (list == null) {
				if (a.activeList != null) {
					query.kid("active", null).a("name", a.activeList);
				}
				if (a.defaultList != null) {
					query.kid("default", null).a("name", a.defaultList);
				}
				for (String name : a.privacy.keySet()) {
					query.kid("list", null).a("name", name);
				}
			} else if (a.privacy.containsKey(list.a("name"))) {
				query.add(a.privacy.get(list.a("name")).copy());
			} else {
				bounce(iq, "item-not-found");
				return;
			}
			c.send(reply.toString());
			return;
		}
		if (list != null) {
			String name = list.a("name");
			if (list.kids.isEmpty()) {
				// the active list is the sender's own (one stream per user here): only the default one is in use elsewhere
				if (name.equals(a.defaultList)) {
					bounce(iq, "conflict");
					return;
				}
				a.activeList = name.equals(a.activeList) ? null : a.activeList;
				a.privacy.remove(name);
			} else {
				a.privacy.put(name, list.copy());
			}
			c.send(reply.toString());
			for (C2s s : sessions(c.bare)) {
				Xml push = new Xml("iq").a("type", "set").a("id", id()).a("to", s.jid);
				push.kid("query", PRIVACY).kid("list", null).a("name", name);
				s.send(push.toString());
			}
			return;
		}
		Xml active = q.get("active");
		Xml dflt = q.get("default");
		Xml which = active != null ? active : dflt;
		String name = which == null ? null : which.a("name");
		if (which == null || name != null && !a.privacy.containsKey(name)) {
			bounce(iq, which == null ? "bad-request" : "item-not-found");
			return;
		}
		// In this stub the active list is kept per account, not per stream as in XEP-0016, so
		// setting it from one stream puts it in force for every stream of the account.
		if (active != null) {
			a.activeList = name;
		} else {
			a.defaultList = name;
		}
		c.send(reply.toString());
	}

	/** Whether the account's list in force stops this kind of stanza (message, iq, presence-in/out) with jid. */
	boolean blocked(StubServer.Account a, String jid, String kind) {
		String name = a.activeList != null ? a.activeList : a.defaultList;
		Xml list = name == null ? null : a.privacy.get(name);
		if (list == null) {
			return false;
		}
		List<Xml> items = new ArrayList<Xml>(list.all("item"));
		Collections.sort(items, new Comparator<Xml>() {
			@Override
			public int compare(Xml x, Xml y) {
				return Long.compare(order(x), order(y));
			}
		});
		Item r = a.roster.get(bare(jid));
		for (Xml i : items) {
			if (!i.kids.isEmpty() && i.get(kind) == null) {
				continue;
			}
			String type = i.a("type");
			String value = i.a("value");
			// A jid item matches only the full JID, the bare JID or the domain; XEP-0016 also
			// matches the domain/resource form, which is not checked here.
			boolean match = type == null
					|| type.equals("jid") && (value.equals(jid) || value.equals(bare(jid)) || value.equals(host(jid)))
					|| type.equals("group") && r != null && r.groups.contains(value)
					|| type.equals("subscription") && value.equals(r == null ? "none" : r.sub);
			if (match) {
				return "deny".equals(i.a("action"));
			}
		}
		return false;
	}

	/**
	 * Items with no numeric order sort after all others here, whereas XEP-0016 requires an order
	 * on every item.
	 */
	private static long order(Xml item) {
		try {
			return Long.parseLong(item.a("order"));
		} catch (NumberFormatException e) {
			return Long.MAX_VALUE;
		}
	}

	// ---- user search at search.D

	private final class Search implements Service {
		@Override
		public void handle(C2s c, Xml x) {
			Xml q = x.kids.isEmpty() ? null : x.kids.get(0);
			String type = x.a("type");
			if (!x.name.equals("iq") || !("get".equals(type) || "set".equals(type)) || q == null) {
				bounce(x, "service-unavailable");
				return;
			}
			Xml reply = result(x);
			if (q.ns.equals(DISCO_INFO)) {
				Xml info = reply.kid("query", DISCO_INFO);
				info.kid("identity", null).a("category", "directory").a("type", "user").a("name", "User search");
				info.kid("feature", null).a("var", SEARCH);
			} else if (q.ns.equals(SEARCH) && "get".equals(type)) {
				Xml form = reply.kid("query", SEARCH).kid("x", DATA).a("type", "form");
				form.kid("title", null).t("User search");
				form.kid("field", null).a("var", "FORM_TYPE").a("type", "hidden").kid("value", null).t(SEARCH);
				form.kid("field", null).a("var", "search").a("type", "text-single").a("label", "Search");
				form.kid("field", null).a("var", "Username").a("type", "boolean").a("label", "Username")
						.kid("value", null).t("1");
			} else if (q.ns.equals(SEARCH) && q.get("x", DATA) != null) {
				String term = null;
				for (Xml f : q.get("x", DATA).all("field")) {
					if ("search".equals(f.a("var"))) {
						term = f.text("value");
					}
				}
				int cut = term == null ? -1 : term.indexOf('_');
				if (cut <= 0) {
					bounce(x, "bad-request");
					return;
				}
				Xml result = reply.kid("query", SEARCH).kid("x", DATA).a("type", "result");
				result.kid("field", null).a("var", "FORM_TYPE").a("type", "hidden").kid("value", null).t(SEARCH);
				result.kid("reported", null).kid("field", null).a("var", "Username").a("type", "text-single");
				String prefix = term.substring(0, cut + 1);
				for (String n : srv.accounts.keySet()) {
					if (n.startsWith(prefix) && n.substring(prefix.length()).contains(term.substring(cut + 1))
							&& !n.equals(c.account.node)) {
						result.kid("item", null).kid("field", null).a("var", "Username").kid("value", null).t(n);
					}
				}
			} else {
				bounce(x, "feature-not-implemented");
				return;
			}
			c.send(reply.toString());
		}

		@Override
		public void gone(C2s c) {
		}
	}
}
