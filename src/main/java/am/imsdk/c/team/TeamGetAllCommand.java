/*
 * Asks the server for every team ID of one user. uid must be set before building; 0 leaves the uid
 * parameter out and logs an error.
 */
package am.imsdk.c.team;

import am.imsdk.t.DTLog;

import org.json.JSONException;

import im.socket.Command;
import am.imsdk.command.CommandType;

/**
 * @brief 获取用户的全部群ID (回复 teamidlist)
 * 
 */
public final class TeamGetAllCommand extends Command {
	public long uid;

	public TeamGetAllCommand() {
		cmdType = CommandType.IM_CMD_TEAM_GET_ALL.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {
		if (uid == 0L) {
			DTLog.e("mUID == 0");
			return;
		}
		params.put("uid", uid);
	}
}
