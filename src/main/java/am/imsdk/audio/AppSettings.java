/*
 * Keeps the app's key, setup, customer-service and last-login values in one shared object that
 * JsonFileStore saves and loads as a JSON object with "m"-prefixed keys. toJson writes every
 * field. fromJson overwrites only the fields whose keys are present, so any other field keeps its
 * current or default value. The stored file is named from getFileBase and getFileSuffix.
 * getDirNames and getKeyParts both return null.
 */
package am.imsdk.audio;

import am.imsdk.persist.JsonFileStore;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings extends JsonFileStore {
	/**
	 * Starts as a non-null string, so toJson writes mAppKey even before a key is set. The null
	 * String fields below are left out, because org.json's put removes a key whose value is null.
	 */
	private String appKey = "";
	// 客服的用户ID
	private long customerServiceUid;
	



	/**
	 * 客户端数据的版本。
	 */
	private int clientDataVersion;

	/**
	 * SetupID
	 */
	private long setupId;

	/**
	 * 上次登录的自定义用户ID。
	 */
	private String lastLoginCustomUserId;

	/**
	 * 上次登录的密码。
	 */
	private String lastLoginPassword;
	
	private String lastLoginHttptoken;

	/**
	 * 是否自动登录。
	 */
	private boolean autoLogin = true;

	/**
	 * 一键登录的自定义ID。
	 */
	private String oneKeyLoginCustomUserId;

	/**
	 * 一键登录的密码。
	 */
	private String oneKeyLoginPassword;

	/**
	 * 客服UID的版本号。
	 */
	private long customerServiceVersion;

	/**
	 * 上次登录的用户UID。
	 */
	private long lastLoginUid;

	/**
	 * volatile is needed for the double-checked locking in getInstance. Without it, another thread
	 * could see a reference to an object that is not fully built.
	 */
	private static volatile AppSettings instance;

	/**
	 * Creates the object lazily with default field values. Nothing shown here loads the saved
	 * file; that is left to JsonFileStore callers.
	 */
	public static AppSettings getInstance() {
		if (instance == null) {
			synchronized (AppSettings.class) {
				if (instance == null) {
					instance = new AppSettings();
				}
			}
		}

		return instance;
	}

	/**
	 * Replaces the shared object with a fresh default one. Callers that already hold the old
	 * reference keep reading and writing the old object.
	 */
	public static void resetInstance() {
		synchronized (AppSettings.class) {
			instance = new AppSettings();
		}
	}

	@Override
	public final String[] getDirNames() {
		return null;
	}

	@Override
	public final String[] getKeyParts() {
		return null;
	}

	@Override
	public final String getFileSuffix() {
		return "IAS";
	}

	@Override
	public final String getFileBase() {
		return "IMAppSettings";
	}

	/**
	 * Key names must match those read in fromJson. A renamed key here stops the value from being
	 * read back, and fromJson then silently keeps the default.
	 */
	@Override
	public final String toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("mAppKey", appKey);
		jsonObject.put("mClientDataVersion", clientDataVersion);
		jsonObject.put("mCustomerServiceUID", customerServiceUid);
		jsonObject.put("mSetupID", setupId);
		jsonObject.put("mLastLoginCustomUserID", lastLoginCustomUserId);
		jsonObject.put("mLastLoginPassword", lastLoginPassword);
		jsonObject.put("mAutoLogin", autoLogin);
		jsonObject.put("mOneKeyLoginCustomUserID", oneKeyLoginCustomUserId);
		jsonObject.put("mOneKeyLoginPassword", oneKeyLoginPassword);
		jsonObject.put("mCustomerServiceVersion", customerServiceVersion);
		jsonObject.put("mLastLoginUid", lastLoginUid);
		jsonObject.put("mLastLoginHttptoken", lastLoginHttptoken);

		return jsonObject.toString();
	}

	/**
	 * A null object changes nothing. A key whose value has the wrong type makes getLong, getInt
	 * and the other getters throw JSONException part way through. Example:
	 * {"mAppKey":"k","mSetupID":"x"} sets appKey to "k", then throws at mSetupID, so later fields
	 * are left unread.
	 */
	@Override
	public final void fromJson(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null)
			return;

		if (jsonObject.has("mAppKey")) {
			appKey = jsonObject.getString("mAppKey");
		}

		if (jsonObject.has("mClientDataVersion")) {
			clientDataVersion = jsonObject.getInt("mClientDataVersion");
		}

		if (jsonObject.has("mCustomerServiceUID")) {
			customerServiceUid = jsonObject.getLong("mCustomerServiceUID");
		}

		if (jsonObject.has("mSetupID")) {
			setupId = jsonObject.getLong("mSetupID");
		}

		if (jsonObject.has("mLastLoginCustomUserID")) {
			lastLoginCustomUserId = jsonObject.getString("mLastLoginCustomUserID");
		}
		if (jsonObject.has("mLastLoginPassword")) {
			lastLoginPassword = jsonObject.getString("mLastLoginPassword");
		}
		if (jsonObject.has("mAutoLogin")) {
			autoLogin = jsonObject.getBoolean("mAutoLogin");
		}
		if (jsonObject.has("mOneKeyLoginCustomUserID")) {
			oneKeyLoginCustomUserId = jsonObject.getString("mOneKeyLoginCustomUserID");
		}
		if (jsonObject.has("mOneKeyLoginPassword")) {
			oneKeyLoginPassword = jsonObject.getString("mOneKeyLoginPassword");
		}
		if (jsonObject.has("mCustomerServiceVersion")) {
			customerServiceVersion = jsonObject.getLong("mCustomerServiceVersion");
		}

		if (jsonObject.has("mLastLoginUid")) {
			lastLoginUid = jsonObject.getLong("mLastLoginUid");
		}
		if (jsonObject.has("mLastLoginHttptoken")) {
			lastLoginHttptoken = jsonObject.getString("mLastLoginHttptoken");
		}
	}

	/**
	 * Empty, so it clears no fields; resetInstance is what restores defaults.
	 */
	@Override
	public final void reset() {
	}

	public final String getAppKey() {
		return appKey;
	}

	public final void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public final int getClientDataVersion() {
		return clientDataVersion;
	}

	public final void setClientDataVersion(int clientDataVersion) {
		this.clientDataVersion = clientDataVersion;
	}

	public final long getCustomerServiceUid() {
		return customerServiceUid;
	}

	public final void setCustomerServiceUid(long customerServiceUid) {
		this.customerServiceUid = customerServiceUid;
	}

	public final long getSetupId() {
		return setupId;
	}

	public final void setSetupId(long setupId) {
		this.setupId = setupId;
	}

	public final String getLastLoginCustomUserId() {
		return lastLoginCustomUserId;
	}

	public final void setLastLoginCustomUserId(String customUserId) {
		lastLoginCustomUserId = customUserId;
	}

	public final String getLastLoginPassword() {
		return lastLoginPassword;
	}

	public final void setLastLoginPassword(String password) {
		lastLoginPassword = password;
	}

	public final boolean isAutoLogin() {
		return autoLogin;
	}

	private void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	private String getOneKeyLoginCustomUserId() {
		return oneKeyLoginCustomUserId;
	}

	public final void setOneKeyLoginCustomUserId(String oneKeyLoginCustomUserId) {
		this.oneKeyLoginCustomUserId = oneKeyLoginCustomUserId;
	}

	private String getOneKeyLoginPassword() {
		return oneKeyLoginPassword;
	}

	public final void setOneKeyLoginPassword(String oneKeyLoginPassword) {
		this.oneKeyLoginPassword = oneKeyLoginPassword;
	}

	public final long getCustomerServiceVersion() {
		return customerServiceVersion;
	}

	public final void setCustomerServiceVersion(long customerServiceVersion) {
		this.customerServiceVersion = customerServiceVersion;
	}

	public final long getLastLoginUid() {
		return lastLoginUid;
	}

	public final void setLastLoginUid(long uid) {
		lastLoginUid = uid;
	}

	public final String getLastLoginHttptoken() {
		return lastLoginHttptoken;
	}

	public final void setLastLoginHttptoken(String lastLoginHttptoken) {
		this.lastLoginHttptoken = lastLoginHttptoken;
	}
}
