/*
 * Stand-in for the messaging service, written from what the SDK sends and expects.
 * The room services (XEP-0045 as the SDK uses it): group chats at groupchat.D (persistent, members, the
 * project's notices "ts" and invite type, messages kept for absent members, message policy) and chat rooms
 * at chatroom.D (rooms the service keeps, no members, no history).
 */
package com.quavenia.stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Muc implements Im.Service {
	static final String MUC = "http://jabber.org/protocol/muc";
	static final String USER = MUC + "#user";
	static final String ADMIN = MUC + "#admin";
	static final String OWNER = MUC + "#owner";
	static final String INVITE = "jx:muc:invite";
	private static final List<String> MEMBERS = Arrays.asList("owner", "admin", "member");

	static final class Occupant {
		final String nick;
		final String jid;

		Occupant(String nick, String jid) {
			this.nick = nick;
			this.jid = jid;
		}
	}

	static final class Room {
		final String jid;
		String name = "";
		String description = "";
		String subject = "";
		boolean isPublic;
		boolean membersOnly;
		boolean allowInvites = true;
		boolean changeSubject;
		boolean locked;
		int maxUsers = 100;
		final long created = System.currentTimeMillis();
		String owner;
		/** Affiliations and last nicks by bare JID, occupants by nick. */
		final Map<String, String> affiliations = new LinkedHashMap<String, String>();
		final Map<String, String> nicks = new HashMap<String, String>();
		final Map<String, Occupant> occupants = new LinkedHashMap<String, Occupant>();
		/** Message policy (N, C, Y) by nick; members that joined once; messages kept for absent members. */
		final Map<String, String> policies = new HashMap<String, String>();
		final Set<String> joinedOnce = new HashSet<String>();
		final Map<String, List<Xml>> waiting = new HashMap<String, List<Xml>>();
		/** sender|id of relayed messages, so that a resent one is acknowledged but not relayed again. */
		final Set<String> seen = new LinkedHashSet<String>();

		Room(String jid) {
			this.jid = jid;
		}

		String affiliation(String bare) {
			String a = affiliations.get(bare);
			return a == null ? "none" : a;
		}

		boolean member(String bare) {
			return MEMBERS.contains(affiliation(bare));
		}

		boolean moderator(String bare) {
			String a = affiliation(bare);
			return a.equals("owner") || a.equals("admin");
		}

		Occupant byJid(String jid) {
			for (Occupant o : occupants.values()) {
				if (o.jid.equals(jid)) {
					return o;
				}
			}
			return null;
		}
	}

	private final Im im;
	final String service;
	/** Group chats (members, notices, kept messages) or chat rooms. */
	private final boolean groups;
	final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	/** Stanzas are taken and dropped while held (StubServer.holdGroupChats). */
	volatile boolean held;

	Muc(Im im, String subdomain, boolean groups) {
		this.im = im;
		this.service = subdomain + "." + im.domain;
		this.groups = groups;
	}

	/** Chat rooms are the service's: each app gets a few the first time one of its users comes. */
	private final Set<String> seeded = new HashSet<String>();

	void seed(String appKey) {
		if (seeded.add(appKey)) {
			for (String[] s : new String[][] {{"lobby", "Lobby"}, {"tech", "Tech talk"}, {"music", "Music"}}) {
				addRoom(appKey, s[0], s[1], 200);
			}
		}
	}

	/** A chat room kept by the service (owner K_admin). */
	Room addRoom(String appKey, String id, String subject, int maxUsers) {
		Room r = new Room(appKey + "_" + id + "@" + service);
		r.name = subject;
		r.subject = subject;
		r.isPublic = true;
		r.maxUsers = maxUsers;
		r.owner = appKey + "_admin@" + im.domain;
		rooms.put(r.jid, r);
		return r;
	}

	/** The app's public rooms whose id or subject contains name (any when null), as the REST lists give them. */
	List<Object> list(String appKey, String name, String key) {
		if (!groups) {
			seed(appKey);
		}
		List<Object> list = new ArrayList<Object>();
		for (Room r : rooms.values()) {
			String id = Im.node(r.jid).substring(appKey.length() + 1);
			if (appKey(r.jid).equals(appKey) && r.isPublic && !r.locked && (name == null
					|| (id + " " + r.subject).toLowerCase().contains(name.toLowerCase()))) {
				list.add(Json.obj(key, id, "subject", r.subject));
			}
		}
		return list;
	}

	static String resource(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? null : jid.substring(slash + 1);
	}

	/** The app-key prefix K of a node K_name. */
	static String appKey(String jid) {
		String node = Im.node(jid);
		return node == null || node.indexOf('_') < 0 ? "" : node.substring(0, node.indexOf('_'));
	}

	/** K_nick as the client wants names it passes through getUsernameFromJid. */
	private static String prefixed(String memberJid, String name) {
		return appKey(memberJid) + "_" + name;
	}

	private String nickOf(Room r, String bare) {
		String n = r.nicks.get(bare);
		return n != null ? n : Im.node(bare).substring(appKey(bare).length() + 1);
	}

	@Override
	public void handle(C2s c, Xml x) {
		String to = x.a("to");
		String from = x.a("from");
		if (from == null || im.account(from) == null || held) {
			return;
		}
		if (!groups) {
			seed(appKey(from));
		}
		if (Im.bare(to).equals(service)) {
			serviceIq(x);
			return;
		}
		Room r = rooms.get(Im.bare(to));
		String nick = resource(to);
		if (x.name.equals("presence")) {
			if (nick != null && !nick.isEmpty()) {
				presence(r, x, nick);
			}
		} else if (r == null) {
			im.bounce(x, "item-not-found");
		} else if (x.name.equals("iq")) {
			roomIq(r, x);
		} else if (nick != null) {
			Occupant o = r.occupants.get(nick);
			Occupant sender = r.byJid(from);
			if (o == null || sender == null) {
				im.bounce(x, "item-not-found");
			} else {
				im.deliver(x.copy().a("from", r.jid + "/" + sender.nick).a("to", o.jid));
			}
		} else {
			roomMessage(r, x);
		}
	}

	@Override
	public void gone(C2s c) {
		for (Room r : new ArrayList<Room>(rooms.values())) {
			Occupant o = r.byJid(c.jid);
			if (o != null) {
				leave(r, o, new Xml("presence").a("type", "unavailable"), null);
			}
		}
	}

	// ---- service: the rooms a user has

	private void serviceIq(Xml x) {
		Xml q = x.kids.isEmpty() ? null : x.kids.get(0);
		if (!x.name.equals("iq") || q == null || !"get".equals(x.a("type"))) {
			im.bounce(x, "service-unavailable");
			return;
		}
		Xml reply = Im.result(x);
		String from = Im.bare(x.a("from"));
		if (q.ns.equals(Im.DISCO_ITEMS)) {
			Xml items = reply.kid("query", Im.DISCO_ITEMS);
			for (Room r : rooms.values()) {
				// For group chats the list holds only the rooms the asker is a member of, public
				// or not, and for chat rooms every room of the app, locked and hidden ones
				// included; XEP-0045 answers this request with the service's public rooms.
				if (appKey(r.jid).equals(appKey(from)) && (!groups || r.member(from))) {
					items.kid("item", null).a("jid", r.jid).a("name", r.name);
				}
			}
		} else if (q.ns.equals(Im.DISCO_INFO)) {
			Xml info = reply.kid("query", Im.DISCO_INFO);
			info.kid("identity", null).a("category", "conference").a("type", "text").a("name", service);
			info.kid("feature", null).a("var", MUC);
		} else {
			im.bounce(x, "feature-not-implemented");
			return;
		}
		im.deliver(reply);
	}

	// ---- presence: create, join, nick change, leave

	private void presence(Room r, Xml x, String nick) {
		String from = x.a("from");
		String type = x.a("type");
		Occupant self = r == null ? null : r.byJid(from);
		if ("unavailable".equals(type)) {
			if (self != null) {
				leave(r, self, x, null);
			}
		} else if (type != null) {
			return;
		} else if (self == null) {
			join(r, x, nick);
		} else if (!self.nick.equals(nick)) {
			changeNick(r, self, x, nick);
		} else {
			for (Occupant o : r.occupants.values()) {
				im.deliver(occupantPresence(r, self, o.jid, x));
			}
		}
	}

	private void join(Room r, Xml x, String nick) {
		String from = x.a("from");
		String bare = Im.bare(from);
		boolean create = r == null;
		if (create) {
			if (!groups) {
				im.bounce(x, "item-not-found");
				return;
			}
			r = new Room(Im.bare(x.a("to")));
			r.locked = true;
			r.owner = bare;
			r.affiliations.put(bare, "owner");
			r.joinedOnce.add(bare);
			rooms.put(r.jid, r);
		}
		String a = r.affiliation(bare);
		Occupant other = r.occupants.get(nick);
		// Group chats use the XEP-0045 conditions here, but chat rooms answer an outcast with
		// not-allowed and a full room with forbidden, where XEP-0045 gives forbidden and
		// service-unavailable.
		String error = r.locked && !a.equals("owner") ? "item-not-found"
				: a.equals("outcast") ? (groups ? "forbidden" : "not-allowed")
				: groups && r.membersOnly && !r.member(bare) ? "registration-required"
				: other != null && !Im.bare(other.jid).equals(bare) ? "conflict"
				: other == null && r.occupants.size() >= r.maxUsers ? (groups ? "service-unavailable" : "forbidden")
				: null;
		if (error != null) {
			im.bounce(x, error);
			return;
		}
		if (other != null) {
			r.occupants.remove(nick);
		}
		if (groups && !r.member(bare)) {
			r.affiliations.put(bare, "member");
		}
		Occupant me = new Occupant(nick, from);
		for (Occupant o : r.occupants.values()) {
			im.deliver(occupantPresence(r, o, from, null));
		}
		r.occupants.put(nick, me);
		r.nicks.put(bare, nick);
		for (Occupant o : r.occupants.values()) {
			Xml p = occupantPresence(r, me, o.jid, x);
			if (o == me) {
				Xml status = p.get("x", USER);
				status.kid("status", null).a("code", "110");
				if (create) {
					status.kid("status", null).a("code", "201");
				}
			}
			im.deliver(p);
		}
		if (groups && r.joinedOnce.add(bare)) {
			notice(r, "urn:xmpp:xInvite", false, "member", Im.node(bare));
		}
		List<Xml> kept = r.waiting.remove(bare);
		if (kept != null) {
			for (Xml m : kept) {
				im.deliver(m.a("to", from));
			}
		}
		Xml subject = new Xml("message").a("type", "groupchat").a("id", im.id()).a("from", r.jid).a("to", from);
		subject.kid("subject", null).t(r.subject);
		im.deliver(subject);
	}

	/** The presence of occupant o as sent to the JID to (a copy of the occupant's own presence, if given). */
	private Xml occupantPresence(Room r, Occupant o, String to, Xml own) {
		Xml p = new Xml("presence").a("from", r.jid + "/" + o.nick).a("to", to).a("id", im.id());
		if (own != null) {
			for (Xml k : own.kids) {
				if (!k.ns.startsWith(MUC)) {
					p.add(k.copy());
				}
			}
		}
		String bare = Im.bare(o.jid);
		p.kid("x", USER).kid("item", null).a("affiliation", r.affiliation(bare))
				.a("role", r.moderator(bare) ? "moderator" : "participant").a("jid", o.jid);
		return p;
	}

	/**
	 * Removes an occupant and tells everyone, itself included: with the leave presence's status (xOut quits
	 * the group: no codes, membership dropped), or with the given status code (307 kicked, 301 banned).
	 */
	private void leave(Room r, Occupant o, Xml x, String code) {
		String bare = Im.bare(o.jid);
		List<Occupant> told = new ArrayList<Occupant>(r.occupants.values());
		r.occupants.remove(o.nick);
		String status = x.text("status");
		// The leaving occupant gets its own copy without status code 110, which XEP-0045 adds to
		// the presence an occupant receives about itself.
		for (Occupant t : told) {
			Xml p = new Xml("presence").a("type", "unavailable").a("from", r.jid + "/" + o.nick).a("to", t.jid)
					.a("id", im.id());
			if (status != null) {
				p.kid("status", null).t(status);
			}
			Xml item = p.kid("x", USER).kid("item", null).a("affiliation", r.affiliation(bare)).a("role", "none")
					.a("jid", o.jid);
			if (code != null) {
				p.get("x", USER).kid("status", null).a("code", code);
				item.a("affiliation", code.equals("301") ? "outcast" : "none");
			}
			im.deliver(p);
		}
		if (groups && "xOut".equals(status) && r.member(bare) && !bare.equals(r.owner)) {
			r.affiliations.remove(bare);
			r.joinedOnce.remove(bare);
			notice(r, "urn:xmpp:xLeave", true, "member", Im.node(bare));
		}
	}

	private void changeNick(Room r, Occupant o, Xml x, String nick) {
		if (r.occupants.containsKey(nick)) {
			im.bounce(x, "conflict");
			return;
		}
		String old = o.nick;
		for (Occupant t : r.occupants.values()) {
			Xml p = new Xml("presence").a("type", "unavailable").a("from", r.jid + "/" + old).a("to", t.jid)
					.a("id", im.id());
			Xml u = p.kid("x", USER);
			u.kid("item", null).a("affiliation", r.affiliation(Im.bare(o.jid))).a("role", "participant")
					.a("jid", o.jid).a("nick", nick);
			u.kid("status", null).a("code", "303");
			if (t == o) {
				u.kid("status", null).a("code", "110");
			}
			im.deliver(p);
		}
		r.occupants.remove(old);
		Occupant renamed = new Occupant(nick, o.jid);
		r.occupants.put(nick, renamed);
		r.nicks.put(Im.bare(o.jid), nick);
		if (r.policies.containsKey(old)) {
			r.policies.put(nick, r.policies.remove(old));
		}
		for (Occupant t : r.occupants.values()) {
			im.deliver(occupantPresence(r, renamed, t.jid, x));
		}
		if (groups) {
			notice(r, "urn:xmpp:xNickname", true, "member", Im.node(o.jid), "oldNickname", old, "newNickname", nick);
		}
	}

	/**
	 * A group notice: a chat message from the room with one "ts" element, to every member (only to those
	 * not in the room when absentOnly; they see the MUC presence instead).
	 */
	private void notice(Room r, String ns, boolean absentOnly, String... attrs) {
		Xml ts = new Xml("ts", ns);
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			ts.a(attrs[i], attrs[i + 1]);
		}
		Set<String> present = new HashSet<String>();
		for (Occupant o : r.occupants.values()) {
			present.add(Im.bare(o.jid));
		}
		for (String bare : new ArrayList<String>(r.affiliations.keySet())) {
			if (r.member(bare) && !(absentOnly && present.contains(bare))) {
				im.deliver(new Xml("message").a("type", "chat").a("id", im.id()).a("from", r.jid).a("to", bare)
						.add(ts.copy()));
			}
		}
	}

	// ---- messages to the room

	private void roomMessage(Room r, Xml x) {
		String from = x.a("from");
		String type = x.a("type");
		Xml user = x.get("x", USER);
		if (user != null && !"error".equals(type)) {
			if (user.get("invite") != null) {
				invite(r, x, user.get("invite"));
			} else if (user.get("decline") != null && user.get("decline").a("to") != null) {
				Xml d = new Xml("message").a("id", im.id()).a("from", r.jid).a("to", user.get("decline").a("to"));
				d.kid("x", USER).kid("decline", null).a("from", Im.bare(from)).kid("reason", null)
						.t(user.get("decline").text("reason"));
				im.deliver(d);
			}
			return;
		}
		if (!"groupchat".equals(type)) {
			return;
		}
		Occupant o = r.byJid(from);
		if (o == null) {
			im.bounce(x, "not-acceptable");
			return;
		}
		if (x.get("subject") != null && x.get("body") == null) {
			if (!r.moderator(Im.bare(from)) && !(groups && r.changeSubject)) {
				im.bounce(x, "forbidden");
				return;
			}
			r.subject = x.text("subject");
		}
		String key = Im.bare(from) + "|" + x.a("id");
		if (x.a("id") == null || r.seen.add(key)) {
			if (r.seen.size() > 1000) {
				r.seen.remove(r.seen.iterator().next());
			}
			Xml out = x.copy().a("from", r.jid + "/" + o.nick);
			for (Occupant t : r.occupants.values()) {
				im.deliver(out.copy().a("to", t.jid));
			}
			if (groups && x.get("body") != null) {
				keep(r, out);
			}
		}
		if (x.get("body") != null) {
			im.ack(x);
		}
	}

	/** Keeps a relayed message for every member not in the room, for their next join. */
	private void keep(Room r, Xml m) {
		Set<String> present = new HashSet<String>();
		for (Occupant o : r.occupants.values()) {
			present.add(Im.bare(o.jid));
		}
		Xml kept = m.copy();
		kept.kid("delay", "urn:xmpp:delay").a("stamp", Im.stamp(System.currentTimeMillis())).a("from", r.jid);
		for (String bare : r.affiliations.keySet()) {
			if (r.member(bare) && !present.contains(bare)) {
				List<Xml> list = r.waiting.get(bare);
				if (list == null) {
					r.waiting.put(bare, list = new ArrayList<Xml>());
				}
				list.add(kept.copy());
			}
		}
	}

	/** An invitation (or an approved application): makes the invitee a member, forwards it, answers the inviter. */
	private void invite(Room r, Xml x, Xml invite) {
		String from = Im.bare(x.a("from"));
		String to = invite.a("to") == null ? null : Im.bare(invite.a("to"));
		String error = !groups || to == null || im.account(to) == null ? "bad-request"
				: !r.member(from) || !r.allowInvites && !r.moderator(from) ? "forbidden"
				: r.affiliation(to).equals("outcast") ? "not-acceptable" : null;
		if (error != null) {
			im.bounce(x, error);
			return;
		}
		if (!r.member(to)) {
			r.affiliations.put(to, "member");
		}
		Xml fwd = new Xml("message").a("id", im.id()).a("from", r.jid).a("to", to);
		Xml inv = fwd.kid("x", USER).kid("invite", null).a("from", from);
		inv.kid("reason", null).t(invite.text("reason"));
		Xml type = x.get("invite", INVITE);
		if (type != null) {
			fwd.add(type.copy());
		}
		im.deliver(fwd);
		im.deliver(new Xml("message").a("type", "normal").a("id", x.a("id")).a("from", r.jid).a("to", x.a("from")));
	}

	// ---- IQs to the room: info, owner (config, destroy), admin (lists, kick, ban, policy)

	private void roomIq(Room r, Xml x) {
		Xml q = x.kids.isEmpty() ? null : x.kids.get(0);
		String type = x.a("type");
		if (q == null || !("get".equals(type) || "set".equals(type))) {
			return;
		}
		String from = Im.bare(x.a("from"));
		Xml reply = Im.result(x);
		if (q.ns.equals(Im.DISCO_INFO) && type.equals("get")) {
			info(r, from, reply.kid("query", Im.DISCO_INFO));
		} else if (q.ns.equals(OWNER)) {
			if (!r.affiliation(from).equals("owner")) {
				im.bounce(x, "forbidden");
				return;
			}
			if (type.equals("get")) {
				config(r, reply.kid("query", OWNER).kid("x", Im.DATA).a("type", "form"));
			} else if (q.get("destroy") != null) {
				destroy(r, q.get("destroy").text("reason"));
			} else if (q.get("x", Im.DATA) != null && "cancel".equals(q.get("x", Im.DATA).a("type")) && r.locked) {
				rooms.remove(r.jid);
			} else if (q.get("x", Im.DATA) != null) {
				configure(r, q.get("x", Im.DATA));
			}
		} else if (q.ns.equals(ADMIN)) {
			if (type.equals("get")) {
				Xml item = q.get("item");
				if (item == null || !r.member(from)) {
					im.bounce(x, item == null ? "bad-request" : "forbidden");
					return;
				}
				Xml list = reply.kid("query", ADMIN);
				for (Map.Entry<String, String> e : r.affiliations.entrySet()) {
					// Only affiliation queries are answered; a query by role carries no
					// affiliation, matches no entry and gives an empty list, whereas XEP-0045 lets
					// moderators list occupants by role.
					if (e.getValue().equals(item.a("affiliation"))) {
						list.kid("item", null).a("affiliation", e.getValue()).a("jid", e.getKey())
								.a("nick", prefixed(e.getKey(), nickOf(r, e.getKey())))
								.a("role", e.getValue().equals("outcast") ? "none" : "participant");
					}
				}
			} else {
				String error = admin(r, x.a("from"), q);
				if (error != null) {
					im.bounce(x, error);
					return;
				}
			}
		} else {
			im.bounce(x, "feature-not-implemented");
			return;
		}
		im.deliver(reply);
	}

	private void info(Room r, String from, Xml info) {
		info.kid("identity", null).a("category", "conference").a("type", "text").a("name", r.name);
		for (String f : new String[] {MUC, groups ? "muc_persistent" : "muc_temporary",
				r.membersOnly ? "muc_membersonly" : "muc_open", r.isPublic ? "muc_public" : "muc_hidden",
				"muc_nonanonymous", "muc_unsecured"}) {
			info.kid("feature", null).a("var", f);
		}
		int members = 0;
		for (String bare : r.affiliations.keySet()) {
			members += r.member(bare) ? 1 : 0;
		}
		Xml form = info.kid("x", Im.DATA).a("type", "result");
		field(form, "FORM_TYPE", "hidden", MUC + "#roominfo");
		field(form, "muc#roominfo_subject", "text-single", r.subject);
		field(form, "muc#roominfo_description", "text-single", r.description);
		field(form, "muc#roominfo_occupants", "text-single", String.valueOf(r.occupants.size()));
		field(form, "x_muc#roomconfig_allowinvites", "boolean", r.allowInvites ? "1" : "0");
		field(form, "x_muc#roomconfig_changesubject", "boolean", r.changeSubject ? "1" : "0");
		field(form, "x-muc#roominfo_creationdate", "text-single", Im.stamp(r.created));
		field(form, "x_muc#room_maxuser", "text-single", String.valueOf(r.maxUsers));
		field(form, "x_muc#room_mc", "text-single", String.valueOf(groups ? members : r.occupants.size()));
		if (r.owner != null) {
			field(form, "x_muc#room_owners", "jid-multi", r.owner);
		}
		Occupant me = null;
		for (Occupant o : r.occupants.values()) {
			me = Im.bare(o.jid).equals(from) ? o : me;
		}
		String nick = me != null ? me.nick : r.nicks.get(from);
		if (nick != null && r.policies.containsKey(nick)) {
			field(form, "x_muc#blocked", "text-single", r.policies.get(nick));
		}
		if (nick != null) {
			field(form, "x_muc#nickname", "text-single", prefixed(from, nick));
		}
	}

	private static Xml field(Xml form, String var, String type, String value) {
		Xml f = form.kid("field", null).a("var", var).a("type", type);
		f.kid("value", null).t(value);
		return f;
	}

	/** The owner's configuration form with the room's current values. */
	private void config(Room r, Xml form) {
		field(form, "FORM_TYPE", "hidden", MUC + "#roomconfig");
		field(form, "muc#roomconfig_roomname", "text-single", r.name);
		field(form, "muc#roomconfig_roomdesc", "text-single", r.description);
		field(form, "muc#roomconfig_persistentroom", "boolean", "1");
		field(form, "muc#roomconfig_publicroom", "boolean", r.isPublic ? "1" : "0");
		field(form, "muc#roomconfig_membersonly", "boolean", r.membersOnly ? "1" : "0");
		field(form, "muc#roomconfig_allowinvites", "boolean", r.allowInvites ? "1" : "0");
		field(form, "muc#roomconfig_changesubject", "boolean", r.changeSubject ? "1" : "0");
		field(form, "muc#roomconfig_enablelogging", "boolean", "0");
		field(form, "x-muc#roomconfig_reservednick", "boolean", "0");
		field(form, "x-muc#roomconfig_canchangenick", "boolean", "1");
		field(form, "x-muc#roomconfig_registration", "boolean", "1");
		Xml max = field(form, "muc#roomconfig_maxusers", "list-single", String.valueOf(r.maxUsers));
		for (String n : new String[] {"10", "20", "30", "50", "100"}) {
			max.kid("option", null).kid("value", null).t(n);
		}
		Xml whois = field(form, "muc#roomconfig_whois", "list-single", "anyone");
		whois.kid("option", null).kid("value", null).t("moderators");
		whois.kid("option", null).kid("value", null).t("anyone");
	}

	private void configure(Room r, Xml form) {
		// Only name, description, public, members-only, allow-invites, change-subject and a
		// numeric max-users change the room; other fields of the form, such as persistent room or
		// whois, are taken without effect, unlike a full XEP-0045 service.
		for (Xml f : form.all("field")) {
			String v = f.text("value") == null ? "" : f.text("value");
			boolean on = v.equals("1") || v.equals("true");
			String var = String.valueOf(f.a("var"));
			if (var.equals("muc#roomconfig_roomname")) {
				r.name = v;
			} else if (var.equals("muc#roomconfig_roomdesc")) {
				r.description = v;
			} else if (var.equals("muc#roomconfig_publicroom")) {
				r.isPublic = on;
			} else if (var.equals("muc#roomconfig_membersonly")) {
				r.membersOnly = on;
			} else if (var.equals("muc#roomconfig_allowinvites")) {
				r.allowInvites = on;
			} else if (var.equals("muc#roomconfig_changesubject")) {
				r.changeSubject = on;
			} else if (var.equals("muc#roomconfig_maxusers") && v.matches("\\d+")) {
				r.maxUsers = Integer.parseInt(v);
			}
		}
		r.locked = false;
	}

	/** A message from the room itself to the occupants now in it (live only: not kept). */
	void announce(String roomJid, Xml m) {
		Room r = rooms.get(Im.bare(roomJid));
		if (r != null) {
			m.a("id", im.id()).a("from", r.jid);
			for (Occupant o : r.occupants.values()) {
				im.deliver(m.copy().a("to", o.jid));
			}
		}
	}

	/** Puts every occupant of the user out with the status code (307 kicked, 301 banned). */
	void kick(Room r, String bare, String code) {
		for (Occupant o : new ArrayList<Occupant>(r.occupants.values())) {
			if (Im.bare(o.jid).equals(bare)) {
				leave(r, o, new Xml("presence"), code);
			}
		}
	}

	/** Ends the room: destroy presence to the occupants, xDestory to the members. */
	void destroy(Room r, String reason) {
		for (Occupant o : r.occupants.values()) {
			Xml p = new Xml("presence").a("type", "unavailable").a("from", r.jid + "/" + o.nick).a("to", o.jid)
					.a("id", im.id());
			Xml u = p.kid("x", USER);
			u.kid("item", null).a("affiliation", "none").a("role", "none");
			u.kid("destroy", null).a("jid", r.jid).kid("reason", null).t(reason == null ? "" : reason);
			im.deliver(p);
		}
		r.occupants.clear();
		if (groups) {
			notice(r, "urn:xmpp:xDestory", false);
		}
		rooms.remove(r.jid);
	}

	/** A muc#admin set: message policy, kick (affiliation none), ban (outcast), grants. Null or an error. */
	private String admin(Room r, String actor, Xml q) {
		String actorBare = Im.bare(actor);
		for (Xml item : q.all("item")) {
			if (item.a("xBlock") != null && item.a("nick") != null) {
				String node = String.valueOf(Im.node(item.a("nick")));
				r.policies.put(node.substring(node.indexOf('_') + 1), item.a("xBlock"));
				continue;
			}
			if (!r.moderator(actorBare)) {
				return "forbidden";
			}
			String aff = item.a("affiliation");
			String target = item.a("jid") == null ? null : Im.bare(item.a("jid"));
			if (aff == null || target == null || target.equals(r.owner)) {
				return target != null && target.equals(r.owner) ? "not-allowed" : "bad-request";
			}
			String before = r.affiliation(target);
			// XEP-0045 kicks through role none; here setting affiliation none drops the
			// affiliation and puts the user out with 307, and an item that names only a role gives
			// bad-request.
			if (aff.equals("none")) {
				if (before.equals("none")) {
					return "bad-request";
				}
				r.affiliations.remove(target);
				r.joinedOnce.remove(target);
				if (!before.equals("outcast")) {
					kick(r, target, "307");
					notice(r, "urn:xmpp:xKick", false, "member", Im.node(target), "actor", Im.node(actorBare));
					tell(r, target, "urn:xmpp:xKick", "member", Im.node(target), "actor", Im.node(actorBare));
				}
			} else if (aff.equals("outcast")) {
				r.affiliations.put(target, "outcast");
				r.joinedOnce.remove(target);
				r.waiting.remove(target);
				kick(r, target, "301");
				notice(r, "urn:xmpp:xOutCast", false, "member", Im.node(target));
				tell(r, target, "urn:xmpp:xOutCast", "member", Im.node(target));
			} else if (MEMBERS.contains(aff)) {
				r.affiliations.put(target, aff);
			} else {
				return "bad-request";
			}
		}
		return null;
	}

	/** The notice for a member who is no longer one (notice() reaches only members). */
	private void tell(Room r, String bare, String ns, String... attrs) {
		Xml ts = new Xml("ts", ns);
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			ts.a(attrs[i], attrs[i + 1]);
		}
		im.deliver(new Xml("message").a("type", "chat").a("id", im.id()).a("from", r.jid).a("to", bare).add(ts));
	}
}
