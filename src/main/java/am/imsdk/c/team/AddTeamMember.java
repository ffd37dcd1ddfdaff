/*
 * Invites one user into a team and mirrors the result locally. buildParams sends teamid and uid
 * only when both are nonzero. On success, onRecv adds the uid to the cached TeamInfo and saves it.
 * For Group teams it also posts "GroupMemberAdded:<teamId>" with the user's custom user id.
 */
package am.imsdk.c.team;

import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

import im.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.user.UserManager;

/**
 * @brief 邀请群成员
 * 
 */
public final class AddTeamMember extends Command {
	public long teamId;
	public long uid;

	public AddTeamMember() {
		cmdType = CommandType.IM_CMD_TEAM_ADD_MEMBER.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {
		if (teamId == 0L) {
			DTLog.e("mTeamID == 0");
			return;
		}
		if (uid == 0L) {
			DTLog.e("mUID == 0");
			return;
		}

		params.put("teamid", teamId);
		params.put("uid", uid);
	}

	@Override
	public final void onRecv(JSONObject jsonObject) throws JSONException {

		// teamId and uid are read again here, so they must keep the values that were sent until
		// the response arrives.
		TeamInfo info = TeamManager.getInstance().getTeam(teamId);

		info.addUid(uid);
		info.save();

		// Only Group teams post a notification; other team types just update the member list.
		if (info.getTeamType() == TeamInfo.TeamType.Group) {
			String customUserId = UserManager.getInstance().getCustomUserID(uid);
			// An empty custom id skips only the notification, because the member was already added
			// and saved above.
			if (customUserId.length() == 0) {
				DTLog.e("customUserID.length() == 0");
				return;
			}
			DTNotificationCenter.getInstance().postNotification("GroupMemberAdded:" + info.getTeamId(), customUserId);
		}
	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {
		// Failures are only logged and leave local team data untouched.
		DTLog.e("onRecvError errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
	}

	@Override
	public final void onStart() {

	}

	@Override
	public final void onFinish() {

	}

}
