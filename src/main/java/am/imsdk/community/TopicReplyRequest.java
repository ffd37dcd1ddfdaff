/*
 * Sends a new comment or reply as IM_CMD_COMMU_CREAT_COMM and keeps the new comment's id from the
 * reply.
 */
package am.imsdk.community;

import am.imsdk.command.CommandType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论话题（parentId 0）或回复其中的评论；完成后 resultId 为新评论的ID。
 */
public final class TopicReplyRequest extends CommuRequest {
	public long topicId;
	public long parentId;
	public String content;
	public long resultId;

	@Override
	public void runStep(int step) {
		try {
			send(CommandType.IM_CMD_COMMU_CREAT_COMM, new JSONObject().put("topic_id", topicId)
					.put("parent_id", parentId).put("txt", content));
		} catch (JSONException e) {
			failWithSdkError();
		}
	}

	@Override
	void onReply(JSONObject reply) {
		// optLong gives 0 when comm_id is missing.
		resultId = reply.optLong("comm_id");
	}
}
