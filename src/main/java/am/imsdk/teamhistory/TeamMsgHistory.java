/*
 * Holds one team's ordered list of message keys, newest at index 0, together with owner UID, team
 * ID and unread count, persisted as JSON through JsonFileStore. Keys take three forms: "R_" plus a
 * received message ID, "S_" plus a sent message ID, or a bare client send time for a message not
 * yet confirmed as sent. New keys are prepended. Once a message ID is known, replaceWithSentKey
 * swaps the bare key for an "S_" key at the same position. getMsgAt turns a key back into a
 * message through TeamMsgManager. The base storage-name methods return null, and subclasses supply
 * them.
 */
package am.imsdk.teamhistory;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.teammsg.TeamMsgManager;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamMsgHistory  extends JsonFileStore
{
	private long ownerUid;
	private long teamId;
	private long unreadCount;
	/**
	 * Raw list of String keys in the three forms above.
	 */
	private ArrayList msgKeys = new ArrayList();
	
	private static final String R_ = "R_";
	private static final String S_ = "S_";
	
	@Override
	public String[] getDirNames() 
	{
		return null;
	}
	@Override
	public String[] getKeyParts() 
	{
		return null;
	}
	@Override
	public String getFileSuffix() 
	{
		return null;
	}
	@Override
	public String getFileBase()
	{
		return null;
	}
	

	@Override
	public final String toJson()
	{
		// 1. 创建一个JSONObject实例
		JSONObject object = new JSONObject();
		
		try 
		{
			object.put( "mUID" , ownerUid );
			object.put( "mTeamID" , teamId);
			object.put( "mUnreadMessageCount", unreadCount);
			object.put( "mAryTeamMsgKeys" ,new JSONArray(msgKeys) );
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
			if ( object.has("mTeamID") )
			{
				teamId = object.getLong( "mTeamID" );
			}
			if ( object.has("mUnreadMessageCount") )
			{
				unreadCount = object.getLong( "mUnreadMessageCount" );
			}
			JSONArray array;
			if (object.has("mAryTeamMsgKeys") )
			{
				array = object.getJSONArray("mAryTeamMsgKeys");
				// An empty array keeps the existing keys; a non-empty one replaces them.
				if ( array != null && array.length() > 0 )
				{
					msgKeys.clear();
					for(int i = 0; i < array.length(); i++)
					{
						msgKeys.add(array.getString(i));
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

	public final void prependReceivedKey( long recvMsgID )
	{
		// Example: ID 42 becomes "R_42" at index 0. There is no duplicate check.
		msgKeys.add( 0 , R_ + recvMsgID );
	}
	
	public final void prependPlainKey( long sendMsgClientSendTime )
	{
		msgKeys.add( 0 , sendMsgClientSendTime + "" );
	}
	
	// 替换为已发送的key
	public final void replaceWithSentKey( TeamMsg msg )
	{
		if ( msg.getClientSendTime()==0 )
		{
			DTLog.e( "teamMsg.mClientSendTime == 0" );
			return;
		}
		
		if ( msg.getMsgId() == 0 )
		{
			DTLog.e( "teamMsg.mMsgID == 0" );
			return;
		}
		
		// 如果找到了，替换为S_的
		for ( int i = msgKeys.size() - 1; i >= 0; --i )
		{
			String key = (String)msgKeys.get(i);
			
			if ( key.startsWith( R_ ) || key.startsWith( S_ ) )
			{
				continue;
			}
			
			long keyClientSendTime = Long.parseLong( key );
			
			if ( keyClientSendTime == msg.getClientSendTime() )
			{
				msgKeys.remove( i );
				msgKeys.add( i , S_ + msg.getMsgId() );
				
				return;
			}
		}
		
		// 如果没找到，在最前面添加
		msgKeys.add( 0 , S_ + msg.getMsgId() );
	}
	
	/**
	 * Same in-place swap as replaceWithSentKey, but it takes raw values and skips the zero checks.
	 */
	private void replaceKeyWithSent( long clientSendTime, long msgID )
	{
		// 如果找到了，替换为S_的
		for ( int i = msgKeys.size() - 1; i >= 0; --i )
		{
			String key = (String)msgKeys.get(i);
			
			if ( key.startsWith( R_ ) || key.startsWith( S_ ) )
			{
				continue;
			}
			
			long keyClientSendTime = Long.parseLong( key );
			
			if ( keyClientSendTime == clientSendTime )
			{
				msgKeys.remove( i );
				msgKeys.add( i , S_ + msgID );
				
				return;
			}
		}
		
		// 如果没找到，在最前面添加
		msgKeys.add( 0 , S_ + msgID );
	}
	
	public final TeamMsg getMsgAt( int index )
	{
		// An index at or past the end is logged and yields null.
		if ( index >= msgKeys.size() )
		{
			DTLog.e( "index >= mAryTeamMsgKeys.size()" );
			return null;
		}
		
		String key = String.valueOf( msgKeys.get( index ) );
		if ( key.startsWith( R_ ) )
		{// recv
			String idStr = key.substring( R_.length() );
			long msgID = Long.parseLong( idStr );
			// ID 0 is rejected in both the R_ and S_ branches.
			if ( msgID == 0 )
			{
				DTLog.e( "msgID == 0" );
				return null;
			}
			return TeamMsgManager.getInstance().getRecvMsg( teamId, msgID );
		}
		else if ( key.startsWith( S_ ) )
		{// sent
			String idStr = key.substring( S_.length() );
			long msgID = Long.parseLong( idStr );
			if ( msgID == 0 )
			{
				DTLog.e( "msgID == 0" );
				return null;
			}
			
			return TeamMsgManager.getInstance().getSentMsg( teamId ,msgID );
		}
		else
		{// 以客户端发送时间为key，尚未确认发送成功
			long clientSendTime = Long.parseLong( key );
			if ( clientSendTime == 0 )
			{
				DTLog.e( "clientSendTime == 0" );
				return null;
			}
			
			// A bare key means the message is still pending, so a send message is built from the
			// team and client time.
			return TeamMsgManager.getInstance().createSendMsg( teamId , clientSendTime );
		}
	}
	
	public final String getNotificationKey()
	{
		if ( teamId == 0 )
		{
			DTLog.e( "mTeamID == 0" );
			return "";
		}
		return "newTeamMsgNotificationKey:" + teamId;
	}
	
	public final int getKeyCount()
	{
		return msgKeys.size();
	}
	
	public final int indexOfMsg( TeamMsg msg )
	{
		// Mirrors the key forms. A sent message whose ID is still 0 is found by its bare time key.
		// Returns -1 when absent.
		if ( msg.isReceived() )
		{
			return msgKeys.indexOf( R_ + msg.getMsgId() );
		}
		else
		{// send
			if ( msg.getMsgId() != 0 )
			{
				return msgKeys.indexOf( S_ + msg.getMsgId() );
			}
			else
			{
				return msgKeys.indexOf( msg.getClientSendTime() + "" );
			}
		}
	}
	
	public final long getOwnerUid()
	{
		return ownerUid;
	}
	
	public final void setOwnerUid(long ownerUid)
	{
		this.ownerUid = ownerUid;
	}
	
	public final long getTeamId() 
	{
		return teamId;
	}
	
	public final void setTeamId(long teamId) 
	{
		this.teamId = teamId;
	}
	
	public final long getUnreadCount() 
	{
		return unreadCount;
	}
	
	public final void setUnreadCount(long unreadCount) 
	{
		this.unreadCount = unreadCount;
	}
	
	/**
	 * Returns the live key list; changes made through it are what toJson writes.
	 */
	public final ArrayList getMsgKeys()
	{
		return msgKeys;
	}
}
