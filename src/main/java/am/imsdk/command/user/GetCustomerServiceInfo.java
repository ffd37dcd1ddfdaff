/*
 * Queries the server for details of a set of customer-service uids under a given app key and
 * brings the local customer-service cache in line with the reply. Callers add uids through addUid
 * and set appKey before sending, and buildParams sends both. onRecv walks cslist: it drops cached
 * entries the server marks as disabled and hands every other item to
 * CustomerServiceManager.updateInfo.
 */
package am.imsdk.command.user;

import am.imsdk.customerservice.CustomerServiceInfo;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;

import im.socket.Command;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	获取客服信息
 */
public final class GetCustomerServiceInfo extends Command {

	
	public GetCustomerServiceInfo() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_GET_CUSTOMER_SERVICE_INFO.getValue();
	}

	private ArrayList		uidList = new ArrayList();					// 要查询信息的客服uid列表
	/**
	 * The linear scan keeps uidList free of duplicates, so adding the same uid twice sends it only
	 * once.
	 */
	public void addUid(long uid){
		for (Iterator iterator = uidList.iterator(); iterator.hasNext(); ) {
			long tmp = (Long) iterator.next();
			if (tmp == uid) {
				return;
			}
		}
		uidList.add(uid);
	}
	
	public String appKey;				// 本次查询任务将来自于哪个appKey? 
	
		
	@Override
	public final void buildParams() throws JSONException {

		// Both checks must pass before any key goes into params; a missing app key or an empty
		// list returns with params unfilled.
		if (null == appKey || 0 == appKey.length()) {
			DTLog.w("mAppKey == null || mAppKey.length() == 0");
			return;
		}
		
		if (null == uidList || 0 == uidList.size()) {
			DTLog.e("mUIDsList == null || mUIDsList.size() == 0");
			return;
		}
		
		params.put("appkey", appKey);
		
		JSONArray jsonArray = new JSONArray(uidList);
		params.put("uidlist",jsonArray);
	}

	@Override
	public final void onRecv(JSONObject recvJsonObject) throws JSONException {

		if (!recvJsonObject.has("cslist")) {
			DTLog.i("IMCmdUserGetCustomerServiceInfo onRecv=" + recvJsonObject);
			return;
		}

		JSONArray listJsonArray = recvJsonObject.getJSONArray("cslist");

		for (int i = 0; i < listJsonArray.length(); i++) {
			JSONObject item = listJsonArray.getJSONObject(i);

			// 如果是删除客服
			if (0 == item.getLong("enable")) {

				// 获取uid
				long uid = item.getLong("uid");
				// A zero uid in a removed item ends the loop, so items after it are not processed.
				if (0 == uid) {
					DTLog.e("uid == 0");
					return;
				}

				// 获取这个客服信息
				CustomerServiceInfo customerServiceInfo = CustomerServiceManager
						.getInstance().getInfoByUid(uid);
				if (null == customerServiceInfo) {
					continue;
				}

				// 删除缓存
				CustomerServiceManager.getInstance().removeByUid(uid);
				CustomerServiceManager.getInstance().save();
				customerServiceInfo.save();
				continue;
			}

			// 否则更新客服信息
			CustomerServiceInfo customerServiceInfo = CustomerServiceManager
					.getInstance().updateInfo(item);
			if (null == customerServiceInfo) {
				DTLog.e("info == null");
				return;
			}
		}
	}
}
