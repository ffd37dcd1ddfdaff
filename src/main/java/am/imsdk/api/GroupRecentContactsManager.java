package am.imsdk.api;

import am.imsdk.audio.ParamJudge;
import am.imsdk.recent.RecentGroups;
import am.imsdk.teamhistory.HistoryManager;
import am.imsdk.teamhistory.TeamChatMsgHistory;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMSDK;
import imsdk.data.recentgroups.IMGroupChatMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class GroupRecentContactsManager {
    private static IMSDK.OnDataChangedListener dataChangedListener = null;
    static {
        DTNotificationCenter.getInstance().addObserver("recentGroupsChanged", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }
        });
    }

    private static String lastError = "";

    public static void setDataChangedListener(IMSDK.OnDataChangedListener dataChangedListener) {
        GroupRecentContactsManager.dataChangedListener = dataChangedListener;
    }

    public static ArrayList getRecentGroups() {
        return RecentGroups.getInstance().getGroupIds();
    }

    public static boolean removeRecentGroup(String groupID) {
        // 判断是否合法
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            lastError = ParamJudge.getLastError();
            return false;
        }

        return RecentGroups.getInstance().removeGroupId(groupID);
    }

    public static int getGroupMessageCount(String currentGroupID) {
        // 判断是否合法
        if (!ParamJudge.isGroupIDLegal(currentGroupID)) {
            lastError = ParamJudge.getLastError();
            return 0;
        }

        if (!RecentGroups.getInstance().containsGroupId(currentGroupID)) {
            return 0;
        }

        // 获取消息
        TeamChatMsgHistory history = HistoryManager.getInstance().findOrCreateHistory(Long.parseLong(currentGroupID));
        return history.getMsgKeys().size();
    }

    public static IMGroupChatMessage getGroupMessage(String currentGroupID, int index) {
        if (index < 0) {
            lastError = "Illegal Index";
            return null;
        }

        if (index >= getGroupMessageCount(currentGroupID)) {
            lastError = "Index Over Range";
            return null;
        }

        // 获取消息
        TeamChatMsgHistory history = HistoryManager.getInstance().findOrCreateHistory(Long.parseLong(currentGroupID));

        if (index >= history.getMsgKeys().size()) {
            DTLog.e("index >= history.mAryTeamMsgKeys.size()");
            return null;
        }

        TeamMsg teamMsg = history.getMsgAt(index);
        if (teamMsg == null) {
            DTLog.e("teamMsg == null");
            return null;
        }

        return teamMsg.getGroupChatMessage();
    }

    // 获取所有最近联系人的群聊未读消息总数
    public static long getTotalUnreadCount() {
        long totalUnreadCount = 0;

        ArrayList<String> arrayList = RecentGroups.getInstance().getGroupIds();
        for (String groupID : arrayList) {
            // 判断groupID合法性
            if (!ParamJudge.isGroupIDLegal(groupID)) {
                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
                lastError = "IMSDK Error.";

                continue;
            }

            TeamChatMsgHistory history = HistoryManager.getInstance().findOrCreateHistory(Long.parseLong(groupID));
            totalUnreadCount += history.getUnreadCount();
        }

        return totalUnreadCount;
    }

    /* 清除未读计数：
     */
    public static boolean clearAllUnreadCounts() {
        long totalUnreadCount = getTotalUnreadCount();
        if (totalUnreadCount == 0) {
            // 没有未读消息，返回false
            return false;
        }

        boolean isAllSuccess = true;
        ArrayList<String> arrayList = RecentGroups.getInstance().getGroupIds();
        for (String groupID : arrayList) {
            // 判断groupID合法性
            if (!ParamJudge.isGroupIDLegal(groupID)) {
                DTLog.e("!IMParamJudge.isGroupIDLegal(groupID),groupID=" + groupID);
                lastError = "IMSDK Error.";

                isAllSuccess = false;

                continue;
            }

            TeamChatMsgHistory history = HistoryManager.getInstance().findOrCreateHistory(Long.parseLong(groupID));
            history.setUnreadCount(0);
            history.save();
        }

        return isAllSuccess;
    }

    public static boolean clearUnreadCount(final String groupID) {
        // 判断groupID合法性
        if (!ParamJudge.isGroupIDLegal(groupID)) {
            lastError = ParamJudge.getLastError();
            return false;
        }

        TeamChatMsgHistory history = HistoryManager.getInstance().findOrCreateHistory(Long.parseLong(groupID));
        history.setUnreadCount(0);
        history.save();

        // 返回true, 表示清除成功
        return true;
    }

    public static String getLastError() {
        return lastError;
    }
}
