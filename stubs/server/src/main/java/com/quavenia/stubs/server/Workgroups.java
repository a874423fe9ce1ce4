/*
 * Stand-in for the messaging service, written from what the SDK sends and expects (SERVICE.md §5.3, §2 row 13).
 * Customer service: the workgroups of each app at workgroup.D (join-queue, depart-queue, queue status, the
 * robot's answer) and their session rooms at wkgroup.D (invitations, the agent joining, messages and chat
 * states, leaving with xOut, the visitor ending with xEnd, the idle timeout). A queued visitor is invited
 * into its session room at once and waits there; the agent comes into that room when free, and a visitor
 * who departs the queue leaves the queue and the room. Each agent serves one session at a time; agents
 * and robots are users of the app that the tests name with the triggers below.
 */
package com.quavenia.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class Workgroups {
	static final String WG = "http://jabber.org/protocol/workgroup";
	static final String JIVE = "http://jivesoftware.com/protocol/workgroup";
	static final String MUC_USER = "http://jabber.org/protocol/muc#user";
	static final String ROBOT = "jx:mcs:robot";
	/** The destroy reason the client takes for a session timeout. */
	static final String TIMEOUT = "xTimeout20160815_v3dot2dot9";

	/** A workgroup: its agents (bare JID to display nick), its robot, the visitors waiting (full JIDs). */
	static final class Group {
		final String jid;
		final String displayName;
		final Map<String, String> agents = new LinkedHashMap<String, String>();
		String robot;
		String robotNick;
		final List<String> queue = new ArrayList<String>();
		/** The app channel each waiting visitor asked from. */
		final Map<String, String> channels = new LinkedHashMap<String, String>();

		Group(String jid, String displayName) {
			this.jid = jid;
			this.displayName = displayName;
		}
	}

	/** A session room: the visitor, the agent it was given to (null while queued), and who is in it (nick to full JID). */
	static final class Session {
		final String jid;
		final Group group;
		final String visitor;
		String agent;
		final Map<String, String> occupants = new LinkedHashMap<String, String>();
		long lastActive;

		Session(String jid, Group group, String visitor, String agent) {
			this.jid = jid;
			this.group = group;
			this.visitor = visitor;
			this.agent = agent;
		}
	}

	private final StubServer srv;
	private final Im im;
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private final Timer timer = new Timer("mcs-timeout", true);
	private long timeout = 20 * 60 * 1000L;
	private long lastSession;

	Workgroups(StubServer srv) {
		this.srv = srv;
		this.im = srv.im;
		im.addService("workgroup", new Im.Service() {
			@Override
			public void handle(C2s c, Xml x) {
				queue(x);
			}

			@Override
			public void gone(C2s c) {
				for (Group g : groups.values()) {
					depart(g, c.jid);
				}
			}
		});
		im.addService("wkgroup", new Im.Service() {
			@Override
			public void handle(C2s c, Xml x) {
				room(x);
			}

			@Override
			public void gone(C2s c) {
				for (Session s : new ArrayList<Session>(sessions.values())) {
					String nick = nick(s, c.jid);
					if (nick != null) {
						s.occupants.remove(nick);
						left(s, nick, c.jid, null, false);
					}
				}
			}
		});
	}

	// ---- triggers (appKey = "tenant#app", names without the app-key prefix)

	/** Trigger: adds a workgroup (its skillsId is name) to the app. */
	public void addWorkgroup(String appKey, String name, String displayName) {
		synchronized (srv) {
			String jid = appKey + "_" + name + "@workgroup." + im.domain;
			groups.put(jid, new Group(jid, displayName));
		}
	}

	/** Trigger: the user serves the workgroup as an agent, shown to visitors as nick. */
	public void addAgent(String appKey, String workgroup, String user, String nick) {
		synchronized (srv) {
			group(appKey, workgroup).agents.put(appKey + "_" + user.toLowerCase() + "@" + im.domain, nick);
		}
	}

	/** Trigger: the user is the workgroup's robot, shown to visitors as nick. */
	public void setRobot(String appKey, String workgroup, String user, String nick) {
		synchronized (srv) {
			Group g = group(appKey, workgroup);
			g.robot = appKey + "_" + user.toLowerCase() + "@" + im.domain;
			g.robotNick = nick;
		}
	}

	/** Trigger: sessions started from now on end after this many ms without a message. */
	public void setSessionTimeout(long ms) {
		synchronized (srv) {
			timeout = ms;
		}
	}

	private Group group(String appKey, String name) {
		Group g = groups.get(appKey + "_" + name + "@workgroup." + im.domain);
		if (g == null) {
			throw new IllegalArgumentException("no such workgroup " + name);
		}
		return g;
	}

	/** Row 13: the app's workgroups. */
	List<Object> list(String appKey) {
		List<Object> list = new ArrayList<Object>();
		for (Group g : groups.values()) {
			if (g.jid.startsWith(appKey + "_")) {
				list.add(Json.obj("workgroupName", Im.node(g.jid).substring(appKey.length() + 1), "displayName",
						g.displayName));
			}
		}
		return list;
	}

	// ---- the workgroup: join and depart the queue

	private void queue(Xml x) {
		String type = x.a("type");
		if (!x.name.equals("iq") || !("get".equals(type) || "set".equals(type))) {
			return;
		}
		Group g = groups.get(Im.bare(x.a("to")));
		Xml q = x.kids.isEmpty() ? null : x.kids.get(0);
		if (g == null || q == null || !q.ns.equals(WG) || !"set".equals(type)) {
			im.bounce(x, g == null ? "item-not-found" : "feature-not-implemented");
		} else if (q.name.equals("join-queue")) {
			join(g, x, q);
		} else if (q.name.equals("depart-queue")) {
			im.deliver(Im.result(x));
			depart(g, x.a("from"));
		} else {
			im.bounce(x, "feature-not-implemented");
		}
	}

	/** control 3 asks for the robot; 1 and 2 for an agent, who must be online. */
	private void join(Group g, Xml iq, Xml q) {
		String visitor = iq.a("from");
		String control = "2";
		Xml form = q.get("x", Im.DATA);
		for (Xml f : form == null ? new ArrayList<Xml>() : form.all("field")) {
			if ("control".equals(f.a("var"))) {
				control = f.text("value");
			}
		}
		if (control.equals("3") && g.robot != null) {
			g.queue.remove(visitor);
			Xml r = Im.result(iq);
			r.kid("robot", ROBOT).a("robotUsername", g.robot).a("agentNick", g.robotNick);
			im.deliver(r);
			return;
		}
		boolean online = false;
		for (String agent : g.agents.keySet()) {
			online |= !im.available(agent).isEmpty();
		}
		if (!online || control.equals("3")) {
			Xml e = new Xml("iq").a("type", "error").a("id", iq.a("id")).a("from", g.jid).a("to", visitor);
			Xml error = e.kid("error", null).a("type", "cancel");
			error.kid("service-unavailable", Im.STANZAS);
			if (g.robot != null) {
				error.kid("robot", ROBOT);
			}
			im.deliver(e);
			return;
		}
		im.deliver(Im.result(iq));
		Session s = session(g, visitor);
		if (s != null) {
			im.deliver(invite(s, visitor, present(s, s.agent) ? "recall" : null));
			return;
		}
		Xml channel = q.get("channel", "urn:xmpp:channel");
		g.channels.put(visitor, channel == null ? null : channel.a("value"));
		g.queue.add(visitor);
		lastSession = Math.max(lastSession + 1, System.currentTimeMillis());
		s = new Session("s" + lastSession + "@wkgroup." + im.domain, g, visitor, null);
		sessions.put(s.jid, s);
		touch(s);
		im.deliver(invite(s, visitor, null));
		route(g);
	}

	/** A visitor who departs the queue leaves it and the session room it waits in. */
	private void depart(Group g, String visitor) {
		if (g.queue.contains(visitor)) {
			close(session(g, visitor), "departed");
		}
	}

	/** The visitor's session room in the workgroup, or null. */
	private Session session(Group g, String visitor) {
		for (Session s : sessions.values()) {
			if (s.group == g && Im.bare(s.visitor).equals(Im.bare(visitor))) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Gives waiting visitors to free agents (online, in no session): the visitor leaves the queue
	 * (depart-queue), then the agent is invited into the visitor's session room. Those still waiting
	 * hear their places.
	 */
	private void route(Group g) {
		while (!g.queue.isEmpty()) {
			String agent = null;
			for (String a : g.agents.keySet()) {
				boolean busy = false;
				for (Session s : sessions.values()) {
					busy |= a.equals(s.agent);
				}
				agent = agent == null && !busy && !im.available(a).isEmpty() ? a : agent;
			}
			if (agent == null) {
				break;
			}
			String visitor = g.queue.remove(0);
			Session s = session(g, visitor);
			s.agent = agent;
			Xml depart = new Xml("message").a("id", im.id()).a("from", g.jid).a("to", visitor);
			depart.kid("depart-queue", WG);
			im.deliver(depart);
			Xml m = invite(s, agent, null);
			Xml meta = m.kid("metadata", JIVE);
			meta.kid("value", null).a("name", "username").t(visitor);
			meta.kid("value", null).a("name", "channel").t(g.channels.remove(visitor));
			im.deliver(m);
		}
		for (int i = 0; i < g.queue.size(); i++) {
			Xml m = new Xml("message").a("id", im.id()).a("from", g.jid).a("to", g.queue.get(i));
			m.kid("queue-status", WG).kid("position", null).t(String.valueOf(i + 1));
			im.deliver(m);
		}
	}

	/** The invitation from the room into the session. */
	private Xml invite(Session s, String to, String type) {
		Xml m = new Xml("message").a("id", im.id()).a("from", s.jid).a("to", to);
		m.kid("x", MUC_USER).kid("invite", null).a("from", s.group.jid);
		m.kid("workgroup", WG).a("jid", s.group.jid);
		m.kid("session", JIVE).a("id", Im.node(s.jid)).a("type", type);
		return m;
	}

	// ---- the session rooms

	private void room(Xml x) {
		String from = x.a("from");
		Session s = sessions.get(Im.bare(x.a("to")));
		String to = x.a("to");
		String nick = to.indexOf('/') < 0 ? null : to.substring(to.indexOf('/') + 1);
		String type = x.a("type");
		if (s == null && "unavailable".equals(type)) {
			return;
		} else if (s == null || x.name.equals("iq")) {
			im.bounce(x, s == null ? "item-not-found" : "feature-not-implemented");
		} else if (x.name.equals("presence")) {
			if ("unavailable".equals(type)) {
				String mine = nick(s, from);
				if (mine != null) {
					s.occupants.remove(mine);
					left(s, mine, from, x.text("status"), true);
				}
			} else if (type == null && nick != null) {
				enter(s, from, nick);
			}
		} else if (nick(s, from) == null) {
			im.bounce(x, "not-acceptable");
		} else if ("groupchat".equals(type) || "normal".equals(type) || type == null) {
			Xml out = x.copy().a("from", s.jid + "/" + nick(s, from));
			for (String o : s.occupants.values()) {
				if ("groupchat".equals(type) || !o.equals(from)) {
					im.deliver(out.copy().a("to", o));
				}
			}
			if ("groupchat".equals(type) && x.get("body") != null) {
				touch(s);
				im.ack(x);
			}
		}
	}

	/** Only the session's visitor and agent may come in. */
	private void enter(Session s, String from, String nick) {
		String bare = Im.bare(from);
		String other = s.occupants.get(nick);
		String error = !bare.equals(Im.bare(s.visitor)) && !bare.equals(s.agent) ? "registration-required"
				: other != null && !other.equals(from) ? "conflict" : null;
		if (error != null) {
			im.bounce(new Xml("presence").a("from", from).a("to", s.jid + "/" + nick), error);
			return;
		}
		if (nick(s, from) != null) {
			s.occupants.remove(nick(s, from));
		}
		for (Map.Entry<String, String> o : s.occupants.entrySet()) {
			im.deliver(presence(s, o.getKey(), o.getValue(), from, null));
		}
		s.occupants.put(nick, from);
		for (String to : s.occupants.values()) {
			Xml p = presence(s, nick, from, to, null);
			if (to.equals(from)) {
				p.get("x", MUC_USER).kid("status", null).a("code", "110");
			}
			im.deliver(p);
		}
		touch(s);
	}

	/** An occupant's presence; the agent's item carries the agent's display nick. */
	private Xml presence(Session s, String nick, String jid, String to, String type) {
		Xml p = new Xml("presence").a("type", type).a("id", im.id()).a("from", s.jid + "/" + nick).a("to", to);
		boolean agent = Im.bare(jid).equals(s.agent);
		p.kid("x", MUC_USER).kid("item", null).a("affiliation", agent ? "owner" : "none")
				.a("role", "unavailable".equals(type) ? "none" : agent ? "moderator" : "participant").a("jid", jid)
				.a("nick", agent ? s.group.agents.get(s.agent) : null);
		return p;
	}

	/**
	 * An occupant has gone (status xOut: for good; xEnd: the visitor ends the session; no status: offline,
	 * it may come back). The visitor leaving ends the session, so does the last one leaving; a lost
	 * connection does not.
	 */
	private void left(Session s, String nick, String jid, String status, boolean explicit) {
		List<String> told = new ArrayList<String>(s.occupants.values());
		told.add(jid);
		for (String to : told) {
			Xml p = presence(s, nick, jid, to, "unavailable");
			if (status != null) {
				p.kid("status", null).t(status);
			}
			im.deliver(p);
		}
		if (explicit && (Im.bare(jid).equals(Im.bare(s.visitor)) || s.occupants.isEmpty())) {
			close(s, status != null ? status : "left");
		}
	}

	/**
	 * Ends the session: the room is destroyed for those still in it; the agent is free again, or a queued
	 * visitor leaves the queue.
	 */
	private void close(Session s, String reason) {
		sessions.remove(s.jid);
		if (s.agent == null) {
			s.group.queue.remove(s.visitor);
			s.group.channels.remove(s.visitor);
		}
		for (Map.Entry<String, String> o : s.occupants.entrySet()) {
			Xml p = new Xml("presence").a("type", "unavailable").a("id", im.id())
					.a("from", s.jid + "/" + o.getKey()).a("to", o.getValue());
			Xml u = p.kid("x", MUC_USER);
			u.kid("item", null).a("affiliation", "none").a("role", "none");
			u.kid("destroy", null).a("jid", s.jid).kid("reason", null).t(reason);
			im.deliver(p);
		}
		route(s.group);
	}

	private void touch(final Session s) {
		final long at = System.currentTimeMillis();
		s.lastActive = at;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (srv) {
					if (sessions.get(s.jid) == s && s.lastActive == at) {
						close(s, TIMEOUT);
					}
				}
			}
		}, timeout);
	}

	private static boolean present(Session s, String bare) {
		for (String jid : s.occupants.values()) {
			if (Im.bare(jid).equals(bare)) {
				return true;
			}
		}
		return false;
	}

	private static String nick(Session s, String jid) {
		for (Map.Entry<String, String> o : s.occupants.entrySet()) {
			if (o.getValue().equals(jid)) {
				return o.getKey();
			}
		}
		return null;
	}
}
