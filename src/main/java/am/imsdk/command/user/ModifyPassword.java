/*
 * Changes the current user's password. Both the old and the new password must pass the legality
 * check, and only their MD5 hashes are sent, as oldpsw and newpsw. The reply goes to the base
 * Command handling.
 */
package am.imsdk.command.user;

import am.imsdk.audio.ParamJudge;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import im.socket.Command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public final class ModifyPassword extends Command {

	public ModifyPassword() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_MODIFY_PASSWORD.getValue();
	}

	public String oldPassword;
	public String newPassword;

	@Override
	public final void buildParams() throws JSONException {

		if (!ParamJudge.isPasswordLegal(oldPassword)) {
			// Logs the reason that ParamJudge recorded for the failed check.
			DTLog.e(ParamJudge.getLastError());
			return;
		}

		if (!ParamJudge.isPasswordLegal(newPassword)) {
			DTLog.e(ParamJudge.getLastError());
			return;
		}

		params.put("oldpsw", DTTool.getMD5String(oldPassword));
		params.put("newpsw", DTTool.getMD5String(newPassword));
	}

	@Override
	public final void onRecv(JSONObject recvJsonObject) throws JSONException {
		super.onRecv(recvJsonObject);
	}
}
