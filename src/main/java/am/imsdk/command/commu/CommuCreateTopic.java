/*
 * Command that sends topic creation data: the constructor fixes the command type, and buildParams
 * fills params from the public fields.
 */
package am.imsdk.command.commu;

import am.imsdk.command.CommandType;
import im.socket.Command;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommuCreateTopic extends Command {

	public long topicId;
	public String content, title, images[];

	public CommuCreateTopic() {
		cmdType = CommandType.IM_CMD_COMMU_CREAT_TOPIC.getValue();
	}

	/**
	 * topic_id and txt are always put. title is added only when non-null, and images only when the
	 * array has at least one entry, so an empty array sends no images key.
	 */
	@Override
	public void buildParams() throws JSONException {
		params.put("topic_id", topicId);
		params.put("txt", content);
		if (title != null) {
			params.put("title", title);
		}
		if (images != null && images.length > 0) {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < images.length; i++) {
				jsonArray.put(images[i]);
			}
			params.put("images", jsonArray);
		}
	}
	
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		super.onRecv(recvJsonObject);
	}
}
