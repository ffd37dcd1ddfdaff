/*
 * Builds the account registration request from a custom id, password and app key. No reply
 * handling is defined here, so responses go to the base Command.
 */
package am.imsdk.command.user;

import am.imsdk.audio.ParamJudge;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import im.socket.Command;

import org.json.JSONException;

public final class Register extends Command {

	// 存储发起注册的用户的customUserID
	public String customUserId;

	// 存储发起注册的用户的密码
	public String password;

	// 存储发起注册的用户所属的appKey
	public String appKey;

	// 构造函数
	public Register() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_REGISTER.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {

		// 排除其他错误
		if(!ParamJudge.isCustomUserIDLegal(customUserId) 
			&& (customUserId != null && customUserId.length() != 0)){
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(mCustomUserID)"
					+ " && mCustomUserID != null && mCustomUserID"
					+ ".length() != 0");
			return;
		}
		if (!ParamJudge.isPasswordLegal(password)) {
			DTLog.e("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}

		params.put("platform", "a");
		if (customUserId != null && customUserId.length() != 0)
		{
			params.put("cid", customUserId);
		}
		// The password is sent as its MD5 hash.
		if (password != null && password.length() != 0)
		{
			params.put("password", DTTool.getMD5String(password));
		}
		params.put("appkey", appKey);
		
	}
}
