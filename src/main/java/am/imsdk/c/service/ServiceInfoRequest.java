/*
 * Requests basic info for a set of service-number uids and stores what comes back. Callers add
 * uids with addUid and set appKey first; buildParams then writes both into params, or writes
 * nothing if either is missing. onRecv walks the "snlist" array and builds a ServiceNumberInfo per
 * entry. Each entry is saved, handed to ServiceNumberManager and has its cid bound to its uid, and
 * the manager is saved once after the loop.
 */
package am.imsdk.c.service;

import am.imsdk.t.DTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import im.socket.Command;
import am.imsdk.command.CommandType;
import am.imsdk.servicenumber.ServiceNumberInfo;
import am.imsdk.servicenumber.ServiceNumberManager;

/**
 * @brief 获取服务号基础信息
 * 
 */
public final class ServiceInfoRequest extends Command {

	public ServiceInfoRequest() {
		this.cmdType = CommandType.IM_CMD_SERVICE_GET_INFO.getValue();
	}

	/**
	 * Holds boxed Long uids in insertion order and becomes the "uidlist" array sent to the server.
	 */
	private ArrayList uidList = new ArrayList();

	public final void addUid(long uid) {
		// contains uses Long.equals, so calling addUid(42) twice keeps a single 42 and the sent
		// list never repeats a uid.
		if (!this.uidList.contains(uid)) {
			this.uidList.add(uid);
		}
	}

	public String appKey;

	@Override
	public final void buildParams() throws JSONException {

		// Both checks run before any put, so a missing uid list or appKey leaves params with
		// neither key.
		if (this.uidList.size() == 0) {
			DTLog.w("mAryUIDs.size() == 0");
			return;
		}
		if (this.appKey == null) {
			DTLog.w("mAppkey is null");
			return;
		}

		this.params.put("uidlist", new JSONArray(this.uidList));
		this.params.put("appkey", this.appKey);
	}

	@Override
	public final void onRecv(JSONObject jsonObject) throws JSONException {
		super.onRecv(jsonObject);

		// A response without "snlist" stores nothing and skips the manager save.
		if (!jsonObject.has("snlist")) {

			return;
		}
		JSONArray array = jsonObject.getJSONArray("snlist");

		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);

			ServiceNumberInfo info = new ServiceNumberInfo();

			// desc, fid and snname are optional and stay unset when absent.
			if (json.has("desc")) {
				info.setServiceDesc(json.getString("desc"));
			}

			if (json.has("fid")) {
				info.setServiceFileId(json.getString("fid"));
			}

			if (json.has("snname")) {
				info.setServiceName(json.getString("snname"));
			}

			// cid and uid are required; if either is missing, getString or getLong throws
			// JSONException, the loop stops and the final manager save is not reached.
			info.setServiceId(json.getString("cid"));
			info.setUid(json.getLong("uid"));

			// 更新到数据库，并且绑定id
			info.save();
			ServiceNumberManager.getInstance().updateInfo(info);
			ServiceNumberManager.getInstance().bindCustomUserId(json.getString("cid"), json.getLong("uid"));

		}

		ServiceNumberManager.getInstance().save();
	}
}
