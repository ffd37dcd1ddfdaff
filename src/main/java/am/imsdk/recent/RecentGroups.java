/*
 * Keeps the current user's ordered list of group ID strings as a process-wide singleton, persisted
 * through JsonFileStore using the directory, key, suffix and base name it supplies. The
 * constructor binds the list to the current UID and calls load() only when that UID is positive;
 * otherwise the list starts empty with ownerUid 0. toJson and fromJson map ownerUid and the list
 * to the "mUID" and "mGroupIDsList" fields. Public callers put IDs at the front with
 * addGroupIdFirst, remove them, test membership or read the live list.
 */
package am.imsdk.recent;

import am.imsdk.audio.ParamJudge;
import am.imsdk.persist.JsonFileStore;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecentGroups extends JsonFileStore
{
	private long ownerUid;
	/**
	 * Raw list of String IDs. addGroupIdFirst puts IDs at index 0, and the add methods check
	 * contains before adding, so they never insert an ID twice.
	 */
	private ArrayList groupIds;
	
	public RecentGroups()
	{
		groupIds = new ArrayList();
		
		// Without a logged-in user (UID 0 or less) nothing is loaded and ownerUid stays 0.
		if ( UserManager.getInstance().getCurrentUID() > 0 )
		{
			ownerUid = UserManager.getInstance().getCurrentUID();
			load();
		}
	}
	
	private boolean addGroupId( String groupID )
	{
		if ( !ParamJudge.isGroupIDLegal(groupID) )
		{
			DTLog.e( "!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID );
			
			return false;
		}
		
		// The empty check runs after the legality check and logs its own message.
		if ( groupID.length() == 0 )
		{
			DTLog.e( "groupID.length() == 0" );
			
			return false;
		}
		
		if ( groupIds.contains( groupID ) )
		{
			return false;
		}
		
		groupIds.add( groupID );
		
		return true;
	}
	
	/**
	 * Appends each ID not yet present, in input order. It returns true only if at least one was
	 * added. Example: list [a] and input [a, b, b] give [a, b] and true. Empty input returns false
	 * at once.
	 */
	private boolean addGroupIds( ArrayList aryGroupIDs )
	{
		if ( aryGroupIDs.size() == 0 )
		{
			return false;
		}
		
		boolean isChanged = false;
		for ( Iterator it = aryGroupIDs.iterator(); it.hasNext(); )
		{
			String groupID = (String)it.next();
			if ( !groupIds.contains( groupID ) )
			{
				groupIds.add( groupID );
				
				isChanged = true;
			}
		}
		
		return isChanged;
	}
	
	/**
	 * Index 0 makes this the newest entry. An ID already present moves there and the call
	 * returns false.
	 */
	public final boolean addGroupIdFirst( String groupID )
	{
		if ( !ParamJudge.isGroupIDLegal(groupID) )
		{
			DTLog.e( "!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID );
			
			return false;
		}
		
		// remove reports whether the ID was there, and the ID is then reinserted at 0. Example:
		// [x, y, z] with z gives [z, x, y] and false.
		boolean listed = groupIds.remove( groupID );
		
		groupIds.add( 0, groupID );
		
		return !listed;
	}
	
	@SuppressWarnings( "unused" )
	private String getGroupIdAt( int index )
	{
		// Out-of-range indexes are logged and yield "" instead of an exception.
		if ( index < 0 )
		{
			DTLog.e( "index < 0" );
			
			return "";
		}
		
		if ( index >= groupIds.size() )
		{
			DTLog.e( "index >= mGroupIDsList.size()" );
			
			return "";
		}
		
		return (String)groupIds.get( index );
	}
	
	public final boolean removeGroupId( String groupID )
	{
		if ( !ParamJudge.isGroupIDLegal(groupID) )
		{
			DTLog.e( "!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID );
			
			return false;
		}
		
		if ( !groupIds.contains( groupID ) )
		{
			return false;
		}
		
		groupIds.remove( groupID );
		
		return true;
	}
	
	public final boolean containsGroupId( String groupID )
	{
		if ( !ParamJudge.isGroupIDLegal(groupID) )
		{
			DTLog.e( "!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID );
			
			return false;
		}
		
		return groupIds.contains( groupID );
	}
	
	@SuppressWarnings( "unused" )
	private boolean clearGroupIds()
	{
		if ( groupIds.size() == 0 )
		{
			return false;
		}
		
		groupIds.clear();
		
		return true;
	}
	
	/**
	 * Returns the live list, not a copy. Changes made through it alter what toJson writes.
	 */
	public final ArrayList getGroupIds()
	{
		return groupIds;
	}
	
	@SuppressWarnings( "unused" )
	private void setOwnerUid( long uid )
	{
		// A different UID empties the list but does not reload it. The same UID keeps it as is.
		if ( ownerUid == uid )
		{
			return;
		}
		
		ownerUid = uid;
		
		groupIds.clear();
	}
	
	@SuppressWarnings( "unused" )
	private boolean replaceGroupIds( ArrayList aryGroupIDs )
	{
		// Returns false when both lists are empty. When the sizes match, it compares element by
		// element and returns false if the order is identical. Example: [a, b] against [b, a]
		// triggers a replace. Legality is only checked in this same-size pass.
		if ( aryGroupIDs.size() == 0 && groupIds.size() == 0 )
		{
			return false;
		}
		
		boolean isRequiredReplace = false;
		
		if ( groupIds.size() == aryGroupIDs.size() )
		{
			for ( int i = 0; i < aryGroupIDs.size(); ++i )
			{
				if ( !ParamJudge.isGroupIDLegal( (String)aryGroupIDs.get(i) ) )
				{
					DTLog.e( "!IMParamJudge.isGroupIDLegal(aryGroupIDs.get(i)),aryGroupIDs.get(i)=" + aryGroupIDs.get(i) );
					return false;
				}
				
				if ( !((String)aryGroupIDs.get(i)).equals( groupIds.get(i) ) )
				{
					isRequiredReplace = true;
					break;
				}
			}
			
			if ( !isRequiredReplace )
			{
				return false;
			}
		}
		
		groupIds.clear();
		
		for ( Iterator it = aryGroupIDs.iterator(); it.hasNext(); )
		{
			String groupID = (String)it.next();
			
			// A repeated ID in the input is logged and the call returns false.
			if ( groupIds.contains( groupID ) )
			{
				DTLog.e( "mGroupIDsList.contains(groupID) groupID=" + groupID );
				
				return false;
			}
			
			groupIds.add( groupID );
		}
		
		return true;
	}
	
	@SuppressWarnings( "unused" )
	private long getOwnerUid()
	{
		return ownerUid;
	}

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed object.
	 */
	private static volatile RecentGroups instance;
	/**
	 * GET INSTANCE
	 * 
	 * @return RecentGroups
	 */
	public static RecentGroups getInstance()
	{
		if ( instance == null )
		{
			synchronized (RecentGroups.class)
			{
				if ( instance == null )
				{
					instance = new RecentGroups();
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
		// Unlike getInstance, this always builds a new object, which reads the current UID again
		// and loads that user's data.
		synchronized (RecentGroups.class)
		{
			instance = new RecentGroups();
		}
	}

	@Override
	public final String[] getDirNames() 
	{
		// The encoded owner UID in the path separates users' files. TeamChatMsgHistory uses the
		// same "ITM" top directory.
		return new String[]{ "ITM" , DTTool.getEncodedString(ownerUid) };
	}

	@Override
	public final String[] getKeyParts()
	{
		return new String[]{ "IMTeamMsg", ownerUid + "" };
	}

	@Override
	public final String getFileSuffix()
	{
		return "IRG";
	}

	@Override
	public final String getFileBase()
	{
		return "IMRecentGroups";
	}

	@Override
	public final String toJson()
	{
		// 1. 创建一个JSONObject实例
		JSONObject object = new JSONObject();
		
		try 
		{
			object.put( "mUID" , ownerUid );
			// JSONArray wraps the ID collection so it serialises as a JSON array.
			object.put( "mGroupIDsList" , new JSONArray( groupIds ) );
		}
		catch (Exception e) 
		{
			DTLog.e(e.toString());
		}
		return object.toString();
	}

	@Override
	public final void fromJson( JSONObject object )
	{
		if ( object == null )
			return ;

		try
		{
			if ( object.has("mUID") )
			{
				ownerUid = object.getLong( "mUID" );
			}
			JSONArray array;
			if (object.has("mGroupIDsList") )
			{
				array = object.getJSONArray("mGroupIDsList");
				// A missing or empty array leaves the current list untouched; a non-empty one
				// replaces it entirely. Parse errors are logged and keep whatever was read before
				// them.
				if ( array != null && array.length() > 0 )
				{
					groupIds.clear();
					for(int i = 0; i < array.length(); i++)
					{
						groupIds.add( array.getString(i) );
					}
				}
			}
		}
		catch (Exception e)
		{
			DTLog.e(e.toString());
		}
	}
	@Override
	public final void reset() 
	{
		
	}

}
