/*
 * Builds an account request keyed by custom user id rather than uid, so, unlike Login, no local
 * uid binding is needed first. buildParams checks the id and password, then sends the login flag,
 * the platform tag, the id, the password's MD5, the app key and the network type. All reply
 * callbacks are empty.
 */
package am.imsdk.command.user;

import am.imsdk.audio.ParamJudge;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import im.socket.Command;

import org.json.JSONException;
import org.json.JSONObject;

public final class PureLogin extends Command {

	public PureLogin() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_PURE.getValue();
	}
	
	public int      netType = 0;			    // 网络类型
	public String customUserId;
	public String password;
	public String appKey;
	public boolean login;
	
	@Override
	public final void buildParams() throws JSONException {
		if (!ParamJudge.isCustomUserIDLegal(customUserId)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(mCustomUserID) , mCustomUserID="
					+ customUserId);
			return;
		}

		if (!ParamJudge.isPasswordLegal(password)) {
			DTLog.e("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}

		// The boolean login is sent as an integer: true becomes 1 and false becomes 0.
		params.put("login", login ? 1 : 0);
		params.put("platform", "a");
		params.put("cid", customUserId);
		params.put("password", DTTool.getMD5String(password));
		params.put("appkey", appKey);
		params.put("ntype", netType);
	}
	
	@Override
	public final void onRecv(JSONObject recvJsonObject) {
		
	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {
	
	}

	@Override
	public final void onSendFailed() {
		
	}

	@Override
	public final void onRecvTimeout() {
		
	}
}
