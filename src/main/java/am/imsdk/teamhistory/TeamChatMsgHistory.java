/*
 * Chat-message history of one team, stored under ITM, encoded owner UID and encoded team ID, with
 * its own suffix and base name. The constructor takes the owner from the current user.
 */
package am.imsdk.teamhistory;

import am.imsdk.user.UserManager;
import am.imsdk.t.DTTool;

public final class TeamChatMsgHistory extends TeamMsgHistory
{

	public TeamChatMsgHistory()
	{
		setOwnerUid( UserManager.getInstance().getCurrentUID() );
	}

	@Override
	public final String[] getDirNames() 
	{
		// 存储路径：ITM / 用户ID / 群ID
		return new String[]{ "ITM" , DTTool.getEncodedString( getOwnerUid()) ,
			DTTool.getEncodedString(getTeamId()) };
	}

	@Override
	public final String[] getKeyParts()
	{
		return new String[]{ "IMTeamMsg", getOwnerUid() + "", getTeamId() + "" };
	}

	@Override
	public final String getFileSuffix() 
	{
		return "ITCMH";
	}

	@Override
	public final String getFileBase()
	{
		return "IMTeamChatMsgHistory";
	}

}
