/*
 * Holds one IM user's cached profile (UID, custom ID, coordinates, login app key and platform,
 * base and extended info with their version numbers, password, and team IDs) and saves or restores
 * it as JSON through the JsonFileStore overrides toJson and fromJson. setBaseInfo parses the
 * base-info JSON string and derives the photo file ID from key "p" and the nickname from key "n",
 * so the string, its parsed object and those two fields change together. The custom ID is fetched
 * lazily from the UserManager singleton and cached on first success. Team IDs live in two lists:
 * every joined team, and the subset whose TeamManager entry has type Group, which addTeamID and
 * setTeamIDs fill by asking TeamManager for each ID.
 */
package am.imsdk.user;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamInfo.TeamType;
import am.imsdk.team2.TeamManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import imsdk.data.IMUserLocation;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM用户，可通过UserManager类来获取指定的UserInfo实例
 */
public final class UserInfo extends JsonFileStore {

	/**
	 * 用户身份类型
	 */
	private int mUserType = 0;

	/**
	 * 用户UID
	 */
	private long mUID;
	
	/**
	 * 用户自定义ID
	 */
	private String mCustomUserID = "";

	/**
	 * 用户所在的经纬度
	 */
	private double mLatitude, mLongitude;

	/**
	 * 登录IMSDK的appKey
	 */
	private String mAppKeyLogin = "";
	
	/**
	 * 登录IMSDK的 login 平台
	 */
	private String mPlatformLogin = "";
	
	/**
	 * 用户基本信息，此字段为JSON字符串，包括昵称，头像
	 * 昵称--JSON格式key值:"n"，例如{"n":"nickname","p":"mainPhotoFileID"}
	 * 头像--JSON格式key值:"p"
	 */
	private String mBaseInfo = "";
	
	/**
	 * 用户扩展信息
	 */
	private String mExInfo = "";
	
	/**
	 * 上次更新缓存的时间
	 */
	private long mLastUpdateTime;
	
	/**
	 * 基本信息版本号
	 */
	private long mBaseinfoVersion = 0;
	
	/**
	 * 扩展信息版本号
	 */
	private long mExinfoVersion = 0;
	
	/**
	 * BaseInfo的JSON解析类实例
	 */
	private JSONObject mBaseInfoJsonObject = new JSONObject();
	
	/**
	 * 用户头像文件ID
	 */
	private String mMainPhotoFileID = "";

	/**
	 * 用户昵称
	 */
	private String mNickname = "";

	/**
	 * 存储用户地理位置信息
	 */
	private IMUserLocation mLocation;
	
	/**
	 * 用户登录密码
	 */
	private String mPassword = "";

	/**
	 * 用户的团队ID列表
	 */
	private ArrayList mAryTeamIDs = new ArrayList();
	
	/**
	 * 用户团队列表中群类型的ID列表
	 */
	private ArrayList mGroupIDsList = new ArrayList();
	
/*------------------------------------Storage model implement-------------------------------------*/

	@Override
	public final String[] getDirNames() {
		// UserManager returns the same directory and key parts, so a user's file is told apart
		// only by getFileBase and getFileSuffix, both built from mUID; this is why UserManager
		// calls setUID before load.
		return new String[] { "IPUI" };
	}
	
	@Override
	public final String[] getKeyParts() {
		return new String[] { "IMPrivateUserInfo" };
	}
	
	@Override
	public final String getFileSuffix() {
		// The suffix is computed from mUID on every call, so it changes whenever the UID does.
		return DTTool.getEncodedString(mUID);
	}
	
	@Override
	public final String getFileBase() {
		// The base is the decimal UID, e.g. UID 1024 gives "1024".
		return "" + mUID;
	}
	
	/**
	 * Does nothing; every field keeps its current value.
	 */
	@Override
	public final void reset() {
		
	}
	
	@Override
	public final String toJson() throws JSONException {
		// Keys are the field names verbatim and must match those read in fromJson; mCustomUserID
		// and mLocation are not written, so after a load they are rebuilt lazily by
		// getCustomUserID and getLocation.
		final JSONObject json = new JSONObject();
		
		json.put("mUserType", mUserType);
		json.put("mUID", mUID);
		json.put("mLatitude", mLatitude);
		json.put("mLongitude", mLongitude);
		json.put("mAppKeyLogin", mAppKeyLogin);
		json.put("mPlatformLogin", mPlatformLogin);
		json.put("mBaseInfo", mBaseInfo);
		json.put("mExInfo", mExInfo);
		json.put("mLastUpdateTime", mLastUpdateTime);
		json.put("mBaseinfoVersion", mBaseinfoVersion);
		json.put("mExinfoVersion", mExinfoVersion);
		// The parsed base-info object is stored next to the string it came from, and fromJson
		// restores each separately without reparsing.
		json.put("mBaseInfoJsonObject", mBaseInfoJsonObject);
		json.put("mMainPhotoFileID", mMainPhotoFileID);
		json.put("mNickname", mNickname);
		// Read through getPassword so that a null password is written as "".
		json.put("mPassword", this.getPassword());
		// Both team lists are written as JSON arrays of numbers, which fromJson reads back with
		// getLong.
		json.put("mAryTeamIDs", new JSONArray(mAryTeamIDs));
		json.put("mGroupIDsList", new JSONArray(mGroupIDsList));
		
		return json.toString();
	}
	
	@Override
	public final void fromJson(JSONObject json) throws JSONException {
		// A null object leaves every field unchanged.
		if(json == null) {
			return;
		}
		
		// Each key is optional and a missing key keeps the current value, so partial JSON merges
		// into existing state; a value of the wrong type makes its getter throw JSONException,
		// which stops the load with the earlier fields already assigned.
		if(json.has("mUserType")) {
			mUserType = json.getInt("mUserType");
		}
		if(json.has("mUID")) {
			mUID = json.getLong("mUID");
		}
		if(json.has("mLatitude")) {
			mLatitude = json.getDouble("mLatitude");
		}
		if(json.has("mLongitude")) {
			mLongitude = json.getDouble("mLongitude");
		}
		if(json.has("mAppKeyLogin")) {
			mAppKeyLogin = json.getString("mAppKeyLogin");
		}
		if(json.has("mPlatformLogin")) {
			mPlatformLogin = json.getString("mPlatformLogin");
		}
		if(json.has("mBaseInfo")) {
			mBaseInfo = json.getString("mBaseInfo");
		}
		if(json.has("mExInfo")) {
			mExInfo = json.getString("mExInfo");
		}
		if(json.has("mLastUpdateTime")) {
			mLastUpdateTime = json.getLong("mLastUpdateTime");
		}
		if(json.has("mBaseinfoVersion")) {
			mBaseinfoVersion = json.getLong("mBaseinfoVersion");
		}
		if(json.has("mExinfoVersion")) {
			mExinfoVersion = json.getLong("mExinfoVersion");
		}
		if(json.has("mBaseInfoJsonObject")) {
			mBaseInfoJsonObject = json.getJSONObject("mBaseInfoJsonObject");
		}
		if(json.has("mMainPhotoFileID")) {
			// Photo ID and nickname come from their own saved keys, not from reparsing mBaseInfo.
			mMainPhotoFileID = json.getString("mMainPhotoFileID");
		}
		
		if(json.has("mNickname")) {
			mNickname = json.getString("mNickname");
		}
		
		if(json.has("mPassword")) {
			this.setPassword(json.getString("mPassword"));
		}

		if(json.has("mAryTeamIDs")) {
			final JSONArray array = json.getJSONArray("mAryTeamIDs");
			// An absent or empty array leaves the list as it is instead of clearing it; a
			// non-empty one replaces the contents. Elements are boxed as Long, the same type that
			// contains and remove compare against in addTeamID and removeTeamID.
			if(array != null && array.length() > 0) {
				mAryTeamIDs.clear();
				for(int index = 0; index < array.length(); index ++) {
					mAryTeamIDs.add(array.getLong(index));
				}
			}
		}
		
		if(json.has("mGroupIDsList")) {
			final JSONArray array = json.getJSONArray("mGroupIDsList");
			if(array != null && array.length() > 0) {
				mGroupIDsList.clear();
				for(int index = 0; index < array.length(); index++) {
					mGroupIDsList.add(array.getLong(index));
				}
			}
		}
		
	}

/*---------------------------------Member functions implement-------------------------------------*/

	/**
	 * 返回用户位置信息实例
	 */
	public final IMUserLocation getLocation() {
		// Created once per instance from the UID it has at that moment; a later setUID does not
		// rebuild it.
		if(mLocation == null) {
			mLocation = new IMUserLocation(mUID);
		}
		return mLocation;
	}

	/**
	 * 返回用户自定义ID
	 * @return 返回用户自定义ID
	 */
	public final String getCustomUserID() {
		// UID 0 means no user, so "" is returned without asking UserManager.
		if(mUID == 0) {
			return "";
		}
		// While the cache is empty every call asks UserManager again; once a non-empty ID is
		// cached it is kept even if the binding later changes.
		if(mCustomUserID.length() == 0) {
			mCustomUserID = UserManager.getInstance().getCustomUserID(mUID);
		}
		return mCustomUserID;
	}
	
	/**
	 * 设置用户基本信息
	 * @param baseInfo 用户基本信息，此字段为JSON字符串，包括昵称，头像
	 * 昵称--JSON格式key值:"n"，例如{"n":"nickname","p":"mainPhotoFileID"}
	 * 头像--JSON格式key值:"p"
	 */
	public final void setBaseInfo(String baseInfo) {
		// Null or empty input is ignored, so base info cannot be cleared through this method.
		if(baseInfo == null || baseInfo.length() == 0) {
			return;
		}
		// An identical string skips reparsing and keeps the derived fields as they are.
		if(mBaseInfo.equals(baseInfo)) {
			return;
		} else {
			mBaseInfo = baseInfo;
			// Derived fields are cleared first so keys missing from the new JSON do not keep old
			// values, e.g. {"n":"Tom"} leaves mMainPhotoFileID as "".
			mBaseInfoJsonObject = new JSONObject();
			mMainPhotoFileID = "";
			mNickname = "";
			
			try {
				mBaseInfoJsonObject = new JSONObject(mBaseInfo);
				if(mBaseInfoJsonObject.has("p")) {
					mMainPhotoFileID = mBaseInfoJsonObject.getString("p");
				}
				if(mBaseInfoJsonObject.has("n")) {
					mNickname = mBaseInfoJsonObject.getString("n");
				}
			} catch(JSONException e) {
				// On a parse failure mBaseInfo already holds the new string while the object is
				// empty and both derived fields are ""; calling again with the same string then
				// stops at the equality check and does not retry the parse.
				e.printStackTrace();
				DTLog.e("mBaseInfoJsonObject.get error! mBaseInfo=" + mBaseInfo);
				return;
			}
			if(mMainPhotoFileID == null) {
				mMainPhotoFileID = "";
			}
			if(mNickname == null) {
				mNickname = "";
			}
		}
	}

	/**
	 * 获取用户身份类型
	 * @return 用户身份类型
	 */
	private int getUserType() {
		return this.mUserType;
	}
	
	/**
	 * 设置用户身份类型
	 */
	public final void setUserType(int value) {
		this.mUserType = value;
	}

	/**
	 * 返回用户UID
	 */
	public final long getUID() {
		return mUID;
	}
	
	/**
	 * 设置用户UID
	 */
	public final void setUID(long uid) {
		mUID = uid;
	}
	
	/**
	 * 设置用户自定义ID
	 * @param customUserID 用户自定义ID
	 */
	private void setCustomUserID(String customUserID) {
		mCustomUserID = customUserID;
	}

	/**
	 * 获取用户所在纬度
	 * @return 用户所在纬度
	 */
	public final double getLatitude() {
		return mLatitude;
	}
	
	/**
	 * 设置用户所在纬度
	 * @param latitude 纬度
	 */
	public final void setLatitude(double latitude) {
		mLatitude = latitude;
	}
	
	/**
	 * 获取用户所在经度
	 * @return 用户所在经度
	 */
	public final double getLongitude() {
		return mLongitude;
	}
	
	/**
	 * 设置用户所在经度
	 * @param longitude 经度
	 */
	public final void setLongitude(double longitude) {
		mLongitude = longitude;
	}


	/**
	 * 获取用户登录IMSDK时使用的appKey
	 * @return 用户登录IMSDK时使用的appKey
	 */
	private String getAppKeyLogin() {
		return mAppKeyLogin;
	}
	
	/**
	 * 设置用户登录IMSDK时使用的appKey
	 * @param appKeyLogin  用户登录IMSDK时使用的appKey
	 */
	private void setAppKeyLogin(String appKeyLogin) {
		mAppKeyLogin = appKeyLogin;
	}

	/**
	 * 获取用户登录IMSDK时使用的平台
	 * @return 用户登录IMSDK时使用的平台
	 */
	private String getPlatformLogin() {
		return mPlatformLogin;
	}
	
	/**
	 * 设置用户登录IMSDK时使用的平台
	 * @param platform 用户登录IMSDK时使用的平台
	 */
	private void setPlatformLogin(String platform) {
		mPlatformLogin = platform;
	}
	
	/**
	 * 获取用户基本信息
	 * @return 获取用户基本信息，此字段为JSON字符串，包括昵称，头像
	 * 昵称--JSON格式key值:"n"，例如{"n":"nickname","p":"mainPhotoFileID"}
	 * 头像--JSON格式key值:"p"
	 */
	public final String getBaseInfo() {
		return mBaseInfo;
	}
	
	/**
	 * 获取用户扩展信息
	 * @return 获取用户扩展信息
	 */
	public final String getExInfo() {
		return mExInfo;
	}
	
	/**
	 * 设置用户扩展信息
	 * @param extInfo 用户扩展信息
	 */
	public final void setExInfo(String extInfo) {
		mExInfo = extInfo;
	}
	
	/**
	 * 获取上次更新缓存的时间
	 * @return 上次更新缓存的时间
	 */
	private long getLastUpdateTime() {
		return mLastUpdateTime;
	}
	
	/**
	 * 设置上次更新缓存的时间
	 * @param time 上次更新缓存的时间
	 */
	private void setLastUpdateTime(long time) {
		mLastUpdateTime = time;
	}

	/**
	 * 获取基本信息版本号
	 * @return 基本信息版本号
	 */
	public final long getBaseInfoVersion() {
		return mBaseinfoVersion;
	}
	
	/**
	 * 设置基本信息版本号
	 * @param version 基本信息版本号
	 */
	public final void setBaseInfoVersion(long version) {
		mBaseinfoVersion = version;
	}
	
	/**
	 * 获取扩展信息版本号
	 * @return 扩展信息版本号
	 */
	private long getExInfoVersion() {
		return mExinfoVersion;
	}
	
	/**
	 * 设置扩展信息版本号
	 * @param version 扩展信息版本号
	 */
	public final void setExInfoVersion(long version) {
		mExinfoVersion = version;
	}
	
	/**
	 * 获取BaseInfo的JSON解析类实例
	 * @return BaseInfo的JSON解析类实例
	 */
	private JSONObject getBaseInfoJsonObject() {
		return mBaseInfoJsonObject;
	}
	
	/**
	 * 设置BaseInfo的JSON解析类实例
	 * @param info BaseInfo的JSON解析类实例
	 */
	private void setBaseInfoJsonObject(JSONObject info) {
		mBaseInfoJsonObject = info;
	}
	
	/**
	 * 获取用户头像文件ID
	 * @return 用户头像文件ID
	 */
	public final String getMainPhotoFileID() {
		return mMainPhotoFileID;
	}
	
	/**
	 * 设置用户头像文件ID，并同步到基本信息
	 * @param fileID 用户头像文件ID
	 */
	private void setMainPhotoFileID(String fileID) {
		mMainPhotoFileID = fileID;
		try {
			// put changes the existing object and returns it; setBaseInfo then receives its
			// string, reparses it into a fresh object and derives nickname and photo ID again. If
			// the ID equals the current "p" value the string is unchanged and setBaseInfo returns
			// early.
			mBaseInfoJsonObject = mBaseInfoJsonObject.put("p", fileID);//记录json字符串
			this.setBaseInfo(mBaseInfoJsonObject.toString());
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取用户昵称
	 * @return 用户昵称
	 */
	public final String getNickname() {
		return mNickname;
	}

	/**
	 * 设置用户昵称
	 * @param name 用户昵称
	 */
	private void setNickname(String name) {
		// Unlike setMainPhotoFileID this does not touch the base-info JSON, so the next
		// setBaseInfo with a different string replaces the nickname.
		mNickname = name;
	}
	
	/**
	 * 设置用户地理位置信息
	 * @param location 用户地理位置信息实例
	 */
	private void setLocation(IMUserLocation location) {
		mLocation = location;
	}

	/**
	 * 设置用户登录验证密码
	 * @param passWord 用户登录验证密码
	 */
	public final void setPassword(String passWord) {
		this.mPassword = passWord;
	}
	
	/**
	 * 获取用户登录验证密码
	 * @return 用户登录验证密码
	 */
	public final String getPassword() {
		// Null is replaced by "" and stored, so this never returns null.
		if(mPassword == null) {
			mPassword = "";
		}
		return this.mPassword;
	}

	/**
	 * 在内存中删除TeamID
	 * @param teamID  团队/群id
	 * @return 操作是否成功
	 */
	public final boolean removeTeamID(long teamID) {
		// Returns true only when the ID was in mAryTeamIDs; it is dropped from mGroupIDsList
		// either way, and a group-only entry is logged as an error. Because teamID is a long,
		// remove(teamID) boxes it and resolves to remove(Object), removing by value; an int
		// argument would pick remove(int) and remove by index.
		boolean isSuccess = false;
		if(this.mAryTeamIDs.contains(teamID)) {
			this.mAryTeamIDs.remove(teamID);
			isSuccess = true;
			
			if(this.mGroupIDsList.contains(teamID)) {
				this.mGroupIDsList.remove(teamID);
			}
		}else {
			if(this.mGroupIDsList.contains(teamID)) {
				this.mGroupIDsList.remove(teamID);
				DTLog.e("mGroupIDsList.contains(teamID), teamID=" + teamID);
			}
		}
		return isSuccess;
	}
	
	/**
	 * 获取用户已经加入的TeamID列表
	 * @return 用户已经加入的TeamID列表
	 */
	public final ArrayList getTeamIDs() {
		// The live list is returned, so a caller's changes alter this user's state and what toJson
		// writes.
		return mAryTeamIDs;
	}
	
	/**
	 * 获取用户所在群的TeamID列表
	 * @return 用户所在群的TeamID列表
	 */
	public final ArrayList getGroupIDs() {
		// The live list is returned as well, with the same effect as in getTeamIDs.
		return mGroupIDsList;
	}
	
	/**
	 * 将TeamID添加到内存中
	 * @param teamID TeamID
	 */
	public final void addTeamID(long teamID) {
		// A team already present is a logged no-op and its group membership is not re-checked.
		if(this.mAryTeamIDs.contains(teamID)) {
			DTLog.d("addTeamID mAryTeamIDs.contains");
			return;
		} else {
			this.mAryTeamIDs.add(teamID);
			// The team's type from TeamManager decides group membership: Group teams go into both
			// lists, while other types stay only in mAryTeamIDs and are logged.
			TeamInfo team = TeamManager.getInstance().getTeam(teamID);
			
			if(team.getTeamType() == TeamType.Group) {
				// Keeps mGroupIDsList free of duplicates, since it can already hold IDs restored
				// by fromJson.
				if(this.mGroupIDsList.contains(teamID)) {
					return;
				}
				this.mGroupIDsList.add(teamID);
			} else {
				DTLog.e("addTeamID teamInfo.mTeamType != TeamType.Group , teamID=" + teamID + " teamInfo.mTeamType=" + team.getTeamType().getCode() + " TeamType.Group=" + TeamType.Group.getCode());
			}
		}
	}
	
	/**
	 * 设置团队id列表
	 * @param ids 团队id列表
	 */
	private void setTeamIDs(ArrayList ids) {
		// Replaces the team list and rebuilds the group list by asking TeamManager for each ID's
		// type.
		mAryTeamIDs.clear();
		mAryTeamIDs.addAll(ids);
		
		mGroupIDsList.clear();
		for(Iterator<Long> iterator = mAryTeamIDs.iterator(); iterator.hasNext();) {
			long teamID = iterator.next();
			TeamInfo team = TeamManager.getInstance().getTeam(teamID);
			if(team.getTeamType() == TeamType.Group) {
				// The first repeated group ID ends the whole rebuild, not just that step: ids [5,
				// 5, 7], all groups, give a group list of [5] only.
				if(mGroupIDsList.contains(teamID)) {
					return;
				}
				mGroupIDsList.add(teamID);
			}
		}
	}

}
