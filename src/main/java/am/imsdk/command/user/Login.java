/*
 * Builds the login request for a user known by numeric uid. buildParams checks the uid and
 * password and looks up the custom id bound to that uid in UserManager. It then sends these with
 * the MD5 of the password, the app key and the network type. The reply and failure callbacks do
 * nothing.
 */
package am.imsdk.command.user;

import am.imsdk.audio.ParamJudge;
import am.imsdk.user.UserManager;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import im.socket.Command;

import org.json.JSONException;
import org.json.JSONObject;

public final class Login extends Command {

	public Login() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_LOGIN.getValue();
	}

	public int      netType = 0;			    // 网络类型
	
	// 发起登录的用户用uid
	public long 	uid;

	// 发起登录的用户密码
	public String 	password;
	
	public String appKey;
		
	private long  lastTime;
	
	private boolean 	pending;
	
	@Override
	public final void buildParams() throws JSONException {

		if (0 == uid) {
			DTLog.e("mUID == 0");
			return;
		}
		
		// 排查其他错误
		if (!ParamJudge.isPasswordLegal(password)) {
			DTLog.e("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}
		
		// 获得本用户在本地的customUserID
		String customUserID = UserManager.getInstance().getCustomUserID(uid);
		if (0 == customUserID.length()) {
			DTLog.e("customUserID.length() == 0");
			return;
		}

		params.put("platform", "a");
		params.put("uid", uid);
		params.put("cid", customUserID);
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
