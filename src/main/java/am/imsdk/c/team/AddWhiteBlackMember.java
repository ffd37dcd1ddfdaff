/*
 * Adds a user to the friend list or the blacklist on the server, then applies the same change
 * locally. listType defaults to Friends. buildParams rejects uid 0 and the current user's own uid.
 * onRecv keeps the two local lists apart: adding to one removes the uid from the other, and a list
 * is saved only when its add or remove returns true.
 */
package am.imsdk.c.team;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

import im.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.f.relation.Blacklist;
import am.imsdk.f.relation.FriendList;
import am.imsdk.user.UserManager;

public final class AddWhiteBlackMember extends Command {
	/**
	 * getValue is the number sent as "type": Friends is 1 and BlackList is 2.
	 */
	public enum ListType {
		Friends(1), BlackList(2);

		private final int value;

		ListType(int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}
	}

	public ListType listType;
	public long uid;

	public AddWhiteBlackMember() {
		this.listType = ListType.Friends;
		this.cmdType = CommandType.IM_CMD_TEAM_ADD_MEMBER_2_WB.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {
		if (this.uid == 0L) {
			DTLog.e("mUID == 0");
			return;
		}
		// A user cannot put their own uid on either list.
		if (this.uid == UserManager.getInstance().getCurrentUID()) {
			DTLog.e("mUID == IMUsersMgr.getInstance().getMySelfUID() , mUID=" + this.uid);
			return;
		}

		this.params.put("uid", this.uid);
		this.params.put("type", this.listType.getValue());
	}

	@Override
	public final void onRecv(JSONObject jsonObject) throws JSONException {
		switch (this.listType) {
		case Friends: {
			if (FriendList.getInstance().addUid(uid)) {
				FriendList.getInstance().save();
			}

			// A new friend is taken off the blacklist, so the uid ends up in at most one list.
			if (Blacklist.getInstance().removeUid(uid)) {
				Blacklist.getInstance().save();
			}
		}

			break;
		case BlackList: {
			if (Blacklist.getInstance().addUid(uid)) {
				Blacklist.getInstance().save();
			}

			// A newly blacklisted uid is dropped from the friend list, which mirrors the Friends
			// case.
			if (FriendList.getInstance().removeUid(uid)) {
				FriendList.getInstance().save();
			}
		}
			break;
		}
	}
}
