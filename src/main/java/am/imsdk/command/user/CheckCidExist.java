/*
 * Asks the server which of the given custom user IDs exist in the app named by appKey.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;

import im.socket.Command;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 检查customUserID是否存在 (回复 infolist, 只含存在的cid)
 */
public final class CheckCidExist extends Command {

	public CheckCidExist() {
		super();
		this.cmdType = CommandType.IM_CMD_CHECK_CID.getValue();
	}

	public List customUserIdList;
	public String appKey;

	@Override
	public final void buildParams() throws JSONException {
		// A null or empty list adds no params at all, not even appkey. Duplicates in the list are
		// sent as they are.
		if (null == customUserIdList || 0 == customUserIdList.size()) {
			DTLog.e("mCustomUserIDsList.size() == 0");
			return;
		}

		params.put("appkey", appKey);
		params.put("cidlist", new JSONArray(customUserIdList));
	}
}
