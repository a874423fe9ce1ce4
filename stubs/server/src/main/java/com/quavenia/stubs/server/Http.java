/*
 * Stand-in for the messaging service, written from what the SDK sends and expects.
 * HTTPS (config/DMS and REST calls) and plain HTTP (clock page, storage objects) on raw sockets: the token
 * challenge needs its header name written exactly as "WWW-Authenticate", which the JDK's HTTP server would
 * rewrite.
 */
package com.quavenia.stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class Http {
	private static final String REALM = "messaging";
	private static final Pattern USERNAME = Pattern.compile("^(?!_)(?!.*?_$)[a-z0-9_\u4e00-\u9fa5]+$");
	/** Names the service keeps for itself: registering them is forbidden (403). */
	private static final List<String> RESERVED = Arrays.asList("robot", "admin", "system");
	private static final String CLOCK_HOST = "www.baidu.com";

	static final class Req {
		String method;
		String path;
		final Map<String, String> query = new HashMap<String, String>();
		final Map<String, String> headers = new HashMap<String, String>();
		byte[] body = new byte[0];
		/** "tenant/app" of a /rest/{t}/{a}/... path and the segments after it. */
		String app;
		String[] rest = new String[0];

		String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	static final class Res {
		final int code;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		final byte[] body;

		Res(int code, String type, byte[] body) {
			this.code = code;
			this.body = body;
			if (type != null) {
				headers.put("Content-Type", type);
			}
		}
	}

	private final StubServer srv;
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	/** Open connections, closed on stop so that no kept-alive one reaches a stopped service. */
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
	private final SecureRandom random = new SecureRandom();

	// ---- service data the REST calls read; tests may change it
	final Map<String, Object> developerConfig = Json.obj("timeOutNotifyFlag", 1, "timeOutInterval", 10,
			"maxRoomNum", 50, "maxRoomUsersNum", 200, "agentAccessType", 1, "satisfyNotifyFlag", 1, "robotFlag", 0,
			"offlineReceptionFlag", 0, "rbtAutoTransferNum", 3, "visitorSatisfyFlag", 1, "endSessionSatisfyFlag", 1,
			"prepareFlag", 1, "agentSendLimit", 0, "visitorSendLimit", 0, "sessionForceCloseFlag", 0,
			"orderEditClosed", 0, "orderUploadFile", 1, "agentHeadImg", "", "recallMsg", "");
	final List<String> quickQuestions = new ArrayList<String>(Arrays.asList("How do I reset my password?",
			"Where is my order?", "How can I reach a human agent?"));
	final Map<String, Object> satisfaction = Json.obj("title", "Please rate this service",
			"thanksMsg", "Thank you for your rating", "satisfyType", 1, "satisfyList", Arrays.asList(
					Json.obj("optionId", 1, "optionText", "Very satisfied"),
					Json.obj("optionId", 2, "optionText", "Satisfied"),
					Json.obj("optionId", 3, "optionText", "Not satisfied")));
	/** Submitted ratings: session id to option id. */
	final Map<String, Integer> ratings = new LinkedHashMap<String, Integer>();
	/** Bug reports as posted, with the reporting user added. */
	final List<Map<String, Object>> bugs = new ArrayList<Map<String, Object>>();
	/** Stored objects by "bucket/key", and their content types. */
	final Map<String, byte[]> objects = new HashMap<String, byte[]>();
	final Map<String, String> objectTypes = new HashMap<String, String>();
	/** Published app version (null: no update) and its file. */
	private Map<String, Object> version;
	private byte[] versionFile;

	Http(StubServer srv) {
		this.srv = srv;
	}

	void start() throws IOException {
		InetAddress addr = InetAddress.getByName(srv.settings.bind);
		listen(srv.tls.getServerSocketFactory().createServerSocket(), addr, srv.settings.httpsPort, true);
		listen(new ServerSocket(), addr, srv.settings.httpPort, false);
	}

	void stop() {
		List<java.io.Closeable> all = new ArrayList<java.io.Closeable>(listeners);
		synchronized (open) {
			all.addAll(open);
		}
		for (java.io.Closeable c : all) {
			try {
				c.close();
			} catch (IOException ignored) {
				// closing anyway
			}
		}
	}

	private void listen(final ServerSocket ss, InetAddress addr, int port, final boolean https) throws IOException {
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(addr, port));
		listeners.add(ss);
		StubServer.daemon("http-accept-" + port, new Runnable() {
			@Override
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						StubServer.daemon("http-" + port, new Runnable() {
							@Override
							public void run() {
								serve(s, https);
							}
						});
					} catch (IOException e) {
						// listener closed
					}
				}
			}
		});
	}

	private void serve(Socket s, boolean https) {
		open.add(s);
		try {
			s.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Req req;
			while ((req = read(in)) != null) {
				Res res;
				try {
					res = https ? rest(req) : plain(req);
				} catch (RuntimeException e) {
					res = new Res(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
				boolean close = "close".equalsIgnoreCase(req.header("Connection"));
				write(out, req, res, close);
				if (close) {
					break;
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			open.remove(s);
			try {
				s.close();
			} catch (IOException ignored) {
				// closed anyway
			}
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		return c == -1 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Req read(InputStream in) throws IOException {
		String first = line(in);
		while (first != null && first.isEmpty()) {
			first = line(in);
		}
		if (first == null) {
			return null;
		}
		String[] parts = first.split(" ");
		Req r = new Req();
		r.method = parts[0];
		String target = parts[1];
		int q = target.indexOf('?');
		r.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) {
			for (String kv : target.substring(q + 1).split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					r.query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String h;
		while ((h = line(in)) != null && !h.isEmpty()) {
			int colon = h.indexOf(':');
			r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding"))) {
			int size;
			while ((size = Integer.parseInt(line(in).trim().split(";")[0], 16)) > 0) {
				copy(in, body, size);
				line(in);
			}
			while ((h = line(in)) != null && !h.isEmpty()) {
				// trailers
			}
		} else if (r.header("Content-Length") != null) {
			copy(in, body, Integer.parseInt(r.header("Content-Length")));
		}
		r.body = body.toByteArray();
		String[] seg = r.path.split("/");
		if (seg.length >= 4 && seg[1].equals("rest")) {
			r.app = seg[2] + "/" + seg[3];
			r.rest = Arrays.copyOfRange(seg, 4, seg.length);
		}
		return r;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int got = in.read(buf, 0, Math.min(n, buf.length));
			if (got < 0) {
				throw new IOException("body cut short");
			}
			out.write(buf, 0, got);
			n -= got;
		}
	}

	private static void write(OutputStream out, Req req, Res res, boolean close) throws IOException {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(res.code).append(res.code < 300 ? " OK" : " Error")
				.append("\r\nDate: ").append(f.format(new Date())).append("\r\nServer: stub-server");
		for (Map.Entry<String, String> e : res.headers.entrySet()) {
			sb.append("\r\n").append(e.getKey()).append(": ").append(e.getValue());
		}
		sb.append("\r\nContent-Length: ").append(res.body.length);
		if (close) {
			sb.append("\r\nConnection: close");
		}
		out.write(sb.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
		if (!req.method.equals("HEAD")) {
			out.write(res.body);
		}
		out.flush();
	}

	private static Res json(Object o) {
		return new Res(200, "application/json;charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	private static Res status(int code) {
		return new Res(code, null, new byte[0]);
	}

	private static Res error(int code, String message) {
		return json(Json.obj("code", code, "message", message));
	}

	// ---- HTTPS: DMS and REST

	private Res rest(Req r) {
		if (r.path.equals("/rest/im/token")) {
			return token(r);
		}
		if (r.path.startsWith("/rest/download/") && version != null
				&& r.path.endsWith("/" + version.get("fileName"))) {
			return new Res(200, "application/octet-stream", versionFile);
		}
		if (r.app == null || r.rest.length == 0) {
			return status(404);
		}
		String what = r.rest[0] + (r.rest.length > 1 ? "/" + r.rest[1] : "");
		if (what.equals("userconfig/configInfo")) {
			return dms();
		}
		if (what.equals("users") && r.method.equals("POST")) {
			return register(r);
		}
		if (what.equals("sdk/version")) {
			synchronized (srv) {
				return json(version != null ? version : Json.obj("code", 404, "message", "no update"));
			}
		}
		StubServer.Account user = srv.verifyToken(r.header("X-Token"));
		if (user == null) {
			return status(401);
		}
		synchronized (srv) {
			return authorized(r, what, user);
		}
	}

	private Res authorized(Req r, String what, StubServer.Account user) {
		if (what.equals("developer/config")) {
			return json(Json.obj("code", 200, "message", "ok", "developerConfig", developerConfig));
		}
		if (what.equals("quickquestion/APP")) {
			List<Object> list = new ArrayList<Object>();
			for (String q : quickQuestions) {
				list.add(Json.obj("question", q));
			}
			return json(Json.obj("code", 200, "message", "ok", "questionList", list));
		}
		if (what.equals("satisfy") && r.method.equals("GET")) {
			Map<String, Object> m = Json.obj("code", 200, "message", "ok");
			m.putAll(satisfaction);
			return json(m);
		}
		if (r.rest[0].equals("satisfy") && r.rest.length == 2 && r.method.equals("PUT")) {
			Object option = Json.parseObject(r.bodyText()).get("satisfyOptionId");
			if (!(option instanceof Long)) {
				return error(400, "satisfyOptionId missing");
			}
			ratings.put(r.rest[1], ((Long) option).intValue());
			return json(Json.obj("code", 200, "message", "ok"));
		}
		if (what.equals("bugs") && r.method.equals("POST")) {
			Map<String, Object> bug = Json.parseObject(r.bodyText());
			bug.put("reporter", user.node);
			bugs.add(bug);
			return json(Json.obj("code", 200, "message", "ok"));
		}
		if (what.equals("workgroups")) {
			return json(Json.obj("code", 200, "message", "ok", "workgroups", srv.workgroups.list(r.app.replace('/', '#'))));
		}
		if (r.rest[0].equals("conferences")) {
			return conference(r);
		}
		if (what.equals("groupchats") || what.equals("chatrooms")) {
			return rooms(r, what);
		}
		if (r.rest[0].equals("userconfig") && r.rest.length == 3 && r.rest[2].equals("stsToken")) {
			return stsToken(user);
		}
		return status(404);
	}

	/** Rows 14-18: create a conference, its state, its participants, their audio/video switch, kick one. */
	private Res conference(Req r) {
		if (r.rest.length == 1 && r.method.equals("POST")) {
			Conference c = srv.newConference(r.app.replace('/', '#'));
			return json(Json.obj("code", 200, "message", "ok", "receipt", Json.obj("confId", c.id)));
		}
		Conference c = r.rest.length > 1 ? srv.conferences.get(r.rest[1]) : null;
		if (c == null) {
			return error(404, "no such conference");
		}
		if (r.rest.length == 2) {
			return json(Json.obj("code", 200, "message", "ok", "receipt", Json.obj("available", c.available)));
		}
		if (r.rest.length == 3 && r.rest[2].equals("participants")) {
			return json(Json.obj("code", 200, "message", "ok", "participants", c.participants()));
		}
		Conference.Leg leg = r.rest.length > 3 ? c.legs.get(r.rest[3]) : null;
		if (leg == null) {
			return error(404, "no such participant");
		}
		if (r.rest.length == 4 && r.method.equals("DELETE")) {
			c.leave(r.rest[3], true);
		} else if (r.rest.length == 5 && r.method.equals("PUT")) {
			Object muted = Json.parseObject(r.bodyText()).get("muted");
			if (!(muted instanceof Boolean)) {
				return error(400, "muted missing");
			}
			if (r.rest[4].equals("audio")) {
				leg.audioMuted = (Boolean) muted;
			} else {
				leg.videoMuted = (Boolean) muted;
			}
		} else {
			return status(404);
		}
		return json(Json.obj("code", 200, "message", "ok"));
	}

	/** Rows 11 and 12: a page ("limit=skip,count") of the app's public group chats or chat rooms. */
	private Res rooms(Req r, String what) {
		boolean groups = what.equals("groupchats");
		String[] limit = String.valueOf(r.query.get("limit")).split(",");
		List<Object> all = (groups ? srv.groups : srv.chatrooms).list(r.app.replace('/', '#'), r.query.get("name"),
				groups ? "groupName" : "roomName");
		int skip = limit.length == 2 ? Integer.parseInt(limit[0].trim()) : 0;
		int count = limit.length == 2 ? Integer.parseInt(limit[1].trim()) : all.size();
		List<Object> page = all.subList(Math.min(skip, all.size()), Math.min(skip + count, all.size()));
		String[] ta = r.app.split("/");
		return json(Json.obj("code", 200, "message", "ok", "numResults", all.size(), "startIndex", skip,
				"timestamp", System.currentTimeMillis(), "orgName", ta[0], "appName", ta[1], what,
				new ArrayList<Object>(page)));
	}

	/** The DMS answer: where the XMPP and REST services are, plus ICE, storage and file limits. */
	private Res dms() {
		StubServer.Settings s = srv.settings;
		return json(Json.obj("code", 200, "message", "ok", "version", "1", "validity", 0,
				"timestamp", System.currentTimeMillis(),
				"im", Arrays.asList(Json.obj("domain", s.domain, "ip", s.bind, "port", s.xmppPort)),
				"rest", Arrays.asList(Json.obj("domain", s.restHost, "ip", s.restHost, "port", s.httpsPort,
						"protocol", "https")),
				"ice", Arrays.asList(Json.obj("ip", s.bind, "port", 3478)),
				"oss", Json.obj("url", "http://files.storage.example/", "secret", ""),
				"ft", Json.obj("ImageMaxSize", 10240, "ImageSuffix", "jpg,png,gif,bmp", "FileMaxSize", 51200,
						"VoiceSuffix", "mp3,m4a,aac,amr,3gp", "VoiceDuration", 60, "VideoSuffix", "mp4,3gp",
						"VideoDuration", 60)));
	}

	/** HTTP Digest (qop auth) over the user K_name and the login password, then a signed token. */
	private Res token(Req r) {
		String auth = r.header("Authorization");
		Map<String, String> p = new HashMap<String, String>();
		if (auth != null && auth.startsWith("Digest ")) {
			for (String item : auth.substring(7).split(",")) {
				int eq = item.indexOf('=');
				if (eq > 0) {
					p.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
				}
			}
		}
		String nonce = p.get("nonce");
		if (p.get("username") == null || nonce == null || !nonce.equals(nonce(nonce.split("x")[0]))
				|| System.currentTimeMillis() - Long.parseLong(nonce.split("x")[0], 16) > 300000) {
			return challenge();
		}
		synchronized (srv) {
			StubServer.Account a = srv.accounts.get(p.get("username"));
			if (a == null) {
				return status(403);
			}
			String ha1 = md5(a.node + ":" + REALM + ":" + a.password);
			String ha2 = md5(r.method + ":" + p.get("uri"));
			String expected = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop")
					+ ":" + ha2);
			if (!expected.equals(p.get("response")) || !r.path.equals(p.get("uri"))) {
				return challenge();
			}
			long now = System.currentTimeMillis();
			int life = srv.settings.tokenLifetime;
			return json(Json.obj("code", 200, "message", "ok", "timestamp", now, "expires", life,
					"token", srv.issueToken(a, now + life)));
		}
	}

	private Res challenge() {
		Res res = status(401);
		res.headers.put("WWW-Authenticate", "Digest realm=\"" + REALM + "\",nonce=\""
				+ nonce(Long.toHexString(System.currentTimeMillis())) + "\",qop=\"auth\",opaque=\""
				+ Long.toHexString(random.nextLong()) + "\"");
		return res;
	}

	/** A nonce that proves itself: its time, "x", and a signature of that time. */
	private String nonce(String time) {
		return time + "x" + srv.sign("nonce" + time).substring(0, 16);
	}

	private Res register(Req r) {
		Map<String, Object> body = Json.parseObject(r.bodyText());
		Object name = body.get("username");
		Object password = body.get("password");
		if (!(name instanceof String) || !USERNAME.matcher((String) name).find() || !(password instanceof String)
				|| ((String) password).isEmpty()) {
			return error(400, "illegal username or password");
		}
		if (RESERVED.contains(name)) {
			return error(403, "username reserved");
		}
		String appKey = r.app.replace('/', '#');
		if (!srv.addUser(appKey, (String) name, (String) password)) {
			return error(409, "username exists");
		}
		return json(Json.obj("code", 200, "message", "ok"));
	}

	/** Storage credentials: the security token is a signed token of the user that the storage accepts. */
	private Res stsToken(StubServer.Account user) {
		long expiry = System.currentTimeMillis() + 3600 * 1000;
		String security = srv.issueToken(user, expiry);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return json(Json.obj("accessKeyId", "STS." + user.node, "accessKeySecret", srv.sign("sts" + security),
				"securityToken", security, "expiration", f.format(new Date(expiry))));
	}

	/** Publishes an app version: the version check reports it and its file is served for download. */
	void setVersion(String versionNbr, String fileName, byte[] file) {
		StubServer.Settings s = srv.settings;
		version = Json.obj("code", 200, "message", "ok", "versionNbr", versionNbr, "fileName", fileName,
				"fileSize", file.length, "filePath", "https://" + s.restHost + ":" + s.httpsPort + "/rest/download/"
						+ fileName);
		versionFile = file;
	}

	// ---- plain HTTP: clock page and storage objects

	private Res plain(Req r) {
		String host = String.valueOf(r.header("Host")).replaceFirst(":\\d+$", "");
		if (host.equals(CLOCK_HOST)) {
			// Any request whose Host header names the clock host gets this same fixed page,
			// whatever its path or method. A real web host serves its own content there. The only
			// live value in the reply is the Date header that write adds, which carries this
			// server's current time.
			return new Res(200, "text/html", "<html><body>clock</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		String key = r.path.replaceFirst("^/", "");
		if (key.indexOf('/') <= 0) {
			return status(404);
		}
		synchronized (srv) {
			if (r.method.equals("PUT")) {
				if (srv.verifyToken(r.header("x-oss-security-token")) == null) {
					return status(403);
				}
				objects.put(key, r.body);
				objectTypes.put(key, r.header("Content-Type"));
				return status(200);
			}
			byte[] data = objects.get(key);
			if (data == null) {
				return status(404);
			}
			if (r.method.equals("DELETE")) {
				objects.remove(key);
				return status(204);
			}
			String range = r.header("Range");
			if (range != null && range.startsWith("bytes=")) {
				String[] se = range.substring(6).split("-", -1);
				int start = Integer.parseInt(se[0]);
				int end = se[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(se[1]), data.length - 1);
				Res res = new Res(206, objectTypes.get(key), Arrays.copyOfRange(data, start, end + 1));
				res.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
				return res;
			}
			return new Res(200, objectTypes.get(key), data);
		}
	}

	static String md5(String s) {
		try {
			return StubServer.hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
