/*
 * Creates a new group on the server with one CreateTeam command of type Group, named groupName,
 * once checkParams has accepted the name. createInstance makes the single shared instance and
 * getInstance returns it; finishing or failing clears it, so another can be made. On reply, the
 * server's team id is checked, then the local team record and group info are checked. Only then
 * are the TeamUpdated notification and done reached.
 */
package am.imsdk.group;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.c.team.CreateTeam;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import im.socket.Command;

import imsdk.data.group.IMGroupInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a group-type team named by groupName; only one instance exists at a time.
 */
public final class GroupCreate extends Action {
	
	/**
	 * Sent as the name of the new group; it must pass isGroupNameLegal.
	 */
	public String groupName = "";
	/**
	 * Holds the server's teamid once the reply arrives; it is 0 until then.
	 */
	public long teamId;
	
	/**
	 * Private constructor: instances come only from createInstance.
	 */
	private GroupCreate() {
		// A single step, the CreateTeam command.
		stepCount = 1;
	}

	@Override
	public final void checkParams() {
		// An illegal name fails the action with an SDK error.
		if (!ParamJudge.isGroupNameLegal(groupName)) {
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
	}

	@Override
	public final void runStep(int stepIndex) {
		// Only step 1 exists; any other index does nothing.
		switch (stepIndex) {
		case 1:
		{
			{
				CreateTeam command = new CreateTeam();
				command.commonFailedListener = new Command.CommonFailedListener() {
					
					@Override
					public void onCommonFailed(Command.CommonErrorInfo commonErrorInfo, long errorCode, JSONObject errorJsonObject) {
						// A receive error with code 5 is only logged here and is otherwise handled
						// like every other error.
						if (commonErrorInfo == Command.CommonErrorInfo.RecvError &&
								errorCode == 5) {
							DTLog.w("errorCode == 5");
						}
						onRecvError(commonErrorInfo, errorCode, errorJsonObject);
					}
				};
				command.recvEndListener = new Command.RecvEndListener() {
					
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException {
						// The server's team ID must pass isTeamIDLegal, or the action fails as a
						// server error.
						teamId = jsonObject.getLong("teamid");
						if (!ParamJudge.isTeamIDLegal(teamId)) {
							failWithServerError();
							return;
						}
						// The local copy of the new team must be a Group with members and an owner
						// before the update is posted.
						TeamInfo teamInfo = TeamManager.getInstance().getTeam(teamId);
						// Each of these checks logs and returns without calling done or fail.
						if (teamInfo.getTeamType() != TeamInfo.TeamType.Group) {
							DTLog.e("teamInfo.mTeamType != TeamType.Group");
							return;
						}
						if (teamInfo.getUidList().size() == 0) {
							DTLog.e("teamInfo.getUIDList().size() == 0");
							return;
						}
						if (teamInfo.getOwnerUid() == 0) {
							DTLog.e("teamInfo.getUID() == 0");
							return;
						}
						// Posted before the group info checks below, so listeners get this even
						// when a later check returns.
						DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + teamInfo.getTeamId());
						// The group view of the same team must exist and list members.
						IMGroupInfo groupInfo = TeamManager.getInstance().getGroupInfo(teamId);
						if (groupInfo == null) {
							DTLog.e("groupInfo == null");
							return;
						}
						if (groupInfo.getMemberList().size() == 0) {
							DTLog.e("groupInfo.getMemberList().size() == 0");
							return;
						}
						// done is reached only when every check above has passed.
						done();
					}
				};
				// The command carries the Group type and the name that checkParams accepted.
				command.teamType = TeamInfo.TeamType.Group;
				command.teamName = groupName;
				command.send();
			}
			break;
		}
		}
		
	}
	
	@Override
	public final void onFinish() {
		// Clearing the singleton lets createInstance make a new loader once this one has finished.
		sSingleton = null;
		super.onFinish();
	}

	@Override
	public final void onFailed(String errorInfo) {
		// Failure clears the singleton just like finishing does.
		sSingleton = null;
		super.onFailed(errorInfo);
	}
	
	/**
	 * The shared instance, null when none is active.
	 */
	private static GroupCreate sSingleton;
	/**
	 * Returns null before createInstance runs and after the instance finishes or fails.
	 */
	public static GroupCreate getInstance() {
		return sSingleton;
	}
	public static void createInstance() {
		// While an instance exists, further calls only log and keep the current one.
		if (sSingleton != null) {
			DTLog.e("sSingleton != null");
			return;
		}
		
		synchronized(GroupCreate.class) {
			sSingleton = new GroupCreate();
		}
	}
}
