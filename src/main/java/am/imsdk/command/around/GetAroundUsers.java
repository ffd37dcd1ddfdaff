/*
 * Sends a query for users near a location, in the given mode.
 */
package am.imsdk.command.around;

import am.imsdk.command.CommandType;

import im.socket.Command;

import org.json.JSONException;

/**
 * 获取周边用户 (回复 userlocations)
 */
public final class GetAroundUsers extends Command {

	public double longitude;
	public double latitude;
	public int mode;

	public GetAroundUsers() {
		super();
		this.cmdType = CommandType.IM_CMD_AROUND_GET_AROUND_USER_LOCATION.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {
		// Longitude goes out as xpos and latitude as ypos, and none of the three values is
		// range-checked.
		params.put("xpos", longitude);
		params.put("ypos", latitude);
		params.put("mode", mode);
	}
}
