/*
 * Disbands a group in two server steps. Step 1 checks the member list and, when other members
 * exist, sends them an IMSDKGroupDeleted team message. Step 2 then deletes the team with
 * DeleteTeam. Each reply listener calls nextStep only after its command succeeds, so the delete is
 * not sent before the notice is acknowledged, and a failure in either command goes to
 * onCommonError. checkParams runs first and rejects a non-positive groupId or a session whose
 * group data is not ready.
 */
package am.imsdk.group;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.team2.TeamManager;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.command.message.SendTeamMsg;
import am.imsdk.c.team.DeleteTeam;
import am.imsdk.t.DTLog;

import im.socket.Command;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;

import org.json.JSONObject;

/**
 * Informs the members of a group that it is deleted, then deletes the team.
 */
public final class GroupDisband extends Action{

	/**
	 * The caller sets this before the action runs; zero or negative values are rejected in
	 * checkParams.
	 */
	public long groupId;
	
	public GroupDisband () {
		// One step per server round trip: the member notice, then the delete.
		stepCount = 2;
	}
	
	@Override
	public final void checkParams() {
		if (groupId <= 0) {
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
		if (!SessionManager.getInstance().isGroupReady()) {
			DTLog.w("GroupInfoInited fail");
			failWithSdkError();
			return;
		}
	}
	
	@Override
	public final void runStep(int stepIndex) {
		switch (stepIndex) {
			case 1:
			{
				// check member
				IMGroupInfo imGroupInfo = TeamManager.getInstance().getGroupInfo(groupId);
				// An empty member list fails the action before any command is sent.
				if (imGroupInfo.getMemberList().size() <= 0) {
					DTLog.w("doneWithIMSDKError!");
					failWithSdkError();
					return;
				}
				// A lone member must be a legal custom user ID equal to the current user's. In
				// that case there is nobody to inform, so the action goes straight to the delete
				// step without sending a message.
				if (imGroupInfo.getMemberList().size() == 1) {
					String customUserID = (String) imGroupInfo.getMemberList().get(0);
					if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
						DTLog.w("doneWithIMSDKError!");
						failWithSdkError();
						return;
					}
					if (!customUserID.equals(IMMyself.getCustomUserID())) {
						DTLog.w("doneWithIMSDKError!");
						failWithSdkError();
						return;
					}
					nextStep();
					break;
				}
				// inform members
				SendTeamMsg command = new SendTeamMsg();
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
				command.msgType = TeamMsg.TeamMsgType.IMSDKGroupDeleted;
				command.toTeamId = groupId;
				command.send();
				break;
			}
			case 2:
			{
				// delete
				DeleteTeam command = new DeleteTeam();
				command.commonFailedListener = new Command.CommonFailedListener() {
					
					@Override
					public void onCommonFailed(Command.CommonErrorInfo commonErrorInfo, long errorCode,
							JSONObject errorJsonObject) {
						onCommonError(commonErrorInfo);
					}
				};
				command.recvEndListener = new Command.RecvEndListener() {
					
					@Override
					public void onRecvEnd(JSONObject jsonObject) {
						nextStep();
					}
				};
				command.teamId = groupId;
				command.send();
				break;
			}
		}
	}
}
