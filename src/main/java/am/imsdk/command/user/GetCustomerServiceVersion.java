/*
 * Requests an app's customer-service list, sending as csver the version the client already holds.
 * Both fields are sent unchecked.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;

import im.socket.Command;

import org.json.JSONException;

/**
 * 获取客服列表及各客服的资料版本 (回复 csidverlist)
 */
public final class GetCustomerServiceVersion extends Command {

	public GetCustomerServiceVersion() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_GET_CUSTOMER_SERVICE_LIST.getValue();
	}

	public long csVersion;
	public String appKey;

	@Override
	public final void buildParams() throws JSONException {
		params.put("appkey", appKey);
		params.put("csver", csVersion);
	}
}
