package am.imsdk.group;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.command.message.SendTeamMsg;
import am.imsdk.c.team.SetTeamInfo;
import am.imsdk.t.DTLog;

import im.socket.Command;

import org.json.JSONObject;

/**
 * Commits a changed group name or info to the server and informs the members.
 */
public final class GroupInfoCommit extends Action {
	
	public String teamIdText;
	private long teamId;
	public String teamName;
	public String exInfo;

	public GroupInfoCommit() {
		stepCount = 2;
	}
	
	@Override
	public final void checkParams() {
		if (!ParamJudge.isGroupIDLegal(teamIdText)) {		
			// Fails with the message from ParamJudge rather than the generic SDK error.
			fail(ParamJudge.getLastError());
			return;
		}
		// At least one of teamName or exInfo is required, and null means that field is left
		// unchanged.
		if (teamName == null && exInfo == null) {
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
		
		teamId = Long.parseLong(teamIdText);
		if (teamId == 0) {
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
	}

	@Override
	public final void onPrepare() {
	}

	@Override
	public final void runStep(int stepIndex) {
		switch (stepIndex) {
		case 1:
		{
			// set team info if anything changed
			boolean needSetTeamInfo = false;
			TeamInfo teamInfo = TeamManager.getInstance().getTeam(teamId);
			// Compared against the local team. If the name differs, exInfo is not compared, but
			// both fields are sent anyway.
			if (teamName != null && !teamName.equals(teamInfo.getTeamName())) {
				needSetTeamInfo = true;
			}
			else if (exInfo != null && !exInfo.equals(teamInfo.getExInfo())) {
				needSetTeamInfo = true;
			}
			if (!needSetTeamInfo) {
				// With no change, the action fails and no message goes to the members.
				fail("nothing to commit");
				break;
			}
			
			SetTeamInfo command = new SetTeamInfo();
			command.teamId = teamId;
			command.teamName = teamName;
			command.exInfo = exInfo;		
			command.commonFailedListener = new Command.CommonFailedListener() {
				
				@Override
				public void onCommonFailed(Command.CommonErrorInfo commonErrorInfo, long errorCode, JSONObject errorJsonObject) {
					onCommonError(commonErrorInfo);
				}
			};
			command.recvEndListener = new Command.RecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject jsonObject) {
					nextStep();
				}
			};
			command.send();
			break;
		}
		case 2:
		{
			// inform members
			SendTeamMsg command = new SendTeamMsg();
			command.msgType = TeamMsg.TeamMsgType.IMSDKGroupInfoUpdate;
			command.toTeamId = teamId;
			command.commonFailedListener = new Command.CommonFailedListener() {
				
				@Override
				public void onCommonFailed(Command.CommonErrorInfo commonErrorInfo, long errorCode, JSONObject errorJsonObject) {
					onCommonError(commonErrorInfo);
				}
			};
			command.recvEndListener = new Command.RecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject jsonObject) {
					nextStep();
				}
			};
			command.send();
			break;
		}
		}
	}

	@Override
	public final void onFinish() {
	}

	@Override
	public final void onFailed(String errorInfo) {
	}

}
