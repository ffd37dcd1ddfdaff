/*
 * Makes the current user leave a group in two server steps. First RemoveTeamMember removes the uid
 * from getStartUid from the team. Only after that reply succeeds is an IMSDKGroupQuit team message
 * sent to the group. nextStep is called only from the reply listeners, so a failure in either
 * command goes to onCommonError and the sequence goes no further. checkParams must accept
 * groupIdText first, because it sets the numeric groupId that both steps use.
 */
package am.imsdk.group;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.command.message.SendTeamMsg;
import am.imsdk.c.team.RemoveTeamMember;
import am.imsdk.t.DTLog;

import im.socket.Command;

import org.json.JSONObject;

/**
 * Removes the current user from a group and informs the remaining members.
 */
public final class GroupQuit extends Action {
	
	public String groupIdText = "";
	private long groupId;
	
	public GroupQuit() {
		stepCount = 2;
	}

	@Override
	public final void checkParams() {
		if (!ParamJudge.isGroupIDLegal(groupIdText)) {		
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
		
		// The text is parsed only after isGroupIDLegal accepts it, and a parsed value of zero also
		// fails the action.
		groupId = Long.parseLong(groupIdText);
		if (groupId == 0) {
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
			RemoveTeamMember command = new RemoveTeamMember();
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
			command.teamId = groupId;
			// The member removed is the uid from getStartUid, not a value the caller passes in.
			command.uid = getStartUid();
			command.send();
			break;
		}
		case 2:
		{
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
			command.msgType = TeamMsg.TeamMsgType.IMSDKGroupQuit;
			// This message is sent to the team only after the server has acknowledged the removal.
			command.toTeamId = groupId;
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
