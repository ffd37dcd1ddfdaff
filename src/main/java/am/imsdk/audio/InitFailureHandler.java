/*
 * Handles a failed app-info initialisation for a SessionManager. It marks app info as neither
 * initialised nor pending and, while the manager's retry counter is below 3, asks it to check and
 * retry. A private static group check also walks a team through TeamManager and UserManager and
 * leaves a message in lastError when a check fails.
 */
package am.imsdk.audio;

import am.imsdk.action.Action;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;

import imsdk.data.group.IMGroupInfo;

public class InitFailureHandler implements Action.FailedEndListener
{
    /**
     * One value shared across the class; it holds the message from the latest failed check in
     * isGroupValid.
     */
    private static String lastError;
    SessionManager	initializer;

    public InitFailureHandler() {
    }

    private static String getLastError() {
        return InitFailureHandler.lastError;
    }
    
    private static void setLastError(final String error) {
        lastError = error;
    }
    
    /**
     * Checks in order: a nonzero id, the Group team type, group info present, a legal owner ID, a
     * non-empty member list with each member ID legal, the id among the current user's team IDs, a
     * legal group ID string, and the id among the user's group IDs. The first failure sets
     * lastError and returns false.
     */
    private static boolean isGroupValid(final long teamID)
    {
        if (teamID == 0)
        {
        	lastError = "teamID不能为0";
            return false;
        }
        TeamInfo.TeamType type = TeamManager.getInstance().getTeam(teamID).getTeamType();
        
        if (type != TeamInfo.TeamType.Group)
        {
        	lastError = "不是Group类型";
            return false;
        }
        
        final IMGroupInfo groupInfo = TeamManager.getInstance().getGroupInfo(teamID);
        if (groupInfo == null) {
        	lastError = "IMSDK Error";
            DTLog.e("groupInfo == null");
            return false;
        }
        final String ownerCustomUserID = groupInfo.getOwnerCustomUserID();
        if (!ParamJudge.isCustomUserIDLegal(ownerCustomUserID)) {
        	lastError = "ownerCustomUserID不合法";
            return false;
        }
        
        if (groupInfo.getMemberList().size() == 0) {
        	lastError = "成员列表为空";
            return false;
        }
        for (int i = 0; i < groupInfo.getMemberList().size(); ++i) {
            final String customUserID = String.valueOf(groupInfo.getMemberList().get(i));
            if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            	lastError = "成员CustomUserID不合法";
                return false;
            }
        }
        
        final UserInfo curUserInfo = UserManager.getInstance().getCurrentUser();
        if (!curUserInfo.getTeamIDs().contains(teamID)) {
        	lastError = "不是我的群";
            return false;
        }
        
        final String strTeamID = String.valueOf(teamID);
        if (!ParamJudge.isGroupIDLegal(strTeamID)) {
            // Takes over ParamJudge's message, e.g. for a negative teamID that got past the
            // nonzero check.
            lastError = ParamJudge.getLastError();
            return false;
        }
        if (!curUserInfo.getGroupIDs().contains(teamID)) {
        	lastError = "IMSDK Error";
            DTLog.e("!IMPrivateMyself.getInstance().getGroupIDList().contains(teamID), teamID=" + teamID);
            return false;
        }
        return true;
    }



    /**
     * Only this constructor sets initializer, which onActionFailedEnd dereferences.
     */
    InitFailureHandler(SessionManager initializer){
        this.initializer = initializer;
    }
    @Override
    public void onActionFailedEnd(String desc)
    {
        // The flags are reset before any retry, so checkInitAllAndRetry sees app info as neither
        // done nor in flight.
        initializer.appInfoInited = false;
        initializer.appInfoPending = false;
        // Retries while retryCount is 0, 1 or 2, so at most three retries. At 3 the failure is
        // only logged.
        if (initializer.retryCount < 3) {
            initializer.retryCount++;
            initializer.checkInitAllAndRetry();
        }
        DTLog.w("===initAppInfo onActionFailedEnd : " + desc);
    }
}
