/*
 * Sends a rating for one topic or comment as an IM_CMD_COMMU_OPT command with opt 3.
 */
package am.imsdk.community;

import am.imsdk.command.CommandType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评分：rating 为该用户对对象的评分（同一用户再评则替换）。objectType: 1 话题, 2 评论。
 */
public final class ObjectRatingRequest extends CommuRequest {
	public long objectId;
	public int objectType;
	public int rating;

	@Override
	public void runStep(int step) {
		try {
			// The object, its type and the rating go in obj_id, obj_type and val; a JSON error
			// fails the action with an SDK error.
			send(CommandType.IM_CMD_COMMU_OPT, new JSONObject().put("obj_id", objectId)
					.put("obj_type", objectType).put("opt", 3).put("val", rating));
		} catch (JSONException e) {
			failWithSdkError();
		}
	}
}
