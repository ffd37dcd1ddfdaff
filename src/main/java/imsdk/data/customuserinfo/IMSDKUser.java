package imsdk.data.customuserinfo;

import am.imsdk.api.ImageDownloadCompleteForwarder;

import imsdk.data.IMMyself;

import java.util.List;

public class IMSDKUser {

	/**
	 * 请求用户详细信息
	 * @param customUserID 自定义ID
	 * @param listener 回调参数
	 */
	public static void requestUserInfo(String customUserID, IMMyself.OnActionListener listener) {
		// Returns nothing; the outcome reaches only the listener.
		ImageDownloadCompleteForwarder.fetchUserInfo(customUserID, listener);
	}
	
	/**
	 * 请求用户详细信息
	 * @param customUserIDList 自定义ID list 
	 * @param listener 回调参数
	 */
	public static void requestUserInfo(List customUserIDList, IMMyself.OnActionListener listener) {
		// The list is passed on as a raw List, so the element type is not checked here.
		ImageDownloadCompleteForwarder.fetchUsersInfo(customUserIDList, listener);
	}
}
