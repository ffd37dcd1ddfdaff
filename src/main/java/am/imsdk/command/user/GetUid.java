/*
 * Turns custom user ids into numeric uids and records each pairing in the manager that owns that
 * kind of account. Callers add ids with addCustomUserId, and buildParams sends them with the app
 * key as cidlist. onRecv pairs the returned uidlist with the sent ids by position and fills the
 * public uidList. A count mismatch, zero uid or empty id stops processing, leaving uidList with
 * only the uids handled before it.
 */
package am.imsdk.command.user;

import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.servicenumber.ServiceNumberManager;
import am.imsdk.user.UserManager;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;

import im.socket.Command;

import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据customUserIDList,获取uidList
 */
public final class GetUid extends Command {

	public GetUid() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_GET_UID.getValue();
	}

	private ArrayList<String> customUserIdList = new ArrayList<String>();	// 客户端ID列表

	public void addCustomUserId(String customUserID){
		
		// Duplicates are dropped so that each id appears once and positions line up with the
		// server's reply.
		if (customUserIdList.contains(customUserID)) {
			return;
		}
		
		customUserIdList.add(customUserID);
	}
	
	public ArrayList uidList = new ArrayList<Long>();				// 用户ID列表

	@Override
	public final void buildParams() throws JSONException {
		if (0 == customUserIdList.size()) {
			DTLog.e("mCustomUserIDsList.size() == 0");
			return;
		}

		params.put("appkey", IMMyself.getAppKey());
		JSONArray jsonArray = new JSONArray(customUserIdList);
		params.put("cidlist", jsonArray);
	}

	@Override
	public final void onRecv(JSONObject recvJsonObject) throws JSONException {

		JSONArray jsonArray = recvJsonObject.getJSONArray("uidlist");
		if (jsonArray.length() != customUserIdList.size()) {
			/*
			 * 同时只发一条命令,理论上,应该保证本命令中mCustomUserIDsList的个数和服务器返回的信息数
			 * 一一对应
			 */
			DTLog.e("jsonArray.length() != mCustomUserIDsList.size()");
			return;
		}

		// Cleared before filling, so a repeated reply does not add to earlier results.
		uidList.clear();
		for (int i = 0; i < jsonArray.length(); i++) {

			// 解析获得uid
			long uid = 0;
			try {
				uid = jsonArray.getLong(i);
			} catch (JSONException e) {

				e.printStackTrace();
				DTLog.e("jsonArray.getLong error! jsonArray="
						+ jsonArray);

				return;
			}

			if (0 == uid) {
				DTLog.e("uid == 0");
				return;
			}

			// 获取对应的customUserID
			Object object = customUserIdList.get(i);

			if (!(object instanceof String)) {
				DTLog.e("!(customUserID instanceof String)");
				return;
			}

			String customUserID = (String)object;

			if (0 == customUserID.length()) {
				DTLog.e("customUserID.length() == 0");
				return;
			}

			// 按uid的低4位区分客服、服务号和普通用户
			if ((uid & 0x0000000f) == 6) {
				DTLog.i("(uid & 0x000f) == 6 , uid=" + uid);
				CustomerServiceManager.getInstance().bindCustomUserId(customUserID, uid);
				CustomerServiceManager.getInstance().save();
			}
			else if ((uid & 0x0000000f) == 8) {
				ServiceNumberManager.getInstance().bindCustomUserId(customUserID, uid);
				ServiceNumberManager.getInstance().save();
			}
			else {
				UserManager.getInstance().bindCustomUserID(customUserID, uid);
				UserManager.getInstance().save();
			}
			
			uidList.add(uid);
		}
	}

	/**
	 * The error, send-failure and timeout paths only log, and uidList keeps whatever it held.
	 */
	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {
		DTLog.e("onRecvError errorCode=" + errorCode + " errorJsonObject="
				+ errorJsonObject);
	}

	@Override
	public final void onSendFailed() {
		DTLog.e("onSendFailed");
	}

	@Override
	public final void onRecvTimeout() {
		DTLog.e("onRecvTimeout");
	}
}
