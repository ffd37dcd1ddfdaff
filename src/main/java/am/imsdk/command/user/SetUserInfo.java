/*
 * Uploads the current user's base info and extra info, Base64 encoded, and on reply copies the
 * same plain values into the local UserInfo. Either field may be null to leave that part
 * unchanged, but at least one must be set or params stay empty.
 */
package am.imsdk.command.user;

import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import im.socket.Command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置用户信息
 */
public final class SetUserInfo extends Command {
	
	// 构造函数
	public SetUserInfo() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_SET_INFO.getValue();
	}

	// 本次想要设置的用户信息
	public  String customUserInfo;
	public  String baseInfo;


	@Override
	public final void buildParams() throws JSONException {

		if (customUserInfo == null && baseInfo == null) {
			DTLog.e("mCustomUserInfo == null && mBaseInfo == null");
			return;
		}

		if(baseInfo!=null){
			params.put("baseinfo", DTTool.getBase64EncodedString(baseInfo));
		}

		if(customUserInfo  != null) {
			params.put("exinfo", DTTool.getBase64EncodedString(customUserInfo));
		}
	}

	@Override
	public final void onRecv(JSONObject recvJsonObject) {

		// 如果返回的用户就不是当前用户
		if (UserManager.getInstance().getCurrentUID() != getSenderUID()) {
			return;
		}

		// 获得当前用户信息
		UserInfo info = UserManager.getInstance().getCurrentUser();
		
		// 更新本地信息
		if(baseInfo != null){
			info.setBaseInfo(baseInfo);
		}
		if(customUserInfo != null){
			info.setExInfo(customUserInfo);
		}

		// 存盘
		info.save();
	}


	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {
		DTLog.e("onRecvError errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
	}

	@Override
	public final void onSendFailed() {
		
	}

	@Override
	public final void onRecvTimeout() {

	}

}
