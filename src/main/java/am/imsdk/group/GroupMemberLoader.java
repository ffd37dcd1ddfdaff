/*
 * Refreshes a group's member list from the server. Step 1 requests the member uids with
 * GetTeamMembers and collects them into memberIds. Step 2 finds the members whose custom user ID
 * in UserManager is still empty and requests their "cid" property with GetUserInfo, one command
 * per list returned by partitionList(uidList, 100). onFinish writes memberIds into the local
 * TeamInfo, saves it and posts a "GroupMemberUpdated:<groupId>" notification. memberIds and
 * pendingBatches are shared between the steps and the asynchronous reply listeners.
 */
package am.imsdk.group;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.user.UserManager;
import am.imsdk.c.team.GetTeamMembers;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import im.socket.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the member list of a group and fetches the user info of members
 * whose custom user ID is not known yet.
 */
public final class GroupMemberLoader extends Action {
	public String groupIdText;
	private long groupId;
	/**
	 * A raw list of Long uids filled by the step 1 reply. It is cleared at the start of each
	 * member reply, so only the latest server list is kept.
	 */
	private ArrayList memberIds = new ArrayList();
	/**
	 * The number of GetUserInfo commands in step 2 that are still waiting for a reply.
	 */
	private int pendingBatches = 0;
	
	public GroupMemberLoader() {
		stepCount = 2;
	}
	
	@Override
	public final void checkParams() {
		if (!ParamJudge.isGroupIDLegal(groupIdText)) {		
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
		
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
				GetTeamMembers command = new GetTeamMembers();
				command.teamId = groupId;
				command.commonFailedListener = new Command.CommonFailedListener() {
					
					@Override
					public void onCommonFailed(Command.CommonErrorInfo commonErrorInfo, long errorCode, JSONObject errorJsonObject) {
						onCommonError(commonErrorInfo);
					}
				};
				command.recvEndListener = new Command.RecvEndListener() {
					
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException {
						JSONArray arrayMembers = jsonObject.getJSONArray("members");
						memberIds.clear();
						for (int i = 0; i < arrayMembers.length(); i++) {
							long uid = arrayMembers.getLong(i);
							// A zero uid logs an error and leaves the reply handler before
							// nextStep, so the step does not advance.
							if (uid == 0) {
								DTLog.e("uid == 0");
								return;
							}
							memberIds.add(uid);
						}
						nextStep();
					}
				};
				command.send();
				break;
			}
			case 2:
			{
				// fetch user info for members without a known custom user ID
				List uidList = new ArrayList();
				for (long uid : (ArrayList<Long>) memberIds) {
					String customUserID = UserManager.getInstance().getCustomUserID(uid);
					// Only members whose custom user ID is empty are queried. If every member is
					// already known, the step moves on without any request.
					if (customUserID.length() <= 0) {
						uidList.add(uid);
					}
				}
				if (uidList.size() == 0) {
					nextStep();
					break;
				}
				List batches = partitionList(uidList, 100);
				// Each batch's reply decrements this counter, and the reply that brings it to zero
				// calls done. For example, with 3 batches the counter starts at 3, and the third
				// reply to arrive, in any order, takes it to 0 and ends the action.
				pendingBatches = batches.size();
				for (int i = 0;i < batches.size(); i++) {
					List batch = (List)batches.get(i);
					GetUserInfo command = new GetUserInfo();
					command.addProperty("cid");
					command.commonFailedListener = new Command.CommonFailedListener() {
						
						@Override
						public void onCommonFailed(Command.CommonErrorInfo commonErrorInfo, long errorCode, JSONObject errorJsonObject) {
							onCommonError(commonErrorInfo);
						}
					};
					command.recvEndListener = new Command.RecvEndListener() {
						
						@Override
						public void onRecvEnd(JSONObject jsonObject) throws JSONException {
							pendingBatches--;
							if (pendingBatches <= 0) {
								done();
							}
						}
					};
					for (int j = 0; j < batch.size(); j++) {
						command.addUid((Long)batch.get(j));
					}
					command.send();
				}
				break;
			}
		}
	}

	@Override
	public final void onFinish() {
		// Replaces the stored uid list of the local team with memberIds and saves it before the
		// notification is posted.
		TeamInfo teamInfo = TeamManager.getInstance().getTeam(groupId);
		teamInfo.setUidList(memberIds);
		teamInfo.save();
		
		DTNotificationCenter.getInstance().postNotification("GroupMemberUpdated:" + groupId);
	}

	@Override
	public final void onFailed(String errorInfo) {
	}

}
