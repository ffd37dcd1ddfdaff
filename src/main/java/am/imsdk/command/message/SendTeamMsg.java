/*
 * Command that sends a message to a team. buildParams writes the message type code, team id and
 * content, and adds push notification text when notifyEnabled is set. The response, start and
 * finish callbacks do nothing; a server error is only logged.
 */
package am.imsdk.command.message;

import am.imsdk.command.CommandType;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.teammsg.TeamMsg.TeamMsgType;
import am.imsdk.t.DTLog;
import im.socket.Command;
import imsdk.data.IMMyself;
import org.json.JSONException;
import org.json.JSONObject;

public final class SendTeamMsg extends Command {

	public TeamMsgType msgType = TeamMsgType.Normal;
	public long toTeamId;
	public String content = "";
	public boolean notifyEnabled;

	public SendTeamMsg() {
		cmdType = CommandType.IM_CMD_IM_SEND_TEAM_MSG.getValue();
	}

	@Override
	public void buildParams() throws JSONException {
		// With toTeamId 0 the method logs and returns before putting any field, so params carries
		// no message data.
		if (toTeamId == 0) {
			DTLog.e("mToTeamID == 0");
			return;
		}

		// A null content is replaced by the empty string, so msgcontent is always a string.
		if (content == null)
			content = "";

		params.put("msgtype", msgType.getCode());
		params.put("toteamid", toTeamId);
		params.put("msgcontent", content);
		if (notifyEnabled) {
			// The notification text joins the sender's custom user ID with the name of the team
			// that TeamManager returns for toTeamId.
			TeamInfo team = TeamManager.getInstance().getTeam(toTeamId);
			params.put("apnstext", IMMyself.getCustomUserID() + " 在 " + team.getTeamName() + " 群里发了一条消息");
		}
	}

	@Override
	public void onRecv(JSONObject recvJsonObject) {
		
	}
	
	@Override
	public void onStart() {
		
	}
	
	@Override
	public void onFinish() {
		
	}

	@Override
	public void onRecvError(long errorCode, JSONObject errorJsonObject) {
		DTLog.e("onRecvError errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
	}



}
