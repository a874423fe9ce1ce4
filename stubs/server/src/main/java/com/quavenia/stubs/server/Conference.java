/*
 * Stand-in for the messaging service, written from what the SDK sends and expects.
 * One group conference: the user-like JID K_<confId> that every participant calls with "jx:jingle". It
 * answers each call leg (session-accept with an SDP answer, one ICE candidate), tells the participants who
 * comes and goes (presence with <item xmlns="jx:conference:member">), and when the caller or the last one
 * leaves it ends, telling the group room with a "cancel" termination.
 */
package com.quavenia.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Conference implements Im.Service {
	static final String JINGLE = "jx:jingle";
	private static final String ANSWER = "v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";

	/** A participant's call leg and the switches the REST calls set. */
	static final class Leg {
		final String jid;
		final String sid;
		final String initiator;
		boolean audioMuted;
		boolean videoMuted;

		Leg(String jid, String sid, String initiator) {
			this.jid = jid;
			this.sid = sid;
			this.initiator = initiator;
		}
	}

	private final Im im;
	private final Muc groups;
	final String id;
	final String jid;
	private String group;
	private String caller;
	boolean available = true;
	/** Legs by participant username (the node without the app-key prefix). */
	final Map<String, Leg> legs = new LinkedHashMap<String, Leg>();

	Conference(Im im, Muc groups, String appKey, String id) {
		this.im = im;
		this.groups = groups;
		this.id = id;
		this.jid = appKey + "_" + id + "@" + im.domain;
	}

	private static String user(String jid) {
		String node = Im.node(jid);
		return node.substring(node.indexOf('_') + 1);
	}

	@Override
	public void handle(C2s c, Xml x) {
		Xml j = x.get("jingle", JINGLE);
		String type = x.a("type");
		if (!x.name.equals("iq") || !"set".equals(type)) {
			if (x.name.equals("iq") && "get".equals(type)) {
				im.bounce(x, "service-unavailable");
			}
			return;
		}
		String from = x.a("from");
		String action = j == null ? "" : String.valueOf(j.a("action"));
		if (!available || j == null) {
			im.bounce(x, "item-not-found");
			return;
		}
		im.deliver(Im.result(x));
		if (action.equals("session-invite")) {
			group = j.text("groupchat");
			caller = Im.bare(from);
		} else if (action.equals("session-initiate")) {
			join(from, j);
		} else if (action.equals("session-terminate")) {
			Leg leg = legs.get(user(from));
			if (leg != null && leg.jid.equals(from)) {
				leave(user(from), false);
			}
		}
	}

	private void join(String from, Xml j) {
		String user = user(from);
		Leg leg = new Leg(from, j.a("sid"), j.a("initiator") != null ? j.a("initiator") : from);
		Xml accept = jingle(leg, "session-accept");
		for (Xml content : j.all("content")) {
			accept.get("jingle", JINGLE).kid("content", null).a("creator", "responder").a("name", content.a("name"))
					.kid("description", null).a("type", "sdp").t(ANSWER + "m=" + content.a("name") + " 9 RTP 0\r\n");
		}
		im.deliver(accept);
		Xml info = jingle(leg, "transport-info");
		Xml content = j.get("content");
		String mid = content == null ? "audio" : content.a("name");
		info.get("jingle", JINGLE).kid("transport", null).a("type", "ice").kid("candidate", null).a("mid", mid)
				.a("midx", "0").t("candidate:1 1 udp 2122260223 127.0.0.1 3478 typ host");
		im.deliver(info);
		legs.put(user, leg);
		for (Map.Entry<String, Leg> e : legs.entrySet()) {
			im.deliver(member(e.getValue().jid, user, null));
			if (!e.getKey().equals(user)) {
				im.deliver(member(from, e.getKey(), null));
			}
		}
	}

	/** Ends a participant's leg (sending it session-terminate when it did not end it itself). */
	void leave(String user, boolean terminate) {
		Leg leg = legs.remove(user);
		if (leg == null) {
			return;
		}
		if (terminate) {
			Xml t = jingle(leg, "session-terminate");
			t.get("jingle", JINGLE).kid("reason", null).t("cancel");
			im.deliver(t);
		}
		im.deliver(member(leg.jid, user, "unavailable"));
		for (Leg other : legs.values()) {
			im.deliver(member(other.jid, user, "unavailable"));
		}
		if (legs.isEmpty() || Im.bare(leg.jid).equals(caller)) {
			end();
		}
	}

	/** The conference is over: the others' legs end, the group room hears "cancel" (live only). */
	void end() {
		if (!available) {
			return;
		}
		available = false;
		im.removeService(jid);
		for (String user : new ArrayList<String>(legs.keySet())) {
			leave(user, true);
		}
		if (group != null) {
			Xml m = new Xml("message").a("type", "groupchat");
			Xml t = m.kid("termination", "jx:groupchat:conference");
			t.kid("id", null).t(id);
			t.kid("reason", null).t("cancel");
			groups.announce(group, m);
		}
	}

	private Xml jingle(Leg leg, String action) {
		Xml iq = new Xml("iq").a("type", "set").a("id", im.id()).a("from", jid).a("to", leg.jid);
		iq.kid("jingle", JINGLE).a("action", action).a("sid", leg.sid).a("initiator", leg.initiator);
		return iq;
	}

	private Xml member(String to, String user, String type) {
		Xml p = new Xml("presence").a("type", type).a("id", im.id()).a("from", jid).a("to", to);
		p.kid("item", "jx:conference:member").t(Im.node(jid).substring(0, Im.node(jid).indexOf('_') + 1) + user);
		return p;
	}

	/** Row 16: the participants as the REST call lists them. */
	List<Object> participants() {
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, Leg> e : legs.entrySet()) {
			list.add(Json.obj("username", e.getKey(), "videoMuted", e.getValue().videoMuted, "audioMuted",
					e.getValue().audioMuted));
		}
		return list;
	}

	@Override
	public void gone(C2s c) {
		for (Map.Entry<String, Leg> e : new ArrayList<Map.Entry<String, Leg>>(legs.entrySet())) {
			if (e.getValue().jid.equals(c.jid)) {
				leave(e.getKey(), false);
			}
		}
	}
}
