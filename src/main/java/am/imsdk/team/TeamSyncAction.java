/*
 * Synchronises all teams of the logged-in user in five steps run through runStep. Step 1 fetches
 * the user's team ids, and step 2 fetches their info into TeamData records, up to four ids per
 * request. Step 3 fetches each team's members, and step 4 requests user info for members whose
 * custom id is empty. Step 5 drops teams the server no longer describes and writes the rest into
 * TeamManager and the current user. Each step that sends several requests keeps its own pending
 * counter, and the reply that brings it to zero moves on to the next step.
 */
package am.imsdk.team;

import am.imsdk.action.Action;
import am.imsdk.audio.SessionManager;
import am.imsdk.c.team.GetTeamMembers;
import am.imsdk.c.team.GroupInfoRequest;
import am.imsdk.c.team.TeamGetAllCommand;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamSyncAction extends Action
{
	/**
	 * Team ids from step 1, without duplicates. dropStaleTeams later removes from this list the
	 * ids that received info.
	 */
	private ArrayList teamIds;
	/**
	 * TeamData records built from step 2 replies, in reply order; step 3 fills in their member ids
	 * by index.
	 */
	private List teams;
	/**
	 * Member uids that lack a custom id, rebuilt in step 4.
	 */
	private List missingUserIds;
	/**
	 * Member-list replies still outstanding in step 3.
	 */
	private int pendingMemberCount;
	/**
	 * User-info batch replies still outstanding in step 4.
	 */
	private int pendingUserCount;
	/**
	 * Team-info batch replies still outstanding in step 2.
	 */
	private int pendingTeamCount;
	
	public TeamSyncAction()
	{
		teamIds = new ArrayList();
		teams = new ArrayList();
		missingUserIds = new ArrayList();
		stepCount = 5;
	}
	
	@Override
	public void checkParams()
	{
		// Clears the results of a previous run before checking that a session is logged in and a
		// current uid is set.
		teamIds.clear();
		teams.clear();
		
		if (!SessionManager.getInstance().isLogined())
		{
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
		}
		else
		{
			if (UserManager.getInstance().getCurrentUID() == 0L)
			{
				DTLog.w("doneWithIMSDKError!");
				failWithSdkError();
			}
		}
	}
	
	@Override
	public void onFinish()
	{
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
				TeamGetAllCommand command = new TeamGetAllCommand();
				command.commonFailedListener = new CommonFailedListener()
				{
					@Override
					public void onCommonFailed(CommonErrorInfo err, long errorCode, JSONObject errorJsonObject)
					{
						onCommonError(err);
						DTLog.w("IMCmdTeamGetAll onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
					}
				};
				command.recvEndListener = new RecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException
					{
						// Ignore replies that arrive after the logged-in user changed
						if (getStartUid() != UserManager.getInstance().getCurrentUID())
						{
							return;
						}
						
						DTLog.d("IMCmdTeamGetAll onRecvEnd jsonObject=" + jsonObject);
						
						// An id is added only if not already present, so an id repeated in the
						// reply is kept once.
						JSONArray teamIdArray = jsonObject.getJSONArray("teamidlist");
						int i = 0;
						
						for (; i < teamIdArray.length(); ++i)
						{
							long teamId = teamIdArray.getLong(i);
							if (!teamIds.contains(teamId))
							{
								teamIds.add(teamId);
							}
						}
						
						nextStep();
					}
				};
				command.uid = UserManager.getInstance().getCurrentUID();
				command.send();
				break;
			}
			case 2:
			{
				// No teams: step 2 is skipped and the later steps find teams empty and pass
				// through to done().
				if (teamIds.size() == 0)
				{
					nextStep();
					return;
				}
				
				// Team info is requested in batches of up to four team ids
				List teamIdBatches = new ArrayList();
				Long[] currentBatch = null;
				
				// Example with six ids: i=0..3 fill a first array, which is added at i=3. i=4
				// starts a second array, and at i=5, the last index, it is added with slots 2 and
				// 3 left null.
				for (int i = 0; i < teamIds.size(); ++i)
				{
					if (i % 4 == 0)
					{
						currentBatch = new Long[4];
					}
					
					currentBatch[i % 4] = (Long) teamIds.get(i);
					
					if (i % 4 == 3)
					{
						teamIdBatches.add(currentBatch);
					}
					else if (i == teamIds.size() - 1)
					{
						teamIdBatches.add(currentBatch);
					}
				}
				
				pendingTeamCount = teamIdBatches.size();
				
				for (int j = 0; j < teamIdBatches.size(); ++j)
				{
					GroupInfoRequest command = new GroupInfoRequest();
					Long[] batch = (Long[]) teamIdBatches.get(j);
					
					// Null slots in a short last batch are skipped.
					for (int k = 0; k < batch.length; ++k)
					{
						if (batch[k] != null)
						{
							command.addTeamId(batch[k].longValue());
						}
					}
					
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
							
							// An empty reply still counts down, so a batch that returns no info
							// does not stall the step.
							if (teamInfoArray.length() == 0)
							{
								--pendingTeamCount;
								if (pendingTeamCount <= 0)
								{
									nextStep();
								}
								return;
							}
							
							for (int i = 0; i < teamInfoArray.length(); ++i)
							{
								JSONObject teamObj = teamInfoArray.getJSONObject(i);
								TeamData team = new TeamData();
								
								// uid, teamid, teamname and maxcount are read unconditionally;
								// teamtype, recvpushmsg, coreinfo and exinfo are read only when
								// present.
								team.setFounderUid(teamObj.getLong("uid"));
								team.setTeamId(teamObj.getLong("teamid"));
								team.setTeamName(teamObj.getString("teamname"));
								
								if (teamObj.has("teamtype"))
								{
									team.setTeamType(teamObj.getInt("teamtype"));
								}
								
								team.setMaxCount(teamObj.getInt("maxcount"));
								
								if (teamObj.has("recvpushmsg"))
								{
									team.setRecvPushMsg(teamObj.getInt("recvpushmsg"));
								}
								
								if (teamObj.has("coreinfo"))
								{
									team.setCoreInfo(teamObj.getString("coreinfo"));
								}
								
								if (teamObj.has("exinfo"))
								{
									team.setExInfo(teamObj.getString("exinfo"));
								}
								
								teams.add(team);
							}
							
							--pendingTeamCount;
							if (pendingTeamCount <= 0)
							{
								nextStep();
							}
						}
					};
					command.send();
				}
				break;
			}
			case 3:
			{
				if (teams.size() == 0)
				{
					nextStep();
					return;
				}
				
				pendingMemberCount = teams.size();
				
				for (int i = 0; i < teams.size(); ++i)
				{
					// teamIndex is captured per request, so each reply writes its members into the
					// TeamData it was sent for, whatever order the replies arrive in.
					final int teamIndex = i;
					GetTeamMembers command = new GetTeamMembers();
					
					command.commonFailedListener = new CommonFailedListener()
					{
						@Override
						public void onCommonFailed(CommonErrorInfo err, long errorCode, JSONObject errorJsonObject)
						{
							onCommonError(err);
							DTLog.w("IMCmdTeamGetMembers onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
						}
					};
					
					command.recvEndListener = new RecvEndListener()
					{
						@Override
						public void onRecvEnd(JSONObject jsonObject) throws JSONException
						{
							JSONArray memberArray = jsonObject.getJSONArray("members");
							ArrayList memberList = new ArrayList();
							
							for (int i = 0; i < memberArray.length(); ++i)
							{
								long uid = memberArray.getLong(i);
								memberList.add(uid);
							}
							
							((TeamData) teams.get(teamIndex)).setMemberIds(memberList);
							
							--pendingMemberCount;
							if (pendingMemberCount <= 0)
							{
								nextStep();
							}
						}
					};
					
					command.teamId = ((TeamData) teams.get(i)).getTeamId();
					command.send();
				}
				break;
			}
			case 4:
			{
				if (teams.size() == 0)
				{
					nextStep();
					return;
				}
				
				missingUserIds.clear();
				
				// Collect members whose user info is not cached yet
				for (int i = 0; i < teams.size(); ++i)
				{
					ArrayList memberIds = ((TeamData) teams.get(i)).getMemberIds();
					
					for (int j = 0; j < memberIds.size(); ++j)
					{
						long uid = ((Long) memberIds.get(j)).longValue();
						String customUserId = UserManager.getInstance().getCustomUserID(uid);
						
						// Duplicates are not filtered, so a uid that belongs to two teams is added
						// twice.
						if (customUserId.length() == 0)
						{
							missingUserIds.add(uid);
						}
					}
				}
				
				if (missingUserIds.size() == 0)
				{
					nextStep();
					return;
				}
				
				List batches = partitionList(missingUserIds, 100);
				pendingUserCount = batches.size();
				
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
							// The reply body is not read here; each reply only counts down.
							--pendingUserCount;
							
							if (pendingUserCount <= 0)
							{
								nextStep();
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
			case 5:
			{
				if (teams.size() == 0)
				{
					done();
					return;
				}
				
				// Runs before the loop below, so stale team ids are removed from the current user
				// before the remaining teams are added.
				dropStaleTeams();
				UserInfo currentUser = UserManager.getInstance().getCurrentUser();
				
				for (int i = 0; i < teams.size(); ++i)
				{
					TeamData team = (TeamData) teams.get(i);
					TeamInfo teamInfo = TeamManager.getInstance().getTeam(team.getTeamId());
					
					teamInfo.setTeamType(TeamInfo.TeamType.fromCode(team.getTeamType()));
					teamInfo.setTeamName(team.getTeamName());
					teamInfo.setFounderUid(team.getFounderUid());
					// The founder uid is also used as the owner uid.
					teamInfo.setTeamOwnerUid(team.getFounderUid());
					teamInfo.setCoreInfo(team.getCoreInfo());
					teamInfo.setExInfo(team.getExInfo());
					teamInfo.setMaxCount(team.getMaxCount());
					teamInfo.setUidList(team.getMemberIds());
					teamInfo.save();
					
					currentUser.addTeamID(team.getTeamId());
					DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + team.getTeamId());
				}
				
				// Saved once after all teams are added, rather than once per team.
				currentUser.save();
				done();
				break;
			}
		}
	}
	
	// Removes from the current user the teams the server no longer returned info for
	private void dropStaleTeams()
	{
		// staleTeamIds is the same list object as teamIds, so removing from it also shrinks
		// teamIds. For example, with teamIds 1, 2 and 3 and info for 1 and 3, only 2 is left, and
		// it is removed from the current user.
		ArrayList staleTeamIds = teamIds;
		
		for (int i = 0; i < teams.size(); ++i)
		{
			if (staleTeamIds.contains(((TeamData) teams.get(i)).getTeamId()))
			{
				// Long.valueOf selects remove(Object), so the entry is matched by value rather
				// than by index.
				staleTeamIds.remove(Long.valueOf(((TeamData) teams.get(i)).getTeamId()));
			}
		}
		
		if (staleTeamIds.size() == 0)
		{
			return;
		}
		
		UserInfo currentUser = UserManager.getInstance().getCurrentUser();
		boolean changed = false;
		
		for (int i = 0; i < staleTeamIds.size(); ++i)
		{
			if (currentUser.removeTeamID(((Long) staleTeamIds.get(i)).longValue()))
			{
				changed = true;
			}
		}
		
		// Saved only when removeTeamID reported a change for at least one id.
		if (changed)
		{
			currentUser.save();
		}
	}
}
