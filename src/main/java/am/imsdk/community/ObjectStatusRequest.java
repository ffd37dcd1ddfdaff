/*
 * Sets the status of an object through IM_CMD_COMMU_OPT with opt 2.
 */
package am.imsdk.community;

import am.imsdk.command.CommandType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置对象（话题或评论）的状态值。
 */
public final class ObjectStatusRequest extends CommuRequest {
	public long objectId;
	public int status;

	@Override
	public void runStep(int step) {
		try {
			// Unlike vote and rating, no obj_type is sent; val carries the status.
			send(CommandType.IM_CMD_COMMU_OPT, new JSONObject().put("obj_id", objectId).put("opt", 2)
					.put("val", status));
		} catch (JSONException e) {
			failWithSdkError();
		}
	}
}
