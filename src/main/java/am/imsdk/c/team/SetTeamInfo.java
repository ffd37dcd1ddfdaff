/*
 * Changes a team's name and/or extra info, and applies the same change to the cached TeamInfo on
 * success. A null field means "leave unchanged": buildParams sends only the non-null fields, and
 * onRecv copies only those. A request with teamId 0, or with neither field set, adds nothing to
 * params.
 */
package am.imsdk.c.team;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

import im.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;

/**
 * @brief 修改群信息
 * 
 */
public final class SetTeamInfo extends Command {
	public long teamId;

	/**
	 * Null means the name is not changed; "" counts as set and is sent.
	 */
	public String teamName = null;

	private String coreInfo = null;
	public String exInfo = null;

	public SetTeamInfo() {
		cmdType = CommandType.IM_CMD_TEAM_SET_INFO.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {

		if (teamId == 0L) {
			DTLog.e("mTeamID == 0");
			return;
		}
		// At least one of name or exInfo must be non-null, so every request that is built changes
		// something.
		if (teamName == null && exInfo == null) {
			DTLog.e("mTeamName == null && mCoreInfo == null && mExInfo == null");
			return;
		}

		params.put("teamid", teamId);
		if (teamName != null) {
			params.put("teamname", teamName);

		}

		if (exInfo != null) {
			params.put("exinfo", exInfo);

		}
	}

	@Override
	public final void onRecv(JSONObject jsonObject) throws JSONException {

		// The request fields are applied again here because the response is not read.
		TeamInfo info = TeamManager.getInstance().getTeam(teamId);
		if (this.teamName != null) {
			info.setTeamName(teamName);
		}

		if (this.exInfo != null) {
			info.setExInfo(this.exInfo);
		}

		// Saved even when only one field changed, because this command's non-null fields are the
		// whole update.
		info.save();

	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {

		DTLog.e("onRecvError errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);

	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void onFinish() {
	}
}
