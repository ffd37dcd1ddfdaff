/*
 * Uploads setupId to the server; GetSetupId sets this field and sends the command after storing a
 * newly received id.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;

import im.socket.Command;

import org.json.JSONException;

/**
 * 上传SetupID
 */
public final class SetSetupId extends Command {

	public SetSetupId() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_SET_SETUP_ID.getValue();
	}
	
	public long  setupId;

	@Override
	public final void buildParams() throws JSONException {
		params.put("setupid", setupId);
	}
}
