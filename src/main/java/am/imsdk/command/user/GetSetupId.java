/*
 * Requests the setup id from the server and, only when none is stored locally yet, saves the
 * returned value and uploads it back with SetSetupId. A stored non-zero id is never overwritten,
 * and a zero reply is logged and ignored.
 */
package am.imsdk.command.user;

import am.imsdk.audio.AppSettings;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;

import im.socket.Command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从IM服获取 SetupID, 本地尚无 SetupID 时保存并上传.
 */
public final class GetSetupId extends Command {

	public GetSetupId() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_GET_SETUP_ID.getValue();
	}

	@Override
	public final void buildParams() {
	}


	@Override
	public final void onRecv(JSONObject recvJsonObject) throws JSONException {

		
		// 解析 IM 服传回的 SetupID
		long setupID = recvJsonObject.getLong("setupid");

		if (setupID == 0) {
			DTLog.e("setupID == 0");
			return;
		}
		
		// 设置本地 SetupID
		if (AppSettings.getInstance().getSetupId() != 0){
			return;
		}
		AppSettings.getInstance().setSetupId(setupID);
		AppSettings.getInstance().save();

		// 如果没有获取到 SetupID, 告警
		if (AppSettings.getInstance().getSetupId() == 0) {
			DTLog.e("IMAppSettings.getInstance().mSetupID == 0");
			return;
		}
		
		// 命令上传
		SetSetupId setSetupIDCmd = new SetSetupId();
		setSetupIDCmd.setupId = AppSettings.getInstance().getSetupId();
		setSetupIDCmd.send();
	}
}
