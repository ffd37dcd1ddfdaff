/*
 * Creates a team of a chosen type and name, then records it locally when the reply belongs to the
 * current user. buildParams always sends both fields. onRecv reads the new teamid and maxcount and
 * fills the cached TeamInfo from the request's own fields. The sender becomes founder, owner and
 * first member, and the team id is also added to the current user's team list.
 */
package am.imsdk.c.team;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

import im.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;

public final class CreateTeam extends Command {
	public TeamInfo.TeamType teamType;
	public String teamName;

	public CreateTeam() {
		// These defaults mean buildParams never sends a missing type or name: without changes it
		// sends the Default code and "".
		this.teamType = TeamInfo.TeamType.Default;
		this.teamName = "";

		this.cmdType = CommandType.IM_CMD_TEAM_CREATE.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {
		// 添加参数到params


		this.params.put("teamtype", this.teamType.getCode());
		this.params.put("teamname", this.teamName);



	}

	@Override
	public final void onRecv(JSONObject jsonObject) throws JSONException {

		// The response is applied locally only when getSenderUID() equals the current user's uid.
		if (UserManager.getInstance().getCurrentUID() != getSenderUID()) {
			return;
		}
		// 响应中解析出值
		long teamID = jsonObject.getLong("teamid");
		// A zero team id in the response is logged and nothing is stored.
		if (teamID == 0L) {
			DTLog.e("teamID == 0");
			return;
		}
		long maxCount = jsonObject.getLong("maxcount");


		// Apart from the id and maxCount, the response supplies nothing; type and name are copied
		// from this command's own fields.
		TeamInfo team = TeamManager.getInstance().getTeam(teamID);

		team.setTeamType(teamType);
		team.setTeamName(teamName);
		team.setFounderUid(getSenderUID());
		team.setTeamOwnerUid(getSenderUID());
		team.setMaxCount(maxCount);
		team.setOwnerUid(getSenderUID());

		// The creator is added as a member so the new team is not empty locally.
		team.addUid(getSenderUID());
		team.save();

		UserInfo currentUser = UserManager.getInstance().getCurrentUser();
		// Adds the team id to the current user's record, so the user's team list includes the new
		// team.
		currentUser.addTeamID(teamID);
		currentUser.save();

	}

}
