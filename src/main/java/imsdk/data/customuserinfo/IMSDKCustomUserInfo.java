/*
 * Static read-only entry point that returns a user's custom info string by passing the id
 * unchanged to UserCustomUserInfoManager.getCustomUserInfo.
 */
package imsdk.data.customuserinfo;

import am.imsdk.api.UserCustomUserInfoManager;

/**
 * IMSDK用户自定义信息
 */
public final class IMSDKCustomUserInfo {
	/**
	 * 获取用户的自定义信息（本地缓存）
	 */
	public static String get(String customUserID) {
		return UserCustomUserInfoManager.getCustomUserInfo(customUserID);
	}
}
