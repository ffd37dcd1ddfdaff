/*
 * Parses community query replies. The text becomes a JSONObject, and its list array becomes
 * CMCommInfo objects. A batch reply wraps one such list per topic, so each group goes through the
 * same list parsing. Bad text or a missing list gives null rather than an exception.
 */
package am.imsdk.net.parser;

import am.imsdk.t.DTLog;

import imsdk.data.community.CMCommInfo;
import imsdk.data.community.CMTopicCommInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies of the community queries: {"list":[item...],"end":bool}; in a batch reply each item is
 * {"topic_id","end_time","list":[item...]}.
 */
public final class CommunityJsonParser {
	/** null when the text is not a JSON object. */
	public static JSONObject parseJson(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			DTLog.w("bad community reply: " + text);
			return null;
		}
	}

	/** null when there is no list. */
	public static List<CMCommInfo> parseCommInfoList(JSONObject json) {
		JSONArray array = json == null ? null : json.optJSONArray("list");
		if (array == null) {
			return null;
		}
		List<CMCommInfo> list = new ArrayList<CMCommInfo>();
		for (int i = 0; i < array.length(); i++) {
			// A non-object entry gives null from optJSONObject, and that null goes into CMCommInfo
			// as is.
			list.add(new CMCommInfo(array.optJSONObject(i)));
		}
		return list;
	}

	public static boolean isEnd(JSONObject json) {
		// A missing end field counts as true.
		return json.optBoolean("end", true);
	}

	public static List<CMTopicCommInfo> parseTopicCommInfoList(String text) {
		JSONObject json = parseJson(text);
		JSONArray array = json == null ? null : json.optJSONArray("list");
		if (array == null) {
			return null;
		}
		List<CMTopicCommInfo> list = new ArrayList<CMTopicCommInfo>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject group = array.optJSONObject(i);
			// topic_id and end_time default to 0 when missing; a group without a list carries null
			// comments.
			list.add(new CMTopicCommInfo(group.optLong("topic_id"), group.optLong("end_time"),
					parseCommInfoList(group)));
		}
		return list;
	}
}
