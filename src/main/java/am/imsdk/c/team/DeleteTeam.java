/*
 * Deletes a team by id, and on success removes that id from the current user's saved team list.
 * buildParams sends nothing when teamId is 0.
 */
package am.imsdk.c.team;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

import im.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;

/**
 * @brief 删除群
 * 
 */
public final class DeleteTeam extends Command {
	public long teamId;

	public DeleteTeam() {
		cmdType = CommandType.IM_CMD_TEAM_DELETE.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {
		if (teamId == 0L) {
			DTLog.e("mTeamID == 0");
			return;
		}
		params.put("teamid", teamId);
	}

	@Override
	public final void onRecv(JSONObject jsonObject) throws JSONException {
		// Only the user's team list changes; no cached TeamInfo is touched here.
		UserInfo info = UserManager.getInstance().getCurrentUser();
		info.removeTeamID(teamId);
		info.save();
	}
}
