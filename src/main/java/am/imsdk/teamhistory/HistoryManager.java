/*
 * Caches per-team message history objects for the current user in two lists, one for chat
 * histories and one for custom histories. Lookups scan the list linearly by team ID. On a miss,
 * they construct the history (which takes the current UID), set its team ID, call load() and
 * append it. Each scan checks every entry it passes against the current UID and returns null on
 * the first mismatch. While the current user differs from the one that filled the cache, lookups
 * therefore fail until resetInstance supplies empty lists.
 */
package am.imsdk.teamhistory;

import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;

import java.util.ArrayList;
import java.util.Iterator;

public final class HistoryManager
{
	private ArrayList chatHistories = new ArrayList();
	private ArrayList customHistories = new ArrayList();
	
	/**
	 * Long.parseLong throws NumberFormatException for a non-numeric group ID.
	 */
	private TeamChatMsgHistory findHistory( String groupID )
	{
		long teamID = Long.parseLong( groupID );
		
		return findOrCreateHistory( teamID );
	}
	
	public final TeamChatMsgHistory findOrCreateHistory( long teamID )
	{
		TeamChatMsgHistory history;
		for ( Iterator it = chatHistories.iterator(); it.hasNext(); )
		{
			history = (TeamChatMsgHistory)it.next();
			
			if ( history.getOwnerUid() != UserManager.getInstance().getCurrentUID() )
			{
				DTLog.e( "history.mUID != IMUsersMgr.getInstance().getMySelfUID()," +
						"history.mUID=" + history.getOwnerUid() + " IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID() );
				
				return null;
			}
			
			if ( history.getTeamId() == teamID )
			{
				return history;
			}
		}
		
		// The team ID must be set before load(), because the history's getDirNames and getKeyParts
		// build their names from it.
		history = new TeamChatMsgHistory();
		history.setTeamId( teamID );
		history.load();
		chatHistories.add( history );
		
		return history;
	}
	
	/**
	 * Drops any cached history for the team and loads a fresh one. Callers still holding the old
	 * object keep their own copy, which is no longer cached.
	 */
	public final TeamChatMsgHistory recreateHistory( long teamID )
	{
		for ( Iterator it = chatHistories.iterator(); it.hasNext(); )
		{
			TeamChatMsgHistory history = (TeamChatMsgHistory)it.next();
			
			if ( history.getOwnerUid() != UserManager.getInstance().getCurrentUID() )
			{
				DTLog.e( "history.mUID != IMUsersMgr.getInstance().getMySelfUID()," +
						"history.mUID=" + history.getOwnerUid() + 
						" IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID() );
				
				return null;
			}
			
			if ( history.getTeamId() == teamID )
			{
				// The loop breaks right after removing, so the iterator is never advanced over the
				// modified list.
				chatHistories.remove( history );
				
				break;
			}
		}
		
		TeamChatMsgHistory history = new TeamChatMsgHistory();
		history.setTeamId( teamID );
		history.load();
		chatHistories.add( history );
		
		return history;
	}
	
	/**
	 * Same lookup, owner check and load-on-miss as findOrCreateHistory, applied to the
	 * custom-history list.
	 */
	private TeamCustomMsgHistory findOrCreateCustomHistory( long teamID )
	{
		TeamCustomMsgHistory history;
		for ( Iterator it = customHistories.iterator(); it.hasNext(); )
		{
			history = (TeamCustomMsgHistory)it.next();
			
			if ( history.getOwnerUid() != UserManager.getInstance().getCurrentUID() )
			{
				DTLog.e( "history.mUID != IMUsersMgr.getInstance().getMySelfUID()," +
						" history.mUID=" + history.getOwnerUid()  +
						" IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID() );
				
				return null;
			}
			
			if ( history.getTeamId() == teamID )
			{
				return history;
			}
		}
		
		history = new TeamCustomMsgHistory();
		history.setTeamId(teamID);
		history.load();
		customHistories.add( history );
		
		return history;
	}
	
	private HistoryManager()
	{
		
	}
	
	private static volatile HistoryManager instance;
	/**
	 * GET INSTANCE
	 * 
	 * @return HistoryManager
	 */
	public static HistoryManager getInstance()
	{
		if ( instance == null )
		{
			synchronized (HistoryManager.class) 
			{
				if ( instance == null )
				{
					instance = new HistoryManager();
				}
			}
		}
		return instance;
	}
	/**
	 * RESET INSTANCE
	 */
	public static void resetInstance()
	{
		synchronized (HistoryManager.class) 
		{
			// The old cache and its history objects are dropped; later lookups reload from
			// storage.
			instance = new HistoryManager();
		}
	}
}
