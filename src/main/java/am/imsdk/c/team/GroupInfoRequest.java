/*
 * Builds the team-info command from a set of team IDs. On reply, it writes each returned team into
 * TeamManager's cache and saves it.
 */
package am.imsdk.c.team;

import am.imsdk.t.DTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import im.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;

/**
 * @brief 获取群信息, 并更新到本地缓存
 * 
 */
public final class GroupInfoRequest extends Command {
	private ArrayList<Long> teamIdList = new ArrayList<Long>();

	public GroupInfoRequest() {
		cmdType = CommandType.IM_CMD_TEAM_GET_INFO.getValue();
	}

	/** Adds one team id to the request. */
	public final void addTeamId(long teamId) {
		// contains compares boxed Longs by value, so a repeated ID is kept once: adding 7, 9, 7
		// sends [7, 9].
		if (!teamIdList.contains(teamId)) {
			teamIdList.add(teamId);
		}
	}

	/** Requests this one team only. */
	public final void setTeamId(long teamId) {
		teamIdList.clear();
		teamIdList.add(teamId);
	}

	@Override
	public final void buildParams() throws JSONException {
		// With no IDs, params gets no teamidlist key at all.
		if (teamIdList.size() == 0) {
			DTLog.e("mAryTeamIDs.size() == 0");
			return;
		}
		params.put("teamidlist", new JSONArray(teamIdList));
	}

	@Override
	public final void onRecv(JSONObject jsonObject) throws JSONException {
		JSONArray teamInfoArray = jsonObject.getJSONArray("teaminfolist");
		for (int i = 0; i < teamInfoArray.length(); i++) {
			JSONObject teamInfo = teamInfoArray.getJSONObject(i);
			// Each entry is matched to its team by its teamid field, and parseFromServer runs
			// before save so the stored copy holds the server's values.
			TeamInfo team = TeamManager.getInstance().getTeam(teamInfo.getLong("teamid"));
			team.parseFromServer(teamInfo);
			team.save();
		}
	}
}
