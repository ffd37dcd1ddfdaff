/*
 * Copies one team from the server into local storage in three steps. Step 1 sends GroupInfoRequest
 * and turns each entry of the "teaminfolist" reply into a TeamData in teams. Step 2 fetches the
 * member uids with GetTeamMembers and attaches them to the first TeamData. Step 3 requests user
 * info for members whose custom user ID is empty. onFinish copies every collected TeamData into
 * its TeamInfo and saves it, adds the team ID to the current user, posts a "TeamUpdated:<id>"
 * notification for each team and saves the user once. An empty info reply skips steps 2 and 3
 * without sending any request.
 */
package am.imsdk.group;

import am.imsdk.action.Action;
import am.imsdk.team.TeamData;
import am.imsdk.audio.ParamJudge;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.c.team.GetTeamMembers;
import am.imsdk.c.team.GroupInfoRequest;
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
 * Fetches a team's info and members from the server, loads missing user info
 * and stores the result locally.
 */
public final class TeamInfoSync extends Action{

	public String teamIdText = "";
	private long teamId;
	/**
	 * Filled by the step 1 reply and read by the later steps and onFinish. checkParams clears it,
	 * so entries from an earlier run of this object are dropped.
	 */
	private List<TeamData> teams = new ArrayList<TeamData>();
	/**
	 * The number of GetUserInfo commands in step 3 that are still waiting for a reply.
	 */
	private int pendingBatches = 0;
	
	public TeamInfoSync() {
		stepCount = 3;
	}
	
	@Override
	public final void checkParams() {
		if (!ParamJudge.isGroupIDLegal(teamIdText)) {		
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
		
		teamId = Long.parseLong(teamIdText);
		// Values of zero or below fail the action.
		if (teamId <= 0) {
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
		
		teams.clear();
	}

	@Override
	public final void onPrepare() {
	}

	@Override
	public final void runStep(int stepIndex) {
		switch (stepIndex) {
		case 1:
		{
			GroupInfoRequest command = new GroupInfoRequest();
			command.commonFailedListener = new Command.CommonFailedListener() {
				
				@Override
				public void onCommonFailed(Command.CommonErrorInfo commonErrorInfo, long errorCode, JSONObject errorJsonObject) {
					DTLog.w("IMCmdTeamGetInfo,errorCode=" + errorCode, " errorJsonObject=" + errorJsonObject);
					onCommonError(commonErrorInfo);
				}
			};
			command.recvEndListener = new Command.RecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject jsonObject) throws JSONException {
					JSONArray teaminfolist = jsonObject.getJSONArray("teaminfolist");
					if (teaminfolist.length() == 0) {
						nextStep();
						return;
					}
					for (int i = 0; i < teaminfolist.length(); i++) {
						JSONObject teaminfo = teaminfolist.getJSONObject(i);
						
						TeamData teamData = new TeamData();
						teamData.setFounderUid(teaminfo.getLong("uid"));
						teamData.setTeamId(teaminfo.getLong("teamid"));
						teamData.setTeamName(teaminfo.getString("teamname"));
						// teamtype, recvpushmsg, coreinfo and exinfo are optional and are left
						// unset on the TeamData when absent. uid, teamid, teamname and maxcount
						// are read with org.json getters that throw JSONException if the key is
						// missing.
						if (teaminfo.has("teamtype")) {
							teamData.setTeamType(teaminfo.getInt("teamtype"));
						}
						teamData.setMaxCount(teaminfo.getInt("maxcount"));
						if (teaminfo.has("recvpushmsg")) {
							teamData.setRecvPushMsg(teaminfo.getInt("recvpushmsg"));
						}
						if (teaminfo.has("coreinfo")) {
							teamData.setCoreInfo(teaminfo.getString("coreinfo"));
						}
						if (teaminfo.has("exinfo")) {
							teamData.setExInfo(teaminfo.getString("exinfo"));
						}
						teams.add(teamData);
					}
					nextStep();
				}
			};	
			command.setTeamId(teamId);
			command.send();
			break;
		}
		case 2:
		{
			if (teams.size() == 0) {
				nextStep();			
				break;
			}
			GetTeamMembers command = new GetTeamMembers();
			command.commonFailedListener = new Command.CommonFailedListener() {
				
				@Override
				public void onCommonFailed(Command.CommonErrorInfo commonErrorInfo, long errorCode, JSONObject errorJsonObject) {
					DTLog.w("IMCmdTeamGetMembers,errorCode=" + errorCode, " errorJsonObject=" + errorJsonObject);
					onCommonError(commonErrorInfo);
				}
			};
			command.recvEndListener = new Command.RecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject jsonObject) throws JSONException {
					JSONArray members = jsonObject.getJSONArray("members");
					ArrayList uids = new ArrayList();
					for (int i = 0; i < members.length(); i++) {
						uids.add(Long.valueOf(members.getLong(i)));
					}
					// The member request is for teamId alone, so its uids go to the first
					// TeamData; any further entries in teams get no members here.
					TeamData teamData = teams.get(0);
					teamData.setMemberIds(uids);
					nextStep();
				}
			};
			command.teamId = teamId;
			command.send();
			break;
		}
		case 3:
		{
			// With no team data there is nothing to look up, so the action ends here.
			if (teams.size() == 0) {
				done();
				break;
			}
			TeamData teamData = teams.get(0);
			ArrayList uids = teamData.getMemberIds();
			
			// fetch user info for members without a known custom user ID
			List uidList = new ArrayList();
			for (long uid : (ArrayList<Long>) uids) {
				String customUserID = UserManager.getInstance().getCustomUserID(uid);
				// Only members whose custom user ID is empty are queried. If none are, done is
				// called without any request.
				if (customUserID.length() == 0) {
					uidList.add(uid);
				}
			}
			if (uidList.size() == 0) {
				done();
				break;
			}
			
			List batches = partitionList(uidList, 100);
			// For example, with 2 batches the counter starts at 2: the first reply leaves 1, and
			// the second takes it to 0 and calls done.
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
						// Replies may arrive in any order, and the last one to arrive calls done.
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
		UserInfo userInfo = UserManager.getInstance().getCurrentUser();
		for (int i = 0; i < teams.size(); i++) {
			TeamData teamData = teams.get(i);
			TeamInfo teamInfo = TeamManager.getInstance().getTeam(teamData.getTeamId());
			// The type code is converted with TeamInfo.TeamType.fromCode, and the founder uid is
			// stored as both founder and owner.
			teamInfo.setTeamType(TeamInfo.TeamType.fromCode(teamData.getTeamType()));
			teamInfo.setTeamName(teamData.getTeamName());
			teamInfo.setCoreInfo(teamData.getCoreInfo());
			teamInfo.setExInfo(teamData.getExInfo());
			teamInfo.setFounderUid(teamData.getFounderUid());
			teamInfo.setTeamOwnerUid(teamData.getFounderUid());
			teamInfo.setMaxCount(teamData.getMaxCount());
			teamInfo.setUidList(teamData.getMemberIds());
			teamInfo.save();
			// Records the team ID on the current user. userInfo is saved once after the loop, not
			// once per team.
			userInfo.addTeamID(teamData.getTeamId());
			
			DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + teamData.getTeamId());
		}
		userInfo.save();
	}

	@Override
	public final void onFailed(String errorInfo) {
	}
}
