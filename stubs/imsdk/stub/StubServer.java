// Stand-in for the IM server and the file server, which can't be had here; written for the SDK's tests and example.
// Keeps everything in memory. IM: TCP frames (24-byte big-endian header + UTF-8 JSON body), see protocol.md §2/§3.
// Files: HTTP POST /upload (raw bytes -> {"fileid":id}), GET /download?fileid=id.
// Every app key gets the customer-service accounts and service numbers of stubs/imsdk/stub/accounts.json
// (path relative to the working directory; system property imsdk.stub_accounts overrides it).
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each IM connection on its own daemon thread, which reads a frame, runs handle under the
 * server's lock and answers with the request's command, version and seq; a Refusal or bad JSON
 * becomes a nonzero code with an error body. Accounts, apps, teams, friend and black lists and
 * unacked pushes sit in maps shared by all connections and guarded by the server's monitor. A
 * login binds the connection to a uid, and its held pushes go out only after its next successful
 * get- or set-setup-id request. Apps are made on first use of a key from the data file.
 */
public final class StubServer {

	/** A refused request: the reply carries this error code and {"error": message}. */
	static final class Refusal extends Exception {
		final int code;
		Refusal(int code, String message) { super(message); this.code = code; }
	}

	static final class Account {
		String appKey, cid, password, httpToken;
		String baseInfo = EMPTY_BASEINFO, exInfo = ""; // Base64, as the client sent them
		long uid, sid, setupId, v, bv; // v: exinfo version, bv: baseinfo version
		int kind; // 6 customer service, 8 service number (the uid's low nibble), 0 ordinary user
		int hellos; // heartbeats received while logged in
		JSONObject profile = new JSONObject(); // data-file entry of a customer service / service number
		double x, y; // longitude, latitude of the last around search
		boolean located;
		final Map<Integer, Set<Long>> lists = new HashMap<>(); // 1 friends, 2 blacklist
	}

	static final class Team {
		long id, founder;
		int type;
		String name, coreInfo = "", exInfo = "";
		boolean deleted;
		final Set<Long> members = new LinkedHashSet<>();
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
	/** Per uid: pushes not acked yet, key "pushType/id"; re-sent after each login. */
	private final Map<Long, Map<String, JSONObject>> pending = new HashMap<>();
	private final Map<Long, Team> teams = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final CommunityStub community = new CommunityStub();
	private final List<Conn> conns = new ArrayList<>();
	private long lastUid = 100000, lastSystemMsgId, lastMsgId, lastTeamId = 10000;
	private JSONObject seed = new JSONObject(); // the data file
	static final String EMPTY_BASEINFO = "e30="; // Base64 of "{}"
	static final int MAX_TEAM_MEMBERS = 500, AROUND_PAGE = 28; // 28 users a page: NearbyUsersTask, AroundUsers
	private ServerSocket imSocket;
	private HttpServer http;

	/** Starts on the given ports (0 = any free port). */
	public static StubServer start(int imPort, int httpPort) throws IOException {
		StubServer s = new StubServer();
		Path seed = Path.of(System.getProperty("imsdk.stub_accounts", "stubs/imsdk/stub/accounts.json"));
		try {
			if (Files.exists(seed)) s.seed = new JSONObject(Files.readString(seed));
		} catch (JSONException e) {
			throw new IOException(seed + ": " + e.getMessage(), e);
		}
		s.imSocket = new ServerSocket(imPort);
		s.http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		s.http.createContext("/upload", s::upload);
		s.http.createContext("/download", s::download);
		s.http.createContext("/commu/", s.community::http);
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
		push(toUid, CommandType.IM_PUSH_CMD_IM_SYSTEM_MSG, id, msg);
		return id;
	}

	/** Adds a customer-service account (uid & 0xF == 6) to an app key and makes it the app's kefu; password as the client sends it (MD5). */
	public synchronized long addCustomerService(String appKey, String cid, String md5Password) {
		Account a = newAccount(appKey, cid, md5Password, 6);
		app(appKey).kefu = a.uid;
		app(appKey).csver = newVersion(app(appKey).csver);
		return a.uid;
	}

	/** uid of a registered cid, 0 if none. */
	public synchronized long getUid(String appKey, String cid) {
		Account a = app(appKey).byCid.get(cid);
		return a == null ? 0 : a.uid;
	}

	/** Heartbeats a registered cid has sent while logged in. */
	public synchronized int getHellos(String appKey, String cid) {
		return app(appKey).byCid.get(cid).hellos;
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
				if (byUid.containsKey(c.uid)) byUid.get(c.uid).hellos++;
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
			case IM_CMD_IM_SYSTEM_MSG_RECEIVED:
				return ack(c, CommandType.IM_PUSH_CMD_IM_SYSTEM_MSG, q.getLong("systemmsgid"));
			case IM_CMD_IM_USER_MSG_RECEIVED:
				return ack(c, CommandType.IM_PUSH_CMD_IM_USER_MSG, q.getLong("msgid"));
			case IM_CMD_IM_TEAM_MSG_RECEIVED:
				return ack(c, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, q.getLong("msgid"));
			case IM_CMD_USER_SET_INFO: {
				Account a = me(c);
				if (q.has("baseinfo") && !q.getString("baseinfo").equals(a.baseInfo)) {
					a.baseInfo = q.getString("baseinfo");
					a.bv = newVersion(a.bv);
				}
				if (q.has("exinfo") && !q.getString("exinfo").equals(a.exInfo)) {
					a.exInfo = q.getString("exinfo");
					a.v = newVersion(a.v);
				}
				return new JSONObject();
			}
			case IM_CMD_USER_GET_INFO: {
				JSONArray uids = q.getJSONArray("uidlist"), props = q.getJSONArray("propertylist"), list = new JSONArray();
				for (int i = 0; i < uids.length(); i++) {
					Account a = byUid.get(uids.getLong(i));
					if (a == null) continue; // unknown uids are left out
					JSONObject info = new JSONObject().put("uid", a.uid);
					for (int j = 0; j < props.length(); j++) {
						String p = props.getString(j);
						info.put(p, p.equals("cid") ? a.cid : p.equals("baseinfo") ? a.baseInfo : p.equals("exinfo") ? a.exInfo
								: p.equals("v") ? (Object) a.v : p.equals("bv") ? (Object) a.bv : null);
					}
					list.put(info);
				}
				return new JSONObject().put("infolist", list);
			}
			case IM_CMD_USER_GET_UID: {
				App app = app(q.getString("appkey"));
				JSONArray cids = q.getJSONArray("cidlist"), uids = new JSONArray();
				for (int i = 0; i < cids.length(); i++) {
					Account a = app.byCid.get(cids.getString(i));
					if (a == null) throw new Refusal(102, "cid don't Exist");
					uids.put(a.uid);
				}
				return new JSONObject().put("uidlist", uids);
			}
			case IM_CMD_CHECK_CID: {
				App app = app(q.getString("appkey"));
				JSONArray cids = q.getJSONArray("cidlist"), found = new JSONArray();
				for (int i = 0; i < cids.length(); i++) {
					if (app.byCid.containsKey(cids.getString(i))) found.put(new JSONObject().put("cid", cids.getString(i)));
				}
				return new JSONObject().put("infolist", found);
			}
			case IM_CMD_USER_GET_CUSTOMER_SERVICE_LIST: {
				App app = app(q.getString("appkey"));
				JSONArray list = new JSONArray();
				for (Account a : app.byCid.values()) {
					if (a.kind == 6 && q.optLong("csver") != app.csver) list.put(new JSONObject().put("csid", a.uid).put("v", app.csver));
				}
				return new JSONObject().put("csidverlist", list);
			}
			case IM_CMD_USER_GET_CUSTOMER_SERVICE_INFO: {
				App app = app(q.getString("appkey"));
				JSONArray uids = q.getJSONArray("uidlist"), list = new JSONArray();
				for (int i = 0; i < uids.length(); i++) {
					Account a = byUid.get(uids.getLong(i));
					if (a == null || a.kind != 6 || app.byCid.get(a.cid) != a) { // not (or no longer) a customer service here
						list.put(new JSONObject().put("enable", 0).put("uid", uids.getLong(i)));
						continue;
					}
					JSONObject p = a.profile;
					list.put(new JSONObject().put("enable", 1).put("uid", a.uid).put("cid", a.cid).put("email", p.optString("email"))
							.put("nickname", p.optString("nickname")).put("tel", p.optString("tel")).put("v", app.csver).put("fid", p.optString("fid")));
				}
				return new JSONObject().put("cslist", list);
			}
			case IM_CMD_SERVICE_GET_INFO: {
				App app = app(q.getString("appkey"));
				JSONArray uids = q.getJSONArray("uidlist"), list = new JSONArray();
				for (int i = 0; i < uids.length(); i++) {
					Account a = byUid.get(uids.getLong(i));
					if (a == null || a.kind != 8 || app.byCid.get(a.cid) != a) throw new Refusal(115, "ServiceID don't Exist");
					JSONObject p = a.profile;
					list.put(new JSONObject().put("cid", a.cid).put("uid", a.uid).put("desc", p.optString("desc"))
							.put("fid", p.optString("fid")).put("snname", p.optString("name")));
				}
				return new JSONObject().put("snlist", list);
			}
			case IM_CMD_IM_SEND_USER_MSG: {
				Account from = me(c), to = account(q.getLong("touid"));
				// The receiver's blacklist blocks all but the SDK's own blacklist notice (type 13).
				if (list(to, 2).contains(from.uid) && q.getInt("msgtype") != 13) throw new Refusal(1, "blacklisted by the receiver");
				long id = ++lastMsgId, time = System.currentTimeMillis() / 1000;
				push(to.uid, CommandType.IM_PUSH_CMD_IM_USER_MSG, id, new JSONObject().put("fromuid", from.uid).put("frombv", from.bv)
						.put("touid", to.uid).put("msgid", id).put("sendtime", time).put("msgcontent", q.optString("msgcontent"))
						.put("msgtype", q.getInt("msgtype")));
				return new JSONObject().put("msgid", id).put("sendtime", time);
			}
			case IM_CMD_TEAM_ADD_MEMBER_2_WB:
			case IM_CMD_TEAM_DEL_MEMBER_FROM_WB: {
				Account a = me(c);
				long other = q.getLong("uid");
				int t = q.getInt("type");
				if (t != 1 && t != 2) throw new Refusal(1, "list type must be 1 (friends) or 2 (blacklist)");
				Account b = type == CommandType.IM_CMD_TEAM_ADD_MEMBER_2_WB ? account(other) : byUid.get(other);
				if (type == CommandType.IM_CMD_TEAM_ADD_MEMBER_2_WB) {
					list(a, t).add(other);
					if (t == 1) list(b, 1).add(a.uid); // friendship is mutual, a blacklist is not
				} else {
					list(a, t).remove(other);
					if (t == 1 && b != null) list(b, 1).remove(a.uid);
				}
				return new JSONObject();
			}
			case IM_CMD_TEAM_GET_MEMBER_FROM_WB:
				return new JSONObject().put("uidlist", new JSONArray(list(me(c), q.getInt("type"))));
			case IM_CMD_TEAM_CREATE: {
				Team t = new Team();
				t.id = ++lastTeamId;
				t.founder = me(c).uid;
				t.type = q.optInt("teamtype");
				t.name = q.optString("teamname");
				t.members.add(t.founder);
				teams.put(t.id, t);
				return new JSONObject().put("teamid", t.id).put("maxcount", MAX_TEAM_MEMBERS);
			}
			case IM_CMD_TEAM_DELETE: {
				Team t = team(q.getLong("teamid"));
				if (t.founder != me(c).uid) throw new Refusal(1, "only the founder may delete the team");
				t.deleted = true;
				return new JSONObject();
			}
			case IM_CMD_TEAM_GET_INFO: {
				JSONArray ids = q.getJSONArray("teamidlist"), list = new JSONArray();
				for (int i = 0; i < ids.length(); i++) {
					Team t = teams.get(ids.getLong(i));
					if (t == null || t.deleted) continue; // gone: left out
					list.put(new JSONObject().put("uid", t.founder).put("teamid", t.id).put("teamname", t.name).put("teamtype", t.type)
							.put("maxcount", MAX_TEAM_MEMBERS).put("coreinfo", t.coreInfo).put("exinfo", t.exInfo));
				}
				return new JSONObject().put("teaminfolist", list);
			}
			case IM_CMD_TEAM_GET_ALL: {
				long uid = q.getLong("uid");
				JSONArray ids = new JSONArray();
				for (Team t : teams.values()) {
					if (!t.deleted && t.members.contains(uid)) ids.put(t.id);
				}
				return new JSONObject().put("teamidlist", ids);
			}
			case IM_CMD_TEAM_SET_INFO: {
				Team t = memberOf(c, q.getLong("teamid"));
				t.name = q.optString("teamname", t.name);
				t.exInfo = q.optString("exinfo", t.exInfo);
				t.coreInfo = q.optString("coreinfo", t.coreInfo);
				return new JSONObject();
			}
			case IM_CMD_TEAM_ADD_MEMBER:
				memberOf(c, q.getLong("teamid")).members.add(account(q.getLong("uid")).uid);
				return new JSONObject();
			case IM_CMD_TEAM_REMOVE_MEMBER:
				memberOf(c, q.getLong("teamid")).members.remove(q.getLong("uid"));
				return new JSONObject();
			case IM_CMD_TEAM_GET_MEMBERS:
				return new JSONObject().put("members", new JSONArray(team(q.getLong("teamid")).members));
			case IM_CMD_IM_SEND_TEAM_MSG: {
				Account from = me(c);
				Team t = team(q.getLong("toteamid")); // no membership check: a member who quit still tells the team
				long id = ++lastMsgId, time = System.currentTimeMillis() / 1000;
				JSONObject msg = new JSONObject().put("fromuid", from.uid).put("frombv", from.bv).put("toteamid", t.id).put("msgid", id)
						.put("sendtime", time).put("msgcontent", q.optString("msgcontent")).put("msgtype", q.getInt("msgtype"));
				for (long uid : t.members) {
					if (uid != from.uid) push(uid, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, id, msg);
				}
				return new JSONObject().put("msgid", id).put("sendtime", time);
			}
			case IM_CMD_AROUND_GET_AROUND_USER_LOCATION: {
				Account me = me(c);
				me.x = q.getDouble("xpos");
				me.y = q.getDouble("ypos");
				me.located = true;
				List<Account> near = new ArrayList<>();
				for (Account a : byUid.values()) {
					if (a.located && a != me && a.appKey.equals(me.appKey)) near.add(a);
				}
				near.sort(Comparator.comparingDouble((Account a) -> angle(me, a)).thenComparingLong(a -> a.uid));
				JSONArray page = new JSONArray();
				for (int i = Math.max(0, q.optInt("mode")); i < near.size() && page.length() < AROUND_PAGE; i++) { // mode: offset
					page.put(new JSONObject().put("uid", near.get(i).uid).put("xpos", near.get(i).x).put("ypos", near.get(i).y));
				}
				return new JSONObject().put("userlocations", page);
			}
			case IM_CMD_COMMU_CREAT_TOPIC: case IM_CMD_COMMU_CREAT_COMM: case IM_CMD_COMMU_OPT:
				return community.handle(me(c).uid, type, q);
			default:
				throw new Refusal(1, "the stand-in server does not handle " + type);
		}
	}

	private JSONObject register(Conn c, String appKey, String cid, String password) throws Refusal, JSONException {
		if (!cid.isEmpty() && app(appKey).byCid.containsKey(cid)) throw new Refusal(9, "CustomUserID Already Exist");
		return loggedIn(c, newAccount(appKey, cid, password, 0), cid.isEmpty());
	}

	private JSONObject login(Conn c, String appKey, long uid, String cid, String password, int ntype) throws Refusal, JSONException {
		Account a = app(appKey).byCid.get(cid);
		if (a == null || (uid != 0 && uid != a.uid)) throw new Refusal(108, "CustomUserID don't Exist");
		if (!a.password.equals(password)) throw new Refusal(100, "Wrong Password");
		if (a.kind == 6 && ntype == 0) throw new Refusal(110, "isn't Common-User Account");
		if (a.kind != 6 && ntype != 0) throw new Refusal(115, "isn't Customer-Service Account");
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
		List<Map.Entry<String, JSONObject>> msgs;
		synchronized (this) {
			Map<String, JSONObject> p = pending.get(c.uid);
			msgs = p == null ? List.of() : new ArrayList<>(p.entrySet());
		}
		for (Map.Entry<String, JSONObject> m : msgs) {
			c.write(Integer.parseInt(m.getKey().substring(0, m.getKey().indexOf('/'))), 1, 0, 0, m.getValue());
		}
	}

	/** Pushes to the user now if online, and keeps the push until acked. */
	private void push(long toUid, CommandType type, long id, JSONObject msg) {
		pending.computeIfAbsent(toUid, k -> new LinkedHashMap<>()).put(type.getValue() + "/" + id, msg);
		Conn c = online.get(toUid);
		if (c != null && !c.pendingDue) c.write(type.getValue(), 1, 0, 0, msg); // else deliverPending sends it once
	}

	private JSONObject ack(Conn c, CommandType type, long id) throws Refusal {
		Map<String, JSONObject> p = pending.get(me(c).uid);
		if (p != null) p.remove(type.getValue() + "/" + id);
		return new JSONObject();
	}

	private Account account(long uid) throws Refusal {
		Account a = byUid.get(uid);
		if (a == null) throw new Refusal(102, "uid don't Exist");
		return a;
	}

	private static Set<Long> list(Account a, int type) { return a.lists.computeIfAbsent(type, k -> new LinkedHashSet<>()); }

	private Team team(long id) throws Refusal {
		Team t = teams.get(id);
		if (t == null || t.deleted) throw new Refusal(1, "team don't Exist");
		return t;
	}

	private Team memberOf(Conn c, long teamId) throws Refusal {
		Team t = team(teamId);
		if (!t.members.contains(me(c).uid)) throw new Refusal(1, "not a member of the team");
		return t;
	}

	/** A version above 2^31-1 (the client keeps only such), newer than the old one. */
	private static long newVersion(long old) { return Math.max(System.currentTimeMillis(), old + 1); }

	/** Great-circle angle between two located users. */
	private static double angle(Account a, Account b) {
		double p1 = Math.toRadians(a.y), p2 = Math.toRadians(b.y), dl = Math.toRadians(b.x - a.x);
		return Math.acos(Math.max(-1, Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl))));
	}

	private Account me(Conn c) throws Refusal {
		Account a = byUid.get(c.uid);
		if (a == null) throw new Refusal(2, "not logged in");
		return a;
	}

	/** kind: 6 customer service, 8 service number, 0 ordinary user (low nibble neither 6 nor 8). */
	private Account newAccount(String appKey, String cid, String password, int kind) {
		long uid = lastUid + 1;
		while (kind != 0 ? (uid & 0xF) != kind : ((uid & 0xF) == 6 || (uid & 0xF) == 8)) uid++;
		lastUid = uid;
		Account a = new Account();
		a.appKey = appKey;
		a.uid = uid;
		a.cid = cid == null || cid.isEmpty() ? "u" + uid : cid; // one-key registration: the server picks the cid
		a.password = password == null ? "" : password;
		a.kind = kind;
		app(appKey).byCid.put(a.cid, a);
		byUid.put(uid, a);
		return a;
	}

	/** The app of a key; a new one gets the data file's customer services (the first is the kefu) and service numbers. */
	private App app(String appKey) {
		App app = apps.get(appKey);
		if (app != null) return app;
		apps.put(appKey, app = new App());
		JSONArray cs = seed.optJSONArray("customerservice"), sn = seed.optJSONArray("servicenumbers");
		for (int i = 0; cs != null && i < cs.length(); i++) {
			Account a = newAccount(appKey, cs.optJSONObject(i).optString("cid"), md5(cs.optJSONObject(i).optString("password")), 6);
			a.profile = cs.optJSONObject(i);
			if (app.kefu == 0) app.kefu = a.uid;
			app.csver = newVersion(0);
		}
		for (int i = 0; sn != null && i < sn.length(); i++) {
			newAccount(appKey, sn.optJSONObject(i).optString("cid"), "", 8).profile = sn.optJSONObject(i);
		}
		return app;
	}

	/** As the client sends passwords (DTTool.getMD5String). */
	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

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
