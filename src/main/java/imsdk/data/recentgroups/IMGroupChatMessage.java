/*
 * Exposes one group chat message by wrapping a TeamMsg and forwarding each getter to it. When the
 * wrapped message is null, each getter logs an error and returns an empty string, 0 or false
 * instead of throwing. Unlike the private message view, getText returns the content unchanged for
 * every message type.
 */
package imsdk.data.recentgroups;

import am.imsdk.teammsg.TeamMsg;
import am.imsdk.t.DTLog;

public final class IMGroupChatMessage
{
    public static final int FAILURE = -1;
    public static final int SUCCESS = 0;
    public static final int SENDING_OR_RECVING = 1;

	private TeamMsg mTeamMsg = null;
	
	public IMGroupChatMessage(TeamMsg msg)
	{
		mTeamMsg = msg;
	}
	
	public final String getFromCustomUserID()
	{	
		if(mTeamMsg == null)
		{	
			DTLog.e("mTeamMsg == null");
			return "";	
		}	
		return mTeamMsg.getFromCustomUserId();	
	}

	public final String getGroupID()
	{	
		if(mTeamMsg == null)
		{	
			DTLog.e("mTeamMsg == null");
			return "";	
		}	
		// String.valueOf turns the team ID into text, so callers always get a String group ID
		// whatever type getTeamId returns.
		return String.valueOf(mTeamMsg.getTeamId());	
	}

	public final String getText()
	{	
		if(mTeamMsg == null)
		{	
			DTLog.e("mTeamMsg == null");
			return "";	
		}	
		return mTeamMsg.getContent();	
	}

	public final long getClientSendTime()
	{	
		if(mTeamMsg == null)
		{	
			DTLog.e("mTeamMsg == null");
			return 0;	
		}	
		return mTeamMsg.getClientSendTime();	
	}

	public final long getServerSendTime()
	{	
		if(mTeamMsg == null)
		{	
			DTLog.e("mTeamMsg == null");
			return 0;	
		}
		
		return mTeamMsg.getServerSendTime();
	}

	public final int getStatus()
	{	
		if(mTeamMsg == null)
		{	
			DTLog.e("mTeamMsg == null");
			return 0;	
		}
		
		return mTeamMsg.getState();	
	}

	public final boolean isReceivedMessage()
	{	
		if(mTeamMsg == null)
		{	
			DTLog.e("mTeamMsg == null");
			return false;	
		}
		
		return mTeamMsg.isReceived();	
	}
}
