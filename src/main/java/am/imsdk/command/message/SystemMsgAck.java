/*
 * Tells the server that the system message with systemMsgId was received. The ID is sent as it is,
 * with no check for 0.
 */
package am.imsdk.command.message;

import am.imsdk.command.CommandType;
import im.socket.Command;
import org.json.JSONException;

/**
 * Acknowledges a received system message.
 */
public final class SystemMsgAck extends Command {

	public long systemMsgId;

	public SystemMsgAck() {
		cmdType = CommandType.IM_CMD_IM_SYSTEM_MSG_RECEIVED.getValue();
	}

	@Override
	public void buildParams() throws JSONException {
		params.put("systemmsgid", systemMsgId);
	}
}
