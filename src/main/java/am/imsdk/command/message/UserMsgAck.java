/*
 * Sends a receipt for one private message, identified by its message ID and the sender's UID.
 * UserMsgHandler fills both from the received message.
 */
package am.imsdk.command.message;

import am.imsdk.command.CommandType;
import im.socket.Command;
import org.json.JSONException;

/**
 * Acknowledges a received user message.
 */
public final class UserMsgAck extends Command {

	public long msgId;
	public long fromUid;

	public UserMsgAck() {
		cmdType = CommandType.IM_CMD_IM_USER_MSG_RECEIVED.getValue();
	}

	@Override
	public void buildParams() throws JSONException {
		params.put("msgid", msgId);
		params.put("fromuid", fromUid);
	}
}
