/*
 * Static validators for SDK input strings and IDs. Each returns false on the first rule broken
 * and, except for a null reason, leaves a readable message in the static lastError. Nothing resets
 * lastError on success, and all validators share it, so it is meaningful only right after a false
 * result. An instance also acts as the success callback of SessionManager's app-info
 * initialisation: it marks that step done, posts "CustomerServiceInited" and asks the manager to
 * check the rest.
 */
package am.imsdk.audio;

import am.imsdk.action.Action;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

public class ParamJudge   implements Action.DoneEndListener
{
    private static String lastError;

    public ParamJudge() {
    }

    public static String getLastError() {
        return ParamJudge.lastError;
    }

    public static void setLastError(final String error) {
        lastError = error;
    }

    public static boolean isCustomUserIDLegal(final String customUserID) {
        if (customUserID == null) {
            lastError = "customUserID不能为null";
            return false;
        }
        if (!(customUserID instanceof String)) {
            lastError = "customUserID不是String类型";
            return false;
        }
        if (customUserID.length() == 0) {
            lastError = "customUserID不能为空字符串";
            return false;
        }
        if (customUserID.contains(" ")) {
            lastError = "customUserID不得包含空格";
            return false;
        }
        if (customUserID.equals("#CustomerService")) {
            return true;
        }
        if (customUserID.length() < 2) {
            lastError = "customUserID长度不能小于2";
            return false;
        }
        if (customUserID.length() > 32) {
            lastError = "customUserID长度不得超过32";
            return false;
        }
        if (!customUserID.matches("^[a-zA-Z0-9_@.]{2,32}$")) {
            lastError = "customUserID只能由字母、数字、下划线或@符组成";
            return false;
        }
        return true;
    }

    /**
     * An alias with the same result and the same lastError.
     */
    public static boolean isValidCustomUserID(final String customUserID) {
        return isCustomUserIDLegal(customUserID);
    }

    /**
     * A null value fails the instanceof test and gets the type message. The empty string passes,
     * and at most 400 characters are allowed.
     */
    public static boolean isCustomUserInfoLegal(final String customUserInfo) {
        if (!(customUserInfo instanceof String)) {
            lastError = "customUserInfo不是String类型";
            return false;
        }
        if (customUserInfo.length() > 400) {
            lastError = "customUserInfo长度不得超过400";
            return false;
        }
        return true;
    }

    /**
     * Accepts 1 to 32 characters with no restriction on which characters.
     */
    public static boolean isPasswordLegal(final String password) {
        if (password == null) {
            lastError = "password不能为null";
            return false;
        }
        if (!(password instanceof String)) {
            lastError = "password不是String类型";
            return false;
        }
        if (password.length() > 32) {
            lastError = "password长度不得超过32";
            return false;
        }
        if (password.length() == 0) {
            lastError = "password不能为空字符串";
            return false;
        }
        return true;
    }

    /**
     * Accepts 1 to 50000 characters.
     */
    public static boolean isTextLegal(final String text) {
        if (text == null) {
            lastError = "text不能为null";
            return false;
        }
        if (!(text instanceof String)) {
            lastError = "text不是String类型";
            return false;
        }
        if (text.length() == 0) {
            lastError = "text不能为空字符串";
            return false;
        }
        if (text.length() > 50000) {
            lastError = "text内容太长";
            return false;
        }
        return true;
    }

    /**
     * Unlike isTextLegal, the empty string passes here; only null or more than 32 characters fail.
     */
    public static boolean isTextLengthLegal(final String text) {
        if (text == null) {
            lastError = "text不能为null";
            return false;
        }
        if (!(text instanceof String)) {
            lastError = "text不是String类型";
            return false;
        }
        if (text.length() > 32) {
            lastError = "text内容长度不能超过32";
            return false;
        }
        return true;
    }

    /**
     * Empty passes and more than 32 characters fails. A null reason is only logged, so lastError
     * keeps whatever an earlier check left there.
     */
    public static boolean isReasonLegal(final String reason) {
        if (reason == null) {
            DTLog.e("reason == null");
            return false;
        }
        if (!(reason instanceof String)) {
            lastError = "reason不是String类型";
            return false;
        }
        if (reason.length() > 32) {
            lastError = "reason内容长度不能超过32";
            return false;
        }
        return true;
    }

    /**
     * Requires exactly 24 ASCII letters or digits. A 23-character key fails on length before the
     * pattern is tried.
     */
    public static boolean isAppKeyLegal(final String appKey) {
        if (appKey == null) {
            lastError = "appKey不能为null";
            return false;
        }
        if (!(appKey instanceof String)) {
            lastError = "appKey不是String类型";
            return false;
        }
        if (appKey.length() == 0) {
            lastError = "appKey不能为空字符串";
            return false;
        }
        if (appKey.length() != 24) {
            lastError = "非法appKey";
            return false;
        }
        if (!appKey.matches("^[a-zA-Z0-9]+$")) {
            lastError = "非法appKey";
            return false;
        }
        return true;
    }

    /**
     * Accepts 1 to 60 characters with no restriction on which characters.
     */
    public static boolean isFileIDLegal(final String fileID) {
        if (fileID == null) {
            lastError = "fileID不能为null";
            return false;
        }
        if (!(fileID instanceof String)) {
            lastError = "fileID不是String类型";
            return false;
        }
        if (fileID.length() > 60) {
            lastError = "fileID长度不得超过60";
            return false;
        }
        if (fileID.length() == 0) {
            lastError = "fileID不能为空字符串";
            return false;
        }
        return true;
    }

    public static boolean isGroupIDLegal(final String groupID) {
        if (groupID == null) {
            lastError = "groupID不能为null";
            return false;
        }
        if (!(groupID instanceof String)) {
            lastError = "groupID不是String类型";
            return false;
        }
        if (groupID.length() == 0) {
            lastError = "groupID不能为空字符串";
            return false;
        }
        // Only a positive decimal number within long range passes. For example, "12" passes, while
        // "0", "-5" and "g1" fail.
        final long gID;
        // Long.parseLong also takes a leading '+', so "+12" passes. Text beyond long range throws
        // and gets the same message as non-digits.
        try {
            gID = Long.parseLong(groupID);
        } catch (NumberFormatException e) {
            lastError = "非法groupID";
            return false;
        }
        if (gID <= 0L) {
            lastError = "非法groupID";
            return false;
        }
        return true;
    }

    /**
     * Accepts 1 to 32 characters.
     */
    public static boolean isGroupNameLegal(final String groupName)
    {
        if (groupName == null) {
            lastError = "groupName不能为null";
            return false;
        }
        if (!(groupName instanceof String)) {
            lastError = "groupName不是String类型";
            return false;
        }
        if (groupName.length() == 0) {
            lastError = "groupName不能为空字符串";
            return false;
        }
        if (groupName.length() > 32) {
            lastError = "groupName长度不能超过32";
            return false;
        }
        return true;
    }

    /**
     * Only 0 is refused. Negative ids pass here, although their text form fails isGroupIDLegal.
     */
    public static boolean isTeamIDLegal(final long teamID) {
        if (teamID == 0L) {
            lastError = "teamID不能为零";
            return false;
        }
        return true;
    }
    
    
    /**
     * Set only by the SessionManager constructor. The public no-argument constructor leaves it
     * null, so onActionDoneEnd needs an instance made with the other constructor.
     */
    SessionManager initializer;
    ParamJudge(SessionManager initializer){
        this.initializer = initializer;
    }
    
    @Override
    public void onActionDoneEnd(){
        // Both flags change before the notification and before checkInitAllAndRetry, so listeners
        // and the check already see app info as finished.
        initializer.appInfoInited = true;
        initializer.appInfoPending = false;
        DTNotificationCenter.getInstance().postNotification("CustomerServiceInited");
        initializer.checkInitAllAndRetry();
    }
}
