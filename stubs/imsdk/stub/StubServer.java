// Stand-in for the IM server and the file server, which can't be had here; written for the SDK's tests and example.
// Keeps everything in memory. IM: TCP frames (24-byte big-endian header + UTF-8 JSON body), see protocol.md §2/§3.
// Files: HTTP POST /upload (raw bytes -> {"fileid":id}), GET /download?fileid=id.
package imsdk.stub;

import am.imsdk.command.CommandType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

	/** A refused request: the reply carries this error code and {"error": message}. */
	static final class Refusal extends Exception {
		final int code;
		Refusal(int code, String message) { super(message); this.code = code; }
	}

	static final class Account {
		String appKey, cid, password, httpToken;
		long uid, sid, setupId;
		boolean customerService;
	}

	static final class App {
		final Map<String, Account> byCid = new HashMap<>();
		long kefu, csver;
	}

	/** One TCP connection; uid != 0 once a login/register on it succeeded. */
	static final class Conn {
		final Socket socket;
		final DataOutputStream out;
		volatile long uid;
		volatile boolean pendingDue; // pending system messages go out after the login's setup-id request
		Conn(Socket s) throws IOException { socket = s; out = new DataOutputStream(s.getOutputStream()); }

		synchronized void write(int cmdType, int version, int seq, long errorCode, JSONObject body) {
			byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
			try {
				out.writeShort(24 + b.length);
				out.writeShort(cmdType);
				out.writeShort(version);
				out.writeShort(seq);
				out.writeInt((int) errorCode);
				out.writeLong(uid);
				out.writeInt(0);
				out.write(b);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() { try { socket.close(); } catch (IOException ignored) { } }
	}

	private final Map<String, App> apps = new HashMap<>();
	private final Map<Long, Account> byUid = new HashMap<>();
	private final Map<Long, Conn> online = new HashMap<>();
	private final Map<Long, Map<Long, JSONObject>> pendingSystemMsgs = new HashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final List<Conn> conns = new ArrayList<>();
	private long lastUid = 100000, lastSystemMsgId;
	private ServerSocket imSocket;
	private HttpServer http;

	/** Starts on the given ports (0 = any free port). */
	public static StubServer start(int imPort, int httpPort) throws IOException {
		StubServer s = new StubServer();
		s.imSocket = new ServerSocket(imPort);
		s.http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		s.http.createContext("/upload", s::upload);
		s.http.createContext("/download", s::download);
		s.http.start();
		Thread t = new Thread(s::acceptLoop, "stub-im-accept");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public static StubServer start() throws IOException { return start(0, 0); }

	public int getImPort() { return imSocket.getLocalPort(); }

	public int getHttpPort() { return http.getAddress().getPort(); }

	public void stop() {
		http.stop(0);
		try { imSocket.close(); } catch (IOException ignored) { }
		synchronized (this) { for (Conn c : conns) c.close(); }
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000, args.length > 1 ? Integer.parseInt(args[1]) : 9001);
		System.out.println("IM stand-in listening on TCP port " + s.getImPort()
				+ ", file stand-in on http://127.0.0.1:" + s.getHttpPort() + " (set im_ip, im_port, file_url accordingly)");
		Thread.currentThread().join();
	}

	// ---- operator calls (tests, example) ----

	/** Sends a system message to a user; it is kept until the client acks it and re-sent at the next login. */
	public synchronized long sendSystemMessage(long toUid, String content) throws JSONException {
		long id = ++lastSystemMsgId;
		JSONObject msg = new JSONObject().put("touid", toUid).put("systemmsgid", id)
				.put("sendtime", System.currentTimeMillis() / 1000).put("msgcontent", content);
		pendingSystemMsgs.computeIfAbsent(toUid, k -> new LinkedHashMap<>()).put(id, msg);
		Conn c = online.get(toUid);
		if (c != null) c.write(CommandType.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue(), 1, 0, 0, msg);
		return id;
	}

	/** Creates the customer-service account of an app key (uid & 0xF == 6); password as the client sends it (MD5). */
	public synchronized long addCustomerService(String appKey, String cid, String md5Password) {
		Account a = newAccount(appKey, cid, md5Password, true);
		app(appKey).kefu = a.uid;
		app(appKey).csver = System.currentTimeMillis();
		return a.uid;
	}

	/** uid of a registered cid, 0 if none. */
	public synchronized long getUid(String appKey, String cid) {
		Account a = app(appKey).byCid.get(cid);
		return a == null ? 0 : a.uid;
	}

	// ---- IM connection handling ----

	private void acceptLoop() {
		while (!imSocket.isClosed()) {
			try {
				Conn c = new Conn(imSocket.accept());
				synchronized (this) { conns.add(c); }
				Thread t = new Thread(() -> serve(c), "stub-im-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Conn c) {
		try (DataInputStream in = new DataInputStream(c.socket.getInputStream())) {
			while (true) {
				int length = in.readUnsignedShort(), cmd = in.readUnsignedShort(), version = in.readUnsignedShort();
				int seq = in.readUnsignedShort();
				in.readInt(); // errorCode, unused in requests
				in.readLong(); // sender uid; the bound connection uid is what counts
				in.readInt(); // compress
				if (length < 24) throw new IOException("bad frame length " + length);
				byte[] body = new byte[length - 24];
				in.readFully(body);
				String text = new String(body, StandardCharsets.UTF_8).trim();
				long code = 0;
				JSONObject reply;
				try {
					CommandType type = CommandType.fromCode(cmd);
					if (type == null) throw new Refusal(1, "unknown command type " + cmd);
					JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
					synchronized (this) { reply = handle(c, type, request); }
				} catch (Refusal r) {
					code = r.code;
					reply = error(r.getMessage());
				} catch (JSONException e) {
					code = 1;
					reply = error("bad request: " + e.getMessage());
				}
				c.write(cmd, version, seq, code, reply);
				if (c.pendingDue && code == 0 && (cmd == CommandType.IM_CMD_USER_GET_SETUP_ID.getValue()
						|| cmd == CommandType.IM_CMD_USER_SET_SETUP_ID.getValue())) {
					c.pendingDue = false; // the client gets or sets its setup id once its login is complete
					deliverPending(c);
				}
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			synchronized (this) {
				conns.remove(c);
				if (c.uid != 0 && online.get(c.uid) == c) online.remove(c.uid);
			}
			c.close();
		}
	}

	/** One request; returns the reply body or throws a Refusal. Add a case per command. */
	private JSONObject handle(Conn c, CommandType type, JSONObject q) throws Refusal, JSONException {
		switch (type) {
			case IM_CMD_USER_HELLO:
				return new JSONObject();
			case IM_CMD_USER_REGISTER:
				return register(c, q.getString("appkey"), q.optString("cid"), q.optString("password"));
			case IM_CMD_USER_LOGIN:
				return login(c, q.getString("appkey"), q.optLong("uid"), q.optString("cid"), q.optString("password"), q.optInt("ntype"));
			case IM_CMD_USER_PURE:
				if (q.optInt("login") == 0) {
					if (q.optInt("ntype") != 0) throw new Refusal(115, "isn't Customer-Service Account");
					if (q.optString("cid").isEmpty()) throw new Refusal(1, "cid missing");
					return register(c, q.getString("appkey"), q.getString("cid"), q.optString("password"));
				}
				return login(c, q.getString("appkey"), 0, q.optString("cid"), q.optString("password"), q.optInt("ntype"));
			case IM_CMD_USER_GET_SETUP_ID:
				me(c);
				return new JSONObject().put("setupid", ThreadLocalRandom.current().nextLong(1L << 40, 1L << 52));
			case IM_CMD_USER_SET_SETUP_ID: {
				long id = q.getLong("setupid");
				if (id == 0) throw new Refusal(1, "setupid 0");
				me(c).setupId = id;
				return new JSONObject();
			}
			case IM_CMD_USER_MODIFY_PASSWORD: {
				Account a = me(c);
				if (!a.password.equals(q.getString("oldpsw"))) throw new Refusal(100, "old password incorrect");
				a.password = q.getString("newpsw");
				return new JSONObject();
			}
			case IM_CMD_USER_GET_APP_INFO: {
				App app = app(q.getString("appkey"));
				JSONObject r = new JSONObject().put("csver", app.csver);
				return app.kefu != 0 ? r.put("kefu", app.kefu) : r; // no "kefu" key: the app has no customer service
			}
			case IM_CMD_IM_SYSTEM_MSG_RECEIVED: {
				Map<Long, JSONObject> pending = pendingSystemMsgs.get(me(c).uid);
				if (pending != null) pending.remove(q.getLong("systemmsgid"));
				return new JSONObject();
			}
			default:
				throw new Refusal(1, "the stand-in server does not handle " + type);
		}
	}

	private JSONObject register(Conn c, String appKey, String cid, String password) throws Refusal, JSONException {
		if (!cid.isEmpty() && app(appKey).byCid.containsKey(cid)) throw new Refusal(9, "CustomUserID Already Exist");
		return loggedIn(c, newAccount(appKey, cid, password, false), cid.isEmpty());
	}

	private JSONObject login(Conn c, String appKey, long uid, String cid, String password, int ntype) throws Refusal, JSONException {
		Account a = app(appKey).byCid.get(cid);
		if (a == null || (uid != 0 && uid != a.uid)) throw new Refusal(108, "CustomUserID don't Exist");
		if (!a.password.equals(password)) throw new Refusal(100, "Wrong Password");
		if (a.customerService && ntype == 0) throw new Refusal(110, "isn't Common-User Account");
		if (!a.customerService && ntype != 0) throw new Refusal(115, "isn't Customer-Service Account");
		return loggedIn(c, a, false);
	}

	/** Binds the connection to the account, tells an older connection of the same uid of the conflict. */
	private JSONObject loggedIn(Conn c, Account a, boolean withCid) throws JSONException {
		Conn old = online.put(a.uid, c);
		if (old != null && old != c) {
			old.write(CommandType.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getValue(), 1, 0, 0, new JSONObject());
			old.uid = 0;
		}
		if (c.uid != 0 && c.uid != a.uid && online.get(c.uid) == c) online.remove(c.uid);
		c.uid = a.uid;
		c.pendingDue = true;
		a.sid = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
		a.httpToken = hex(16);
		JSONObject r = new JSONObject().put("uid", a.uid).put("sid", a.sid).put("httptoken", a.httpToken);
		return withCid ? r.put("cid", a.cid) : r; // the client takes a returned cid as a one-key account
	}

	private void deliverPending(Conn c) {
		List<JSONObject> msgs;
		synchronized (this) {
			Map<Long, JSONObject> pending = pendingSystemMsgs.get(c.uid);
			msgs = pending == null ? List.of() : new ArrayList<>(pending.values());
		}
		for (JSONObject m : msgs) c.write(CommandType.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue(), 1, 0, 0, m);
	}

	private Account me(Conn c) throws Refusal {
		Account a = byUid.get(c.uid);
		if (a == null) throw new Refusal(2, "not logged in");
		return a;
	}

	private Account newAccount(String appKey, String cid, String password, boolean customerService) {
		long uid = lastUid + 1;
		while (customerService ? (uid & 0xF) != 6 : ((uid & 0xF) == 6 || (uid & 0xF) == 8)) uid++;
		lastUid = uid;
		Account a = new Account();
		a.appKey = appKey;
		a.uid = uid;
		a.cid = cid == null || cid.isEmpty() ? "u" + uid : cid; // one-key registration: the server picks the cid
		a.password = password == null ? "" : password;
		a.customerService = customerService;
		app(appKey).byCid.put(a.cid, a);
		byUid.put(uid, a);
		return a;
	}

	private App app(String appKey) { return apps.computeIfAbsent(appKey, k -> new App()); }

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", ThreadLocalRandom.current().nextInt(256)));
		return sb.toString();
	}

	// ---- HTTP file server ----

	private void upload(HttpExchange x) throws IOException {
		if (!"POST".equals(x.getRequestMethod())) {
			respond(x, 405, new byte[0]);
			return;
		}
		String id = "f" + hex(12);
		files.put(id, x.getRequestBody().readAllBytes());
		x.getResponseHeaders().set("Content-Type", "application/json");
		respond(x, 200, ("{\"fileid\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	private void download(HttpExchange x) throws IOException {
		String id = null, query = x.getRequestURI().getRawQuery();
		for (String kv : query == null ? new String[0] : query.split("&")) {
			if (kv.startsWith("fileid=")) id = URLDecoder.decode(kv.substring(7), StandardCharsets.UTF_8);
		}
		byte[] data = id == null ? null : files.get(id);
		respond(x, data == null ? 404 : 200, data == null ? new byte[0] : data);
	}

	private static void respond(HttpExchange x, int status, byte[] body) throws IOException {
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(body);
		}
	}
}
