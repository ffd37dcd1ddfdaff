/*
 * Asks the server for a team's member list, sending teamid and the sender uid. buildParams adds
 * nothing when teamId is 0 or no current user is set. All four callbacks are empty, so nothing
 * from the reply is stored.
 */
package am.imsdk.c.team;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

import im.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.user.UserManager;

/**
 * @brief 获取群成员列表
 * 
 */
public final class GetTeamMembers extends Command {
	public long teamId;

	public GetTeamMembers() {
		this.cmdType = CommandType.IM_CMD_TEAM_GET_MEMBERS.getValue();
		// Sets a timeout of 20 on this request.
		this.setTimeout(20L);
	}

	@Override
	public final void buildParams() throws JSONException {
		if (teamId == 0L) {
			DTLog.e("mTeamID == 0");
			return;
		}
		// The uid actually sent is getSenderUID(), while this check uses the current user's uid.
		if (UserManager.getInstance().getCurrentUID() == 0L) {
			DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
			return;
		}

		this.params.put("teamid", this.teamId);
		this.params.put("uid", this.getSenderUID());
	}

	@Override
	public final void onRecv(JSONObject jsonObject) throws JSONException {

	}

	@Override
	public final void onStart() {

	}

	@Override
	public final void onFinish() {

	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {

	}
}
