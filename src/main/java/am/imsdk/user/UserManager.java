/*
 * Provides a process-wide singleton that maps UIDs to custom user IDs in both directions, caches
 * UserInfo objects by UID, and saves the two maps plus a version number as JSON through the
 * JsonFileStore overrides. bindCustomUserID writes both maps, and the lookup methods read them,
 * except that the reserved ID "#CustomerService" and the customer-service UID from AppSettings are
 * matched before the maps are consulted. getOrCreateUser returns the cached UserInfo for a UID or
 * creates, loads and caches one; the current-user helpers turn IMMyself's custom ID into a UID and
 * use the same path.
 */
package am.imsdk.user;

import am.imsdk.audio.AppSettings;
import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户管理类
 */
public final class UserManager extends JsonFileStore {
	
	/**
	 * key=uid, value=customUserID
	 * 
	 */
	private HashMap uidToCustomIDs = new HashMap();
	
	/**
	 * key=customUserID, value=uid
	 * 
	 */
	private HashMap customIDToUIDs = new HashMap();

	/**
	 * 版本号
	 */
	private long versionNumber;
	/**
	 * In-memory cache of UserInfo objects, searched linearly; toJson does not write it, so a new
	 * instance starts with it empty.
	 */
	private ArrayList users = new ArrayList();

	/**
	 * UserManager单例实例
	 */
	private static volatile UserManager instance = null;
	
	/**
	 * 获取UserManager类单例实例
	 * @return UserManager实例
	 */
	public static UserManager getInstance() {
		// Double-checked locking; the field is volatile so that another thread never sees a partly
		// built instance.
		if(UserManager.instance == null) {
			synchronized(UserManager.class) {
				if(UserManager.instance == null) {
					UserManager.instance = new UserManager();
				}
			}
		}
		
		return UserManager.instance;
	}
	
	/**
	 * 重置instance单例
	 */
	public static void resetInstance() {
		synchronized(UserManager.class) {
			// The new instance has its own maps and user cache, so UserInfo objects cached before
			// are no longer returned by getOrCreateUser; callers still holding the old reference
			// keep using it.
			UserManager.instance = new UserManager();
		}
		
	}

/*------------------------------------Storage model implement-------------------------------------*/
	
	@Override
	public final String[] getDirNames() { 
		// Same directory and key parts as UserInfo; the fixed base and suffix give the manager one
		// file, separate from the per-user files named by UID.
		return new String[] { "IPUI" }; 
	}

	@Override
	public final String[] getKeyParts() { 
		return new String[] { "IMPrivateUserInfo" }; 
	}

	@Override
	public final String getFileSuffix() { 
		return "IUM";
	}	
	
	@Override
	public final String getFileBase() { 
		return "IMUsersMgr";
	}
	
	@Override
	public final String toJson() throws JSONException {
		// The casts need String keys and String values in uidToCustomIDs and String keys with Long
		// values in customIDToUIDs, which is how bindCustomUserID and fromJson fill them; any
		// other type throws ClassCastException.
		final JSONObject json = new JSONObject();
		
		final JSONObject uidCustomJson = new JSONObject();
		Iterator iter = this.uidToCustomIDs.entrySet().iterator();
		while(iter.hasNext()) {
			final Map.Entry entry = (Map.Entry)(iter.next());
			final String key = (String)(entry.getKey());
			final String val = (String)(entry.getValue());
			
			uidCustomJson.put(key, val);
		}
		// The saved key names differ from the field names, and fromJson reads these same names.
		json.put("mMapCustomUserIDs", uidCustomJson);

		final JSONObject customUidJson = new JSONObject();
		Iterator iterator = this.customIDToUIDs.entrySet().iterator();
		while(iterator.hasNext()) {
			final Map.Entry entry = (Map.Entry)(iterator.next());
			final String key = (String)(entry.getKey());
			final Long val = (Long)(entry.getValue());
			
			customUidJson.put(key, val);
		}
		json.put("mMapUIDs", customUidJson);
		
		json.put("mVersionNumber", this.versionNumber);
		
		return json.toString();
	}
	
	@Override
	public final void fromJson(JSONObject json) throws JSONException {
		// Entries are added to the existing maps without clearing them, so loaded pairs merge in
		// and overwrite equal keys.
		if(json == null) {
			return;
		}
		
		//uid->customID
		if(json.has("mMapCustomUserIDs")) {
			final JSONObject uidCustomJson = json.getJSONObject("mMapCustomUserIDs");
			if(uidCustomJson != null && uidCustomJson.length() > 0) {
				final Iterator iter = uidCustomJson.keys();
				while(iter.hasNext()) {
					final String key = (String)(iter.next());
					final String value = uidCustomJson.getString(key);
					this.uidToCustomIDs.put(key, value);
				}
			}
		}
		
		//customID->uid
		if(json.has("mMapUIDs")) {
			final JSONObject customUidJson = json.getJSONObject("mMapUIDs");
			if(customUidJson != null && customUidJson.length() > 0) {
				final Iterator iter = customUidJson.keys();
				while(iter.hasNext()) {
					final String key = (String)(iter.next());
					// The long is autoboxed to Long, matching the casts in toJson and
					// getUIDByCustomID.
					final long value = customUidJson.getLong(key);
					this.customIDToUIDs.put(key, value);
				}
			}
		}
		
		if(json.has("mVersionNumber")) {
			this.versionNumber = json.getLong("mVersionNumber");
		}
	}
	
	@Override
	public final void reset() {

	}
	

/*------------------------------------Member functions implement----------------------------------*/

	/**
	 * 获取指定的UserInfo实例，如果内存中无该UserInfo对象，那么将新建一个并加载
	 * @param uid 指定的UID
	 * @return 指定UID的UserInfo实例，uid为0时返回null
	 */
	public final UserInfo getOrCreateUser(long uid) {
		// UID 0 yields null with a warning. On a cache miss the UID is set before load so the file
		// name, built from the UID, is correct, and the new object is cached so later calls return
		// the same instance.
		UserInfo user = null;
		if(uid == 0) {
			DTLog.w("uid == 0");
			return user;
		}
		for(Iterator iterator = users.iterator(); iterator.hasNext();) {
			user = (UserInfo)iterator.next();
			if(user.getUID() == uid) {
				return user;
			}
		}
		user = new UserInfo();
		user.setUID(uid);
		user.load();
		this.users.add(user);
		return user;
	}
	
	/**
	 * 获取指定自定义ID对应的UID
	 * @param customUserID 指定的自定义ID
	 * @return 对应的UID，未找到时返回0
	 */
	public final long getUIDByCustomID(String customUserID) {
		// If is CustomerService, return mCustomerServiceUid!
		if(customUserID.equals("#CustomerService")) {
			return AppSettings.getInstance().getCustomerServiceUid();
		}
		
		// 0 means no binding, e.g. an unbound "alice" returns 0.
		long uid = 0;
		if(customIDToUIDs.get(customUserID) == null) {
			return uid;
		}
		uid = (Long)(customIDToUIDs.get(customUserID));
		
		return uid;
	}

	/**
	 * 获取当前登录用户
	 * @return 当前登录用户，找不到UID时返回null
	 */
	public final UserInfo getCurrentUser() {
		long uid = getUIDByCustomID(IMMyself.getCustomUserID());
		// A result of 0 is treated as no current user, so nothing is created or loaded.
		if(uid == 0) {
			DTLog.w("uid == 0");
			return null;
		}
		return getOrCreateUser(uid);
	}
	
	/**
	 * 当前登录用戶的自定義ID
	 */
	public final static String getCurrentCustomUserID() {
		return IMMyself.getCustomUserID();
	}
	
	/**
	 * 当前登录用戶的UID
	 */
	public final long getCurrentUID() {
		return getUIDByCustomID(IMMyself.getCustomUserID());
	}
	
	/**
	 * 获取指定自定义ID的UserInfo实例，找不到UID时返回NULL
	 * @param customUserID 指定的自定义ID
	 * @return 对应的UserInfo实例
	 */
	public final UserInfo getUserByCustomID(String customUserID) {
		long uid = getUIDByCustomID(customUserID);
		if(uid == 0) {
			DTLog.e("uid == 0");
			return null;
		}
		
		return getOrCreateUser(uid);
	}
	
	/**
	 * 获取指定CustomerID
	 * @param uid 指定的UID
	 */
	public final String getCustomUserID(long uid) {
		String customUserID = "";
		if(uid == 0) {
			DTLog.e("uid == 0");
			return customUserID;
		}
		
		// 客服UID对应客服自定义ID
		if(uid == AppSettings.getInstance().getCustomerServiceUid()) {
			// Checked before the map, so the customer-service UID always maps to
			// "#CustomerService" whatever the map holds.
			return "#CustomerService";
		}
		
		// Keys are the string form of the UID, e.g. 1024 becomes "1024", matching bindCustomUserID
		// and the JSON object keys.
		customUserID = (String)(uidToCustomIDs.get(String.valueOf(uid)));
		if(customUserID == null) {
			return "";
		}
		
		return customUserID;
	}
	
	/**
	 * 绑定UID与customID，必须成对出现
	 * @param customID
	 * @param uid
	 */
	public final void bindCustomUserID(String customID, long uid) {
		// Rejecting empty IDs and UID 0 keeps both of these out of the maps.
		if(customID == null || customID.length() == 0) {
			DTLog.e("customUserID == null");
			return;
		}
		if(uid == 0) {
			DTLog.e("uid == 0");
			return;
		}
		
		// customID对应唯一uid号
		uidToCustomIDs.put(String.valueOf(uid), customID);
		// Both puts overwrite, but an old reverse entry is not removed: bind("a", 1) then
		// bind("a", 2) leaves "a" to 2 while both "1" and "2" map to "a".
		customIDToUIDs.put(customID, uid);
	}
	
}
