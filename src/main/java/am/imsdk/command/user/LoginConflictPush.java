/*
 * Handles the server push saying this account has logged in elsewhere by posting a LoginConflict
 * notification, but only while the local session counts as logged in.
 */
package am.imsdk.command.user;

import am.imsdk.audio.SessionManager;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTNotificationCenter;

import im.socket.BasePushHandler;

import org.json.JSONObject;

/**
 * 登陆冲突
 */
public final class LoginConflictPush extends BasePushHandler {

	public LoginConflictPush() {
		super();
		cmdType = CommandType.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getValue();
	}

	@Override
	public final void onPush(JSONObject recvJsonObject) {

		// 如果本地的登录状态已经不是登录状态,就不发
		if (!SessionManager.getInstance().isLogined()) {
			return;
		}

		DTNotificationCenter.getInstance().postNotification("LoginConflict");
	}

	@Override
	public final void onPushError(long errorCode, JSONObject errorJsonObject) {

		// Unlike onPush, an error push posts the notification without checking the login state.
		DTNotificationCenter.getInstance().postNotification("LoginConflict");
	}
}
