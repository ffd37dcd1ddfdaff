/*
 * Static front for the current user's custom user info. Every method forwards its arguments to
 * CustomUserInfoManager and returns that manager's result unchanged.
 */
package imsdk.data.customuserinfo;

import am.imsdk.api.CustomUserInfoManager;

import imsdk.data.IMMyself;

/**
 * IMSDK客户自定义信息管理类
 */
public final class IMMyselfCustomUserInfo {

	public static boolean isInitialized() {
		return CustomUserInfoManager.isInitialized();
	}

	public static void setOnInitializedListener(IMMyself.OnInitializedListener initializedListener) {
		CustomUserInfoManager.setInitializedListener(initializedListener);
	}

	/**
	 * 获取自定义个人信息
	 * @return 返回自己的自定义用户信息
	 */
	public static String get() {
		return CustomUserInfoManager.getCustomUserInfo();
	}
	
	/**
	 * 提交自定义个人信息
	 * @param customUserInfo 自定义用户信息
	 * @param actionListener 自定义用户信息提交的回调
	 */
	public static long commit(String customUserInfo, IMMyself.OnActionListener actionListener) {
		// The outcome of the commit is reported through actionListener; the long returned is
		// whatever the manager's commit returns.
		return CustomUserInfoManager.commitCustomUserInfo(customUserInfo, actionListener);
	}

	public static String getLastError() {
		return CustomUserInfoManager.getLastError();
	}
	
}
