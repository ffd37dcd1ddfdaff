/*
 * Refreshes one team's details. Step 1 sends a team-info request and a member-list request
 * together; each reply handler sets its own flag, and whichever finishes second calls nextStep.
 * Step 2 looks up each member's custom user id and requests user info in batches for the members
 * whose id is still empty. It calls done after the last batch reply, or at once if no member is
 * missing. onFinish then parses the stored team JSON into the TeamManager entry, attaches the
 * member list, records the team on the current user and posts a TeamUpdated notification.
 */
package am.imsdk.team;

import am.imsdk.action.Action;
import am.imsdk.c.team.GetTeamMembers;
import am.imsdk.c.team.GroupInfoRequest;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamInfoAction extends Action
{
	/**
	 * The team to refresh. The caller must set it before the action runs, because checkParams
	 * rejects zero or negative ids.
	 */
	public long teamId;
	private boolean infoLoaded;
	private boolean membersLoaded;
	/**
	 * Raw entry from the team-info reply, kept so onFinish can parse it.
	 */
	private JSONObject teamInfo;
	/**
	 * Member uids stored as Long values and refilled on each member-list reply.
	 */
	private ArrayList memberIds;
	/**
	 * Number of user-info batch replies still awaited in step 2.
	 */
	private int pendingCount;
	
	public TeamInfoAction()
	{
		infoLoaded = false;
		membersLoaded = false;
		pendingCount = 0;
		memberIds = new ArrayList();
		// Two steps, matching cases 1 and 2 of runStep.
		stepCount = 2;
	}
	
	@Override
	public void checkParams()
	{
		if (teamId <= 0L)
		{
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
		}
	}
	
	@Override
	public void onFinish()
	{
		TeamManager manager = TeamManager.getInstance();
		TeamInfo team = manager.getTeam(teamId);
		
		DTLog.d("IMActionTeamUpdate onActionDone mJsonObjectTeamInfo=" + teamInfo + " \n mAryUIDs.size=" + memberIds.size());
		
		try
		{
			team.parseFromServer(teamInfo);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			DTLog.e("teamInfo.parseServerData , mJsonObjectTeamInfo=" + teamInfo);
			return;
		}
		
		// An empty member list stops here, so neither the team's uid list nor the user's team ids
		// are saved.
		if (memberIds.size() == 0)
		{
			DTLog.e("mAryUIDs.size() == 0");
			return;
		}
		
		team.setUidList(memberIds);
		team.save();
		
		UserInfo currentUser = UserManager.getInstance().getCurrentUser();
		currentUser.addTeamID(teamId);
		currentUser.save();
		
		// Listeners keyed on this string, for example TeamUpdated:42 for team 42, are told the
		// team changed.
		DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + teamId);
	}
	
	@Override
	public void runStep(int step)
	{
		switch (step)
		{
			default:
				break;
			case 1:
			{
				// Team info and member list are fetched in parallel; the step ends when both arrived
				GroupInfoRequest command = new GroupInfoRequest();
				command.commonFailedListener = new CommonFailedListener()
				{
					@Override
					public void onCommonFailed(CommonErrorInfo err, long errorCode, JSONObject errorJsonObject)
					{
						onCommonError(err);
						DTLog.w("IMCmdTeamGetInfo onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
					}
				};
				command.recvEndListener = new RecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException
					{
						JSONArray teamInfoArray = jsonObject.getJSONArray("teaminfolist");
						long fetchedTeamId;
						
						// An empty list means the server returned no info for this team, so the
						// team id is removed from the current user.
						if (teamInfoArray.length() == 0)
						{
							UserInfo currentUser = UserManager.getInstance().getCurrentUser();
							currentUser.removeTeamID(teamId);
							currentUser.save();
						}
						else
						{
							// Exactly one entry is expected, since only teamId was added to the
							// request.
							if (teamInfoArray.length() != 1)
							{
								DTLog.w("doneWithIMSDKError!");
								failWithSdkError();
								return;
							}
							
							teamInfo = (JSONObject) teamInfoArray.get(0);
							
							if (!(teamInfo instanceof JSONObject))
							{
								DTLog.w("doneWithIMSDKError!");
								failWithSdkError();
								return;
							}
							
							fetchedTeamId = teamInfo.getLong("teamid");
							
							// A zero id is treated as a server error, and any other mismatch with
							// the requested team as an SDK error.
							if (fetchedTeamId == 0L)
							{
								failWithServerError();
								return;
							}
							
							if (fetchedTeamId != teamId)
							{
								DTLog.w("doneWithIMSDKError!");
								failWithSdkError();
								return;
							}
							
							// Whichever reply arrives second sees the other flag already set and
							// advances; the first reply only records its own flag.
							infoLoaded = true;
							
							if (membersLoaded)
							{
								nextStep();
							}
						}
					}
				};
				command.addTeamId(teamId);
				command.send();
				
				GetTeamMembers memberCommand = new GetTeamMembers();
				memberCommand.commonFailedListener = new CommonFailedListener()
				{
					@Override
					public void onCommonFailed(CommonErrorInfo err, long errorCode, JSONObject errorJsonObject)
					{
						onCommonError(err);
						DTLog.w("IMCmdTeamGetMembers onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
					}
				};
				memberCommand.recvEndListener = new RecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException
					{
						// Cleared first so that a repeated reply does not append duplicate uids.
						memberIds.clear();
						JSONArray memberArray = jsonObject.getJSONArray("members");
						
						for (int i = 0; i < memberArray.length(); ++i)
						{
							long uid = memberArray.getLong(i);
							if (uid == 0L)
							{
								DTLog.e("uid == 0");
								return;
							}
							
							memberIds.add(uid);
						}
						
						membersLoaded = true;
						if (infoLoaded)
						{
							nextStep();
						}
					}
				};
				memberCommand.teamId = teamId;
				memberCommand.send();
				break;
			}
			case 2:
			{
				// With no members there is nothing to look up, so the action finishes immediately.
				if (memberIds.size() == 0)
				{
					done();
					DTLog.w("IMActionTeamUpdate mAryUIDs.size()=0  return done()");
					return;
				}
				
				List missingUserIds = new ArrayList();
				Iterator iterator = memberIds.iterator();
				
				while (iterator.hasNext())
				{
					long uid = ((Long) iterator.next()).longValue();
					if (uid == 0L)
					{
						DTLog.e("uid == 0");
					}
					else
					{
						// An empty custom id marks a member whose user info still has to be
						// fetched.
						String customUserId = UserManager.getInstance().getCustomUserID(uid);
						if (customUserId.length() == 0)
						{
							missingUserIds.add(uid);
						}
					}
				}
				
				if (missingUserIds.size() == 0)
				{
					DTLog.d("IMActionTeamUpdate mAryUIDs already exist and done()");
					done();
					return;
				}
				
				List batches = partitionList(missingUserIds, 100);
				// One request per batch; done() is called when the last batch reply arrives.
				pendingCount = batches.size();
				
				for (int i = 0; i < batches.size(); ++i)
				{
					List batch = (List) batches.get(i);
					GetUserInfo command = new GetUserInfo();
					
					command.addProperty("cid");
					command.commonFailedListener = new CommonFailedListener()
					{
						@Override
						public void onCommonFailed(CommonErrorInfo err, long errorCode, JSONObject errorJsonObject)
						{
							onCommonError(err);
							DTLog.e("IMCmdUserGetInfo onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
						}
					};
					command.recvEndListener = new RecvEndListener()
					{
						@Override
						public void onRecvEnd(JSONObject jsonObject) throws JSONException
						{
							// The reply body is not read here. Each reply only counts down, and
							// the reply that brings the count to zero calls done.
							pendingCount--;
							if (pendingCount <= 0)
							{
								done();
							}
						}
					};
					
					for (int j = 0; j < batch.size(); ++j)
					{
						command.addUid(((Long) batch.get(j)).longValue());
					}
					
					command.send();
				}
				break;
			}
		}
	}
}
