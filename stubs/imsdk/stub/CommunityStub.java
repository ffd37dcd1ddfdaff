// Part of the stand-in server (StubServer): the community's topics, comments/replies, votes, statuses and ratings.
package imsdk.stub;

import am.imsdk.command.CommandType;
import com.sun.net.httpserver.HttpExchange;
import imsdk.stub.StubServer.Refusal;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM: IM_CMD_COMMU_CREAT_TOPIC {topic_id (0 = new), txt, title?, images?} -> {topic_id};
 * IM_CMD_COMMU_CREAT_COMM {topic_id, parent_id (0 = on the topic), txt} -> {comm_id};
 * IM_CMD_COMMU_OPT {obj_id, obj_type?, opt (1 vote, 2 status, 3 rating), val} -> {}.
 * HTTP POST /commu/{topics|comms|batch|users|topic} with a JSON body -> {"list":[item...],"end":bool},
 * PAGE items from "start" on (see DynamicTopicsRequest for the keys).
 */
final class CommunityStub {
	static final int PAGE = 10;

	/** A topic (type 1) or a comment/reply (type 2); times in seconds. */
	static final class Obj {
		long id, uid, topicId, parentId, ctime, utime;
		int type, status;
		String title = "", txt = "";
		JSONArray images = new JSONArray();
		final Map<Long, Integer> votes = new HashMap<>(), ratings = new HashMap<>();

		JSONObject json() throws JSONException {
			return new JSONObject().put("id", id).put("type", type).put("uid", uid).put("topic_id", topicId).put("parent_id", parentId)
					.put("title", title).put("txt", txt).put("images", images).put("ctime", ctime).put("utime", utime).put("status", status)
					.put("votes", votes.values().stream().mapToLong(v -> v).sum())
					.put("rating", ratings.values().stream().mapToInt(v -> v).average().orElse(0));
		}
	}

	private final Map<Long, Obj> objs = new LinkedHashMap<>();
	private long lastId;

	/** An IM_CMD_COMMU_* command of the logged-in user uid. */
	synchronized JSONObject handle(long uid, CommandType type, JSONObject q) throws Refusal, JSONException {
		switch (type) {
			case IM_CMD_COMMU_CREAT_TOPIC: {
				Obj t = q.getLong("topic_id") == 0 ? add(uid, 1, 0, 0) : get(q.getLong("topic_id"), 1);
				if (t.uid != uid) throw new Refusal(1, "only the author may edit the topic");
				t.title = q.optString("title");
				t.txt = q.getString("txt");
				t.images = q.has("images") ? q.getJSONArray("images") : new JSONArray();
				t.utime = now();
				return new JSONObject().put("topic_id", t.id);
			}
			case IM_CMD_COMMU_CREAT_COMM: {
				Obj topic = get(q.getLong("topic_id"), 1);
				long parent = q.optLong("parent_id");
				if (parent != 0 && get(parent, 2).topicId != topic.id) throw new Refusal(1, "the parent is a comment of another topic");
				Obj c = add(uid, 2, topic.id, parent);
				c.txt = q.getString("txt");
				topic.utime = c.ctime;
				return new JSONObject().put("comm_id", c.id);
			}
			case IM_CMD_COMMU_OPT: {
				Obj o = get(q.getLong("obj_id"), q.optInt("obj_type", 0));
				int opt = q.getInt("opt"), val = q.getInt("val");
				if (opt == 1) o.votes.put(uid, val);
				else if (opt == 2) o.status = val;
				else if (opt == 3) o.ratings.put(uid, val);
				else throw new Refusal(1, "unknown opt " + opt);
				return new JSONObject();
			}
			default:
				throw new Refusal(1, "the stand-in server does not handle " + type);
		}
	}

	void http(HttpExchange x) throws IOException {
		int status = 200;
		byte[] reply;
		try {
			JSONObject q = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply = query(x.getRequestURI().getPath().substring("/commu/".length()), q).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException | RuntimeException e) {
			status = 400;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, reply.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(reply);
		}
	}

	private synchronized JSONObject query(String path, JSONObject q) throws JSONException {
		int start = q.optInt("start");
		switch (path) {
			case "topics": { // sort 2: by last activity, else by creation; uid 0: any author; followed: voted on by "me"
				long author = q.optLong("uid"), me = q.optLong("me");
				boolean followed = q.optBoolean("followed"), byActivity = q.optInt("sort") == 2;
				Comparator<Obj> order = Comparator.comparingLong((Obj o) -> byActivity ? o.utime : o.ctime).thenComparingLong(o -> o.id);
				return page(objs.values().stream().filter(o -> o.type == 1 && (author == 0 || o.uid == author)
						&& (!followed || o.votes.containsKey(me))).sorted(q.optBoolean("desc") ? order.reversed() : order), start);
			}
			case "comms":
				return page(comments(q.getInt("type"), q.getLong("id")).stream(), start);
			case "batch": { // per object: a page of its comments and the time of its latest one
				JSONArray ids = q.getJSONArray("ids"), groups = new JSONArray();
				for (int i = 0; i < ids.length(); i++) {
					List<Obj> list = comments(q.getInt("type"), ids.getLong(i));
					groups.put(page(list.stream(), start).put("topic_id", ids.getLong(i))
							.put("end_time", list.stream().mapToLong(o -> o.ctime).max().orElse(0)));
				}
				return new JSONObject().put("list", groups);
			}
			case "users": { // kind 1: objects of the type the users wrote, 2: that they voted on
				Set<Long> uids = new HashSet<>();
				for (int i = 0; i < q.getJSONArray("uids").length(); i++) uids.add(q.getJSONArray("uids").getLong(i));
				int kind = q.getInt("kind"), type = q.getInt("type");
				return page(objs.values().stream().filter(o -> o.type == type
						&& (kind == 1 ? uids.contains(o.uid) : o.votes.keySet().stream().anyMatch(uids::contains))), start);
			}
			case "topic": {
				JSONArray ids = q.getJSONArray("ids"), list = new JSONArray();
				for (int i = 0; i < ids.length(); i++) {
					Obj o = objs.get(ids.getLong(i));
					if (o != null && o.type == 1) list.put(o.json());
				}
				return new JSONObject().put("list", list).put("end", true);
			}
			default:
				throw new IllegalArgumentException("no community query " + path);
		}
	}

	/** type 1: the comments on topic id; type 2: the replies to comment id. */
	private List<Obj> comments(int type, long id) {
		return objs.values().stream().filter(o -> o.type == 2 && (type == 1 ? o.topicId == id && o.parentId == 0 : o.parentId == id))
				.collect(Collectors.toList());
	}

	private static JSONObject page(Stream<Obj> objects, int start) throws JSONException {
		List<Obj> all = objects.collect(Collectors.toList());
		JSONArray list = new JSONArray();
		for (int i = Math.max(0, start); i < all.size() && i < start + PAGE; i++) list.put(all.get(i).json());
		return new JSONObject().put("list", list).put("end", start + PAGE >= all.size());
	}

	private Obj add(long uid, int type, long topicId, long parentId) {
		Obj o = new Obj();
		o.id = ++lastId;
		o.uid = uid;
		o.type = type;
		o.topicId = topicId;
		o.parentId = parentId;
		o.ctime = o.utime = now();
		objs.put(o.id, o);
		return o;
	}

	/** The object of the id; of the type unless type is 0. */
	private Obj get(long id, int type) throws Refusal {
		Obj o = objs.get(id);
		if (o == null || (type != 0 && o.type != type)) throw new Refusal(1, "object don't Exist");
		return o;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
