/*
 * Runs community queries as Actions. Step 1 posts the prepared JSON and keeps the parsed list and
 * end flag. Step 2 loads user info for every item's uid. Completion then goes to the single
 * listener that the static query set. The two comment queries skip these steps and hand their URL
 * and JSON text to CommInfoListTask. Each Action-based query sets exactly one of the five listener
 * fields, and onFinish and onFailed pick it by checking them in the same fixed order.
 */
package am.imsdk.action.community;

import am.client.core.app.env.AppEnv;
import am.imsdk.action.Action;
import am.imsdk.community.CommInfoListTask;
import am.imsdk.community.UserInfoRequestTask;
import am.imsdk.net.http.HttpHelper;
import am.imsdk.net.http.HttpResult;
import am.imsdk.net.parser.CommunityJsonParser;
import am.imsdk.user.UserManager;
import am.lib.core.net.http.RootHttpRequest;

import imsdk.data.community.CMCommInfo;
import imsdk.data.community.IMCommunity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The community queries: HTTP POSTs of JSON to {file_url}/commu/{topics|comms|batch|users|topic},
 * answered with {"list":[item...],"end":bool}, a page from "start" on. Step 1 posts, step 2 fetches
 * the authors' user info; then the listener gets the CMCommInfo list, or failure code 1002.
 */
public final class DynamicTopicsRequest extends Action {
	private final String path;
	/**
	 * Built once by the static query method and sent unchanged by step 1.
	 */
	private final JSONObject body;
	/** The one listener the query reports to. */
	private IMCommunity.OnGetDynamicTopicsListener topicsListener;
	private IMCommunity.OnGetUserInfoListListener userListener;
	private IMCommunity.OnGetBatchUserInfoListListener usersListener;
	private IMCommunity.OnGetTopicInfoListListener topicListListener;
	private IMCommunity.OnGetTopicInfoListener topicListener;
	/**
	 * Filled in step 1, read in step 2 to collect uids, and handed to the listener as is.
	 */
	private List<CMCommInfo> list;
	private boolean end;

	private DynamicTopicsRequest(String path, JSONObject body) {
		this.path = path;
		this.body = body;
		timeoutSeconds = 30;
	}

	/**
	 * Topics, "sort" 1 or 0 by creation time, 2 by last activity, descending when desc; by the
	 * author uid unless 0; only those the current user voted on when followedOnly.
	 */
	public static void query(boolean desc, boolean followedOnly, int sort, long uid, int start,
			IMCommunity.OnGetDynamicTopicsListener listener) {
		// The current user's uid always goes along as "me". For example, query(true, false, 2, 0,
		// 0, l) posts {"desc":true,"followed":false,"sort":2,"uid":0,"start":0,"me":<current uid>}
		// to {file_url}/commu/topics.
		DynamicTopicsRequest request = new DynamicTopicsRequest("topics", json("desc", desc, "followed", followedOnly,
				"sort", sort, "uid", uid, "start", start, "me", UserManager.getInstance().getCurrentUID()));
		request.topicsListener = listener;
		request.start();
	}

	/** The comments on each object (commType 1 topic, 2 comment) of the id list. */
	public static void query(int start, int commType, List keys, IMCommunity.OnGetBatchCommInfoListListener listener) {
		// The cast makes the String array itself the varargs array, so execute gets two arguments,
		// URL and JSON text; the first flag true picks the batch listener, the single query below
		// passes false and the other listener.
		new CommInfoListTask(true, listener, null).execute((Object[]) new String[] {url("batch"),
				json("start", start, "type", commType, "ids", new JSONArray(keys)).toString()});
	}

	/** The comments on one object (commType 1 topic, 2 comment). */
	public static void query(int start, int commType, long commId, IMCommunity.OnGetCommInfoListListener listener) {
		new CommInfoListTask(false, null, listener).execute((Object[]) new String[] {url("comms"),
				json("start", start, "type", commType, "id", commId).toString()});
	}

	/** Objects of a type (1 topic, 2 comment) the users (uids) wrote (kind 1) or voted on (kind 2). */
	public static void query(int start, int kind, int type, List uids, IMCommunity.OnGetBatchUserInfoListListener listener) {
		DynamicTopicsRequest request = new DynamicTopicsRequest("users", json("start", start, "kind", kind, "type", type,
				"uids", new JSONArray(uids)));
		request.usersListener = listener;
		request.start();
	}

	public static void query(int start, int kind, int type, long uid, IMCommunity.OnGetUserInfoListListener listener) {
		// A single uid is sent as a one-element "uids" array, the same shape as the batch form
		// above.
		DynamicTopicsRequest request = new DynamicTopicsRequest("users", json("start", start, "kind", kind, "type", type,
				"uids", new JSONArray().put(uid)));
		request.userListener = listener;
		request.start();
	}

	/** Topics by id, to the list listener when isList, else the first (or null) to the other. */
	public static void query(boolean isList, List ids, IMCommunity.OnGetTopicInfoListListener listListener,
			IMCommunity.OnGetTopicInfoListener listener) {
		DynamicTopicsRequest request = new DynamicTopicsRequest("topic", json("ids", new JSONArray(ids)));
		// Only one listener is stored, so the other argument is ignored and onFinish reports to
		// exactly the chosen one.
		if (isList) {
			request.topicListListener = listListener;
		} else {
			request.topicListener = listener;
		}
		request.start();
	}

	private static String url(String path) {
		return AppEnv.getProperties().getProperty("file_url") + "/commu/" + path;
	}

	/**
	 * Takes alternating keys and values, so an even count with String keys is required. For
	 * example, json("a", 1, "b", true) gives {"a":1,"b":true}. A put that throws stops the loop,
	 * and the pairs added so far are returned.
	 */
	private static JSONObject json(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public void checkParams() {
	}

	@Override
	public void runStep(int step) {
		if (step == 1) {
			RootHttpRequest request = new RootHttpRequest(url(path));
			request.addHeader("Content-Type", "application/json");
			request.setBody(body.toString());
			HttpHelper.executeAsync(request, this, new HttpHelper.ResultListener() {
				public void onResult(HttpResult result) {
					// A body that parseCommInfoList cannot turn into a list fails the whole
					// request as a server error, before end is read.
					JSONObject json = CommunityJsonParser.parseJson(result.getBody());
					list = CommunityJsonParser.parseCommInfoList(json);
					if (list == null) {
						failWithServerError();
						return;
					}
					end = CommunityJsonParser.isEnd(json);
					// nextStep is reached only from this callback, so list is set before step 2
					// reads it.
					nextStep();
				}
			});
			return;
		}
		// Any step other than 1 fetches user info: one addUid per item, in list order.
		UserInfoRequestTask users = new UserInfoRequestTask();
		for (CMCommInfo info : list) {
			users.addUid(info.getUid());
		}
		// A failed user lookup fails this request with the same message, which onFailed then
		// passes on with code 1002.
		users.failedListener = new FailedListener() {
			public void onActionFailed(String errMsg) {
				fail(errMsg);
			}
		};
		users.doneEndListener = new DoneEndListener() {
			public void onActionDoneEnd() {
				nextStep();
			}
		};
		users.start();
	}

	@Override
	public void onFinish() {
		// Checked in the same order as onFailed; for the Action-based queries exactly one field is
		// non-null.
		if (topicsListener != null) {
			topicsListener.onSuccess(list, end);
		} else if (userListener != null) {
			userListener.onSuccess(list, end);
		} else if (usersListener != null) {
			usersListener.onSuccess(list, end);
		} else if (topicListListener != null) {
			topicListListener.onSuccess(list);
		} else if (topicListener != null) {
			// The single-topic listener gets the first item, or null when the list is empty.
			topicListener.onSuccess(list.isEmpty() ? null : list.get(0));
		}
	}

	@Override
	public void onFailed(String errMsg) {
		if (topicsListener != null) {
			// Every listener type gets the same code 1002; only errMsg tells failures apart.
			topicsListener.onFailure(1002, errMsg);
		} else if (userListener != null) {
			userListener.onFailure(1002, errMsg);
		} else if (usersListener != null) {
			usersListener.onFailure(1002, errMsg);
		} else if (topicListListener != null) {
			topicListListener.onFailure(1002, errMsg);
		} else if (topicListener != null) {
			topicListener.onFailure(1002, errMsg);
		}
	}
}
