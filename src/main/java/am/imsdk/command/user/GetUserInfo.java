/*
 * Fetches chosen properties of a set of users from the server and writes them into the local
 * UserInfo records. Callers add uids and property names before sending, and buildParams sends both
 * lists. onRecv reads infolist, fetches or creates each user's record by the item's uid, and
 * applies only the properties that were requested. A record is saved once per item, and only if a
 * property changed it. A malformed item or a mismatched custom id stops the rest of the reply from
 * being processed.
 */
package am.imsdk.command.user;

import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import im.socket.Command;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户信息
 */
public final class GetUserInfo extends Command {

	private ArrayList<Long> uidList = new ArrayList<Long>();				// 用户ID列表

	/**
	 * A zero uid is rejected and repeats are ignored, so uidList holds distinct non-zero ids.
	 */
	public void addUid(long uid) {
		if (0 == uid) {
			DTLog.e("0 == uid");
			return;
		}
		
		if (!uidList.contains(uid)) {
			uidList.add(uid);
		}
	}

	private ArrayList<String> propertyList = new ArrayList<String>();		// 该用户的不同类别的信息列表，如果不指定属性表，就表示获取不了任何东西。

	/**
	 * Keeps propertyList free of duplicates; onRecv reads only the properties that appear in it.
	 */
	public void addProperty(String property) {
		for (Iterator iterator = propertyList.iterator(); iterator.hasNext();) {
			Object tmpObject = iterator.next();
			if (tmpObject instanceof String) {
				String tmpString = (String) tmpObject;
				if (tmpString.equals(property)) {
					return;
				}
			} else {
				DTLog.e("!(string instanceof String)");
				return;
			}
		}
		
		propertyList.add(property);
	}
	
	public GetUserInfo() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_GET_INFO.getValue();
	}

	@Override
	public final void buildParams() throws JSONException {
		
		// 排查错误
		if (0 == uidList.size()) {
			DTLog.e("mAryUIDs.size() == 0");
			return;
		}
		
		if (0 == propertyList.size()) {
			DTLog.e("mAryProperties.size() == 0");
			return;
		}
		
		// 设置参数
		params.put("uidlist", new JSONArray(uidList));
		params.put("propertylist",new JSONArray(propertyList));
	}

	@Override
	public final void onRecv(JSONObject recvJsonObject) throws JSONException {
		
		DTLog.d("recvJsonObject=" + recvJsonObject);

		JSONArray jsonArray = recvJsonObject.getJSONArray("infolist");

		if (!(jsonArray instanceof JSONArray)) {
			DTLog.e("!(jsonArray instanceof JSONArray)");
			return;
		}
		
		// A count mismatch is only a warning, because items are matched by their own uid field and
		// not by position.
		if (jsonArray.length() != uidList.size()) {
			DTLog.w("jsonArray.length() != mAryUIDs.size(),"
					+ jsonArray.length() + "," + uidList.size());
		}

		for (int i = 0; i < jsonArray.length(); i++) {

			JSONObject object = null;

			try {
				object = jsonArray.getJSONObject(i);
			} catch (JSONException e) {

				e.printStackTrace();
				DTLog.e("jsonArray.getJSONObject is error! jsonArray="
						+ jsonArray + " i=" + i);
				return;
			}

			if (!(object instanceof JSONObject)) {
				DTLog.e("!(object instanceof JSONObject)");
				return;
			}

			long uid = 0;
			try {
				uid = object.getLong("uid");
			} catch (JSONException e) {

				e.printStackTrace();
				DTLog.e("object.getLong error! object=" + object);

				return;
			}

			// 获取该用户的信息对象
			UserInfo userInfo = UserManager.getInstance().getOrCreateUser(uid);

			boolean shouldSave = false;
			
			// 处理customUserID
			if (this.propertyList.contains("cid")) {
				String customUserID = "";
				try {
					customUserID = object.getString("cid");
				} catch (JSONException e) {

					e.printStackTrace();
					DTLog.e("object.getString is error! object=" + object
							+ "\n" + e.toString());

					return;
				}

				if (customUserID.length() == 0) {
					DTLog.e("customUserID.length() == 0");
					return;
				}

				String localCustomUserID = UserManager.getInstance()
						.getCustomUserID(uid);
				if (localCustomUserID.length() > 0) {
					if (!customUserID.equals(localCustomUserID)) {
						DTLog.e("!customUserID.equals(localCustomUserID)");
						return;
					}
				} else {
					UserManager.getInstance().bindCustomUserID(customUserID,
							uid);
					UserManager.getInstance().save();
				}
			}

			// 设置基本信息
			if (propertyList.contains("baseinfo")) {

				String baseInfo = null;
				try {
					baseInfo = object.getString("baseinfo");
				} catch (JSONException e) {

					e.printStackTrace();
					DTLog.e("object.getString is error! object=" + object);

					return;
				}

				// Base info arrives Base64 encoded and is stored decoded.
				if (baseInfo != null) {
					userInfo.setBaseInfo(DTTool.getBase64DecodedString(baseInfo));
					shouldSave = true;
				}
			}

			// 设置拓展用户信息
			if (propertyList.contains("exinfo")) {
				
				// A missing exinfo counts as empty rather than as an error. The stored extra info
				// is then cleared, and a CustomUserInfoUpdated notification still goes out with
				// the user's custom id.
				String info = null;
				try {
					info = object.getString("exinfo");
				} catch (JSONException e) {
					
				}

				if (null == info) {
					info = "";
				}
				
				if (info.length() > 0) {
					info = DTTool.getBase64DecodedString(info);
				}
				
				userInfo.setExInfo(info);

				shouldSave = true;

				// 发布通告
				DTNotificationCenter.getInstance().postNotification("CustomUserInfoUpdated", userInfo.getCustomUserID());
			}

			// 设置拓展用户信息版本号
			if (propertyList.contains("v")) {

				// A non-numeric v leaves 0, which is not stored. A missing v makes get throw,
				// which stops processing the reply.
				long exinfoVerLong = 0;
				try {
					if (object.get("v") instanceof Number) {
						exinfoVerLong = object.getLong("v");
					}
				} catch (JSONException e) {

					e.printStackTrace();
					DTLog.e("object.getLong is error! object=" + object);

					return;
				}

				if (exinfoVerLong != 0) {
					userInfo.setExInfoVersion(exinfoVerLong);
					shouldSave = true;
				}
			}

			// The base info version bv is handled the same way as v.
			if (propertyList.contains("bv")) {
				long baseinfoVerLong = 0;
				try {
					if (object.get("bv") instanceof Number) {
						baseinfoVerLong = object
								.getLong("bv");
					}
				} catch (JSONException e) {

					e.printStackTrace();
					DTLog.e("object.getLong is error! object=" + object);

					return;
				}

				if (baseinfoVerLong != 0) {
					userInfo.setBaseInfoVersion(baseinfoVerLong);
					shouldSave = true;
				}
			}

			// Saves only when something was set. A cid-only item is persisted through UserManager
			// above instead.
			if (shouldSave) {
				userInfo.save();
			}
		}
	}
}
