/*
 * Asks for the UIDs on one of the user's lists by sending the ListType's value as type; the
 * default is the friends list.
 */
package am.imsdk.command.team;

import am.imsdk.c.team.AddWhiteBlackMember;
import am.imsdk.command.CommandType;

import im.socket.Command;

import org.json.JSONException;

/**
 * 获取好友列表或黑名单的uid (回复 uidlist)
 */
public final class GetListUids extends Command {

	public AddWhiteBlackMember.ListType listType = AddWhiteBlackMember.ListType.Friends;

	public GetListUids() {
		super();
		this.cmdType = CommandType.IM_CMD_TEAM_GET_MEMBER_FROM_WB.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {
		params.put("type", listType.getValue());
	}
}
