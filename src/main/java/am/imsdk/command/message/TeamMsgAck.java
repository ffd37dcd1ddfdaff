/*
 * Sends a receipt for one team message, identified by message ID and team ID. Both are sent
 * unchanged, even when left at 0.
 */
package am.imsdk.command.message;

import am.imsdk.command.CommandType;
import im.socket.Command;
import org.json.JSONException;

/**
 * Acknowledges a received team message.
 */
public final class TeamMsgAck extends Command {

	public long msgId;
	public long teamId;

	public TeamMsgAck() {
		cmdType = CommandType.IM_CMD_IM_TEAM_MSG_RECEIVED.getValue();
	}

	@Override
	public void buildParams() throws JSONException {
		params.put("msgid", msgId);
		params.put("teamid", teamId);
	}
}
