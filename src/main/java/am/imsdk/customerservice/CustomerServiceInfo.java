/*
 * Persists one customer-service profile as JSON in the "IPCSI" directory, with the uid in decimal
 * as file base and DTTool.getEncodedString of the uid as suffix. toJson writes each field under an
 * "m"-prefixed key, and fromJson reads back only the keys present, so absent keys keep current
 * values. String setters and getters turn null or empty into "", and the getters write that ""
 * back into the field.
 */
package am.imsdk.customerservice;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import imsdk.data.customerservice.IMSDKCustomerService;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerServiceInfo extends JsonFileStore {

	/**
	 * 用户ID
	 */
	private long uid;

	/**
	 * 自定义用户ID
	 */
	private String customUserId;

	/**
	 * 昵称
	 */
	private String nickName;
	
	/**
	 * 电话号码
	 */
	private String telephone;
	
	/**
	 * 主头像
	 */
	private String mainPhotoId;
	
	/**
	 * 邮箱
	 */
	private String email;

	/**
	 * 版本号
	 */
	private long version;

	
	@Override
	public final String[] getDirNames() {
		return new String[]{"IPCSI"};
	}
	
	@Override
	public final String[] getKeyParts()
	{
		return new String[]{"IMPrivateCustomerServiceInfo"};
	}
	
	@Override
	public final String getFileSuffix() {
		return DTTool.getEncodedString(uid);
	}
	
	@Override
	public final String getFileBase() {
		return String.valueOf(uid);
	}

	@Override
	public final String toJson() throws JSONException
	{
		// A string field never assigned is still null here; org.json's put with a null value
		// leaves the key out, so the saved file lacks it.
		JSONObject json = new JSONObject();
		json.put("mUID", uid);
		json.put("mCustomUserID", customUserId);
		json.put("mNickName", nickName);
		json.put("mEmail", email);
		json.put("mTelephone", telephone);
		json.put("mMainPhotoID", mainPhotoId);
		json.put("mVersion", version);
		
		return json.toString();
	}
	
	@Override
	public final void fromJson(JSONObject json) throws JSONException
	{
		// Null input is ignored and all fields stay unchanged.
		if (json == null) {
			return;
		}
		
		if (json.has("mUID")) {
			uid = json.getLong("mUID");
		}
		if (json.has("mCustomUserID")) {
			customUserId = json.getString("mCustomUserID");
		}
		if (json.has("mNickName")) {
			nickName = json.getString("mNickName");
		}
		if (json.has("mEmail")) {
			email = json.getString("mEmail");
		}
		if (json.has("mTelephone")) {
			telephone = json.getString("mTelephone");
		}
		if (json.has("mMainPhotoID")) {
			mainPhotoId = json.getString("mMainPhotoID");
		}
		if (json.has("mVersion")) {
			version = json.getLong("mVersion");
		}
	}
	
	@Override
	public final void reset() {}
	
	public final IMSDKCustomerService.IMCustomerServiceInfo toServiceInfo()
	{
		return new IMSDKCustomerService.IMCustomerServiceInfo(this);
	}

	public final long getUid() {
		// Zero or any negative uid reads as 0 and is logged, which is how CustomerServiceManager
		// rejects records without a valid uid.
		if(uid <= 0)
		{
			DTLog.e("mUID <= 0");
			return 0;
		}
		return uid;
	}

	/**
	 * Any value is accepted; the above-zero check happens only in getUid.
	 */
	public final void setUid(long uid) {
		this.uid = uid;
	}
	

	/**
	 * The normalised "" is stored back, so a later toJson emits "" instead of omitting the key.
	 */
	public final String getCustomUserId() {
		if (customUserId == null
				|| customUserId.length() == 0) {
			customUserId = "";
		}
		return customUserId;
	}


	public final void setCustomUserId(String customUserID) {
		this.customUserId = customUserID;
		if (this.customUserId == null
				|| this.customUserId.length() == 0) {
			this.customUserId = "";
		}
	}

	public final String getNickName() {
		if (nickName == null || nickName.length() == 0) {
			nickName = "";
		}
		return nickName;
	}

	public final void setNickName(String nickName) {
		this.nickName = nickName;
		if (this.nickName == null || this.nickName.length() == 0) {
			this.nickName = "";
		}
	}

	public final void setTelephone(String telephone) {
		this.telephone = telephone;
		if (this.telephone == null || this.telephone.length() == 0) {
			this.telephone = "";
		}
	}

	/**
	 * Private, like getMainPhotoId, so other classes get no getter here for telephone or photo id.
	 */
	private String getTelephone() {
		if (telephone == null || telephone.length() == 0) {
			telephone = "";
		}
		return telephone;
	}


	public final void setMainPhotoId(String mainPhotoID) {
		this.mainPhotoId = mainPhotoID;
		if (this.mainPhotoId == null || this.mainPhotoId.length() == 0) {
			this.mainPhotoId = "";
		}
	}

	private String getMainPhotoId() {
		if (mainPhotoId == null || mainPhotoId.length() == 0) {
			mainPhotoId = "";
		}
		return mainPhotoId;
	}

	public final String getEmail() {
		if (email == null || email.length() == 0) {
			email = "";
		}
		return email;
	}

	public final void setEmail(String email) {
		this.email = email;
		if (this.email == null || this.email.length() == 0) {
			this.email = "";
		}
	}
	
	/**
	 * Version is stored and serialised as given, with no normalisation or range check.
	 */
	public final long getVersion() {
		return this.version;
	}

	public final void setVersion(long version) {
		this.version = version;
	}
}
