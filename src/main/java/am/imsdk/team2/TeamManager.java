/*
 * Process-wide cache that hands out one TeamInfo and one IMGroupInfo per team id, creating each on
 * first request. New TeamInfo objects are loaded before caching, and currentTeamId exposes the id
 * under construction to code running inside the IMGroupInfo constructor.
 */
package am.imsdk.team2;

import am.imsdk.t.DTLog;

import imsdk.data.group.IMGroupInfo;

import java.util.HashMap;

public final class TeamManager
{	
	private HashMap teams = new HashMap();
	
	private HashMap groupInfos = new HashMap();
	
	private long currentTeamId;
	
	private static volatile TeamManager instance;

	public final TeamInfo getTeam(long teamId)
	{
		// The long key is boxed to Long, matching the put below; teamId 0 is not rejected here,
		// unlike in getGroupInfo.
		TeamInfo team = (TeamInfo) teams.get(teamId);
		
		if (team != null)
		{
			return team;
		}

		TeamInfo newTeam = new TeamInfo();
		newTeam.setTeamId(teamId);
		newTeam.load();
		teams.put(teamId, newTeam);

		return newTeam;
	}
	
	public final IMGroupInfo getGroupInfo(long teamId)
	{
		if (teamId == 0)
		{
			DTLog.e("teamID == 0");
			return null;
		}

		IMGroupInfo groupInfo = (IMGroupInfo) groupInfos.get(teamId);
		
		if (groupInfo != null)
		{
			return groupInfo;
		}

		// 构造期间暂存群号
		this.currentTeamId = teamId;
		IMGroupInfo newGroupInfo = new IMGroupInfo();
		// Cleared right after construction, so getCurrentTeamId returns nonzero only while an
		// IMGroupInfo is being built here.
		currentTeamId = 0;
		groupInfos.put(teamId, newGroupInfo);

		return newGroupInfo;
	}
	
	public final long getCurrentTeamId()
	{
		return currentTeamId;
	}
	
	public static TeamManager getInstance()
	{
		if (instance == null)
		{
			synchronized (TeamManager.class)
			{
				if (instance == null)
				{
					instance = new TeamManager();
				}
			}
		}
		
		return instance;
	}
	
	private TeamManager()
	{
		
	}
	
	
}
