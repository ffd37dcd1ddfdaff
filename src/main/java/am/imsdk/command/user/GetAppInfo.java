/*
 * Asks the server which customer-service account is bound to the current app key and stores that
 * uid in the app settings. buildParams sends the app key only if it passes the legality check.
 * onRecv stores the returned uid, or resets it to 0 when the reply has no kefu field, and saves
 * the settings after each change.
 */
package am.imsdk.command.user;

import am.imsdk.audio.AppSettings;
import am.imsdk.audio.ParamJudge;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;

import im.socket.Command;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取appkey相关信息
 */
public final class GetAppInfo extends Command {


	public GetAppInfo() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_GET_APP_INFO.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {

		if (!ParamJudge.isAppKeyLegal(IMMyself.getAppKey())) {
			DTLog.e("!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey()) ,IMMyself.getAppKey()=" + IMMyself.getAppKey());
			return;
		}

		params.put("appkey", IMMyself.getAppKey());
	}

	@Override
	public final void onRecv(JSONObject recvJsonObject) throws JSONException {

		// 如果当前appkey没有绑定客服,就设置为0
		if (!recvJsonObject.has("kefu")) {
			AppSettings.getInstance().setCustomerServiceUid(0);
			AppSettings.getInstance().save();
			return;
		}
		
		// 如当前appkey绑定了客服,就获取其uid
		long uid = recvJsonObject.getLong("kefu");

		// A zero kefu value is only logged and leaves the stored uid as it was, unlike a missing
		// field, which resets it to 0.
		if (0 == uid) {
			DTLog.e("uid == 0");
			return;
		}

		AppSettings.getInstance().setCustomerServiceUid(uid);
		AppSettings.getInstance().save();
	}

}
