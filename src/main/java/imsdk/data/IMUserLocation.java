/*
 * Handle to one user by numeric UID: each getter asks UserManager.getOrCreateUser afresh instead
 * of caching, so results follow the stored UserInfo, and a null lookup yields "" or 0 with a
 * warning logged.
 */
package imsdk.data;

import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;

/**
 * 用户的ID及地理位置信息
 */
public final class IMUserLocation
{
	private long mUID;

	public IMUserLocation(long uid)
	{
		mUID = uid;
	}

	public final String getCustomUserID()
	{
		UserInfo userInfo = UserManager.getInstance().getOrCreateUser(mUID);

		if (userInfo == null){
			DTLog.w("userInfo == null");
			return "";
		}

		return userInfo.getCustomUserID();
	}
	public final double getLatitude()
	{
		UserInfo userInfo = UserManager.getInstance().getOrCreateUser(mUID);

		if (userInfo == null){
			DTLog.w("userInfo == null");
			return 0;
		}

		return userInfo.getLatitude();
	}
	public final double getLongitude()
	{
		UserInfo userInfo = UserManager.getInstance().getOrCreateUser(mUID);

		if (userInfo == null){
			DTLog.w("userInfo == null");
			return 0;
		}

		return userInfo.getLongitude();
	}
}
