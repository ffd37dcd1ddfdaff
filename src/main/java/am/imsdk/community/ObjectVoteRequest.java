/*
 * Casts a vote on a topic or comment through IM_CMD_COMMU_OPT with opt 1, with the value in val.
 */
package am.imsdk.community;

import am.imsdk.command.CommandType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投票：voteValue 为该用户对对象的票（同一用户再投则替换）。objectType: 1 话题, 2 评论。
 */
public final class ObjectVoteRequest extends CommuRequest {
	public long objectId;
	public int objectType;
	public int voteValue;

	@Override
	public void runStep(int step) {
		try {
			// Only opt sets this apart from the rating request, which sends the same fields.
			send(CommandType.IM_CMD_COMMU_OPT, new JSONObject().put("obj_id", objectId)
					.put("obj_type", objectType).put("opt", 1).put("val", voteValue));
		} catch (JSONException e) {
			failWithSdkError();
		}
	}
}
