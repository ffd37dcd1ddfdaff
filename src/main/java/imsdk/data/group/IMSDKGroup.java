/*
 * Looks up an IMGroupInfo by group ID string, returning null on failure and keeping the reason in
 * a static field read by getLastError.
 */
package imsdk.data.group;

import am.imsdk.audio.ParamJudge;
import am.imsdk.team2.TeamManager;
import am.imsdk.t.DTLog;

/**
 * 群信息查询类
 */
public final class IMSDKGroup {

	/**
	 * 根据指定群ID获取群信息
	 * @param groupID 群ID
	 * @return IMGroupInfo 群信息
	 */
	public static IMGroupInfo getGroupInfo(String groupID) {
		if (!ParamJudge.isGroupIDLegal(groupID)) {
			sLastError = ParamJudge.getLastError();
			return null;
		}
		
		// Reached only after the legality check; an ID that parses to 0 is still rejected.
		long teamID = Long.parseLong(groupID);
		if (teamID == 0) {
			sLastError = "IMSDK Error";
			DTLog.e("teamID == 0");
			return null;
		}
		
		IMGroupInfo info = TeamManager.getInstance().getGroupInfo(teamID);
		// sLastError is written only on failure, so a successful lookup leaves an earlier message
		// in place.
		if (info == null) {
			sLastError = "IMSDK Error";
		}
		return info;
	}

    //----------------------------------------------------------------------------------------------------

    private static String sLastError = "";
    
    /**
     * 获取最新一次进行群组操作的错误信息
     * @return String 错误信息
     */
    public static String getLastError() {
    	return sLastError;
    }
}
