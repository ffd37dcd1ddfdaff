/*
 * Removes a user from the friend list or the blacklist on the server and locally. The list is
 * selected with AddWhiteBlackMember.ListType and defaults to Friends. Unlike adding, removal
 * changes only the selected list, and that list is saved only when removeUid returns true.
 */
package am.imsdk.c.team;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

import im.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.f.relation.Blacklist;
import am.imsdk.f.relation.FriendList;

public final class RemoveTeamMemberFromList extends Command {
	public AddWhiteBlackMember.ListType listType;
	public long uid;

	public RemoveTeamMemberFromList() {
		this.listType = AddWhiteBlackMember.ListType.Friends;
		this.cmdType = CommandType.IM_CMD_TEAM_DEL_MEMBER_FROM_WB.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {
		if (this.uid == 0L) {
			DTLog.e("mUID == 0");
		}
		// The type is sent with the same code as when adding: 1 for Friends, 2 for BlackList.
		this.params.put("type", this.listType.getValue());
		this.params.put("uid", this.uid);
	}

	@Override
	public final void onRecv(JSONObject jsonObject) throws JSONException {

		switch (this.listType) {
		case Friends: {
			// The blacklist is left as it is here; only the selected list changes.
			if (FriendList.getInstance().removeUid(this.uid)) {
				FriendList.getInstance().save();
			}

			break;
		}

		case BlackList: {

			if (Blacklist.getInstance().removeUid(this.uid)) {
				Blacklist.getInstance().save();
			}
		}
		}


	}
}
