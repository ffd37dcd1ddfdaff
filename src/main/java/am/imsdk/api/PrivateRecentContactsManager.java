package am.imsdk.api;

import am.imsdk.audio.ParamJudge;
import am.imsdk.history.ChatHistoryManager;
import am.imsdk.history.RecentContacts;
import am.imsdk.history.UserChatHistory;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMSDK;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class PrivateRecentContactsManager {
    private static IMSDK.OnDataChangedListener dataChangedListener = null;
    static {
        DTNotificationCenter.getInstance().addObserver(RecentContacts.getInstance().getChangedAction(), new Observer() {
            @Override
            public final void update(Observable observable, Object data) {
                if (dataChangedListener != null) {
                    dataChangedListener.onDataChanged();
                }
            }
        });
    }

    private static String lastError = "";

    public static ArrayList getRecentContacts() {
        return RecentContacts.getInstance().getCustomUserIDList();
    }

    public static String getRecentContact(int index) {
        if (index < 0 || index >= RecentContacts.getInstance().getCustomUserIDList().size()) {
            return "";
        }

        return RecentContacts.getInstance().getCustomUserIDAt(index);
    }

    public static boolean removeRecentContact(final String customUserID) {
        // 判断customUserID合法性
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = ParamJudge.getLastError();
            return false;
        }

        return RecentContacts.getInstance().removeCustomUserID(customUserID);
    }

    public static void setDataChangedListener(IMSDK.OnDataChangedListener dataChangedListener) {
        PrivateRecentContactsManager.dataChangedListener = dataChangedListener;
    }

    /* 获取所有最近联系人的私聊未读消息总数
     */
    public static long getTotalUnreadCount() {
        long totalUnreadCount = 0;

        ArrayList<String> arrayList = RecentContacts.getInstance().getCustomUserIDList();
        for (int i = 0; i < arrayList.size(); ++i) {
            String customUserID = String.valueOf(arrayList.get(i));

            // 判断customUserID合法性
            if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
                DTLog.e("!IMParamJudge.isCustomUserIDLegal(cid),customUserID=" + customUserID);
                lastError = "IMSDK Error.";

                continue;
            }

            UserChatHistory history = ChatHistoryManager.getInstance().getChatHistory(customUserID);
            totalUnreadCount += history.getUnreadCount();
        }

        return totalUnreadCount;
    }

    /* 获取制定customUserID的未读消息总数
     */
    public static long getUnreadCount(String customUserID) {
        UserChatHistory history = ChatHistoryManager.getInstance().getChatHistory(customUserID);
        return history.getUnreadCount();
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
        ArrayList<String> arrayList = RecentContacts.getInstance().getCustomUserIDList();
        for (int i = 0; i < arrayList.size(); ++i) {
            String customUserID = String.valueOf(arrayList.get(i));

            // 判断customUserID合法性
            if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
                DTLog.e("!IMParamJudge.isCustomUserIDLegal(cid),customUserID=" + customUserID);
                lastError = "IMSDK Error.";

                isAllSuccess = false;

                continue;
            }

            UserChatHistory history = ChatHistoryManager.getInstance().getChatHistory(customUserID);
            history.setUnreadCount(0);
            history.save();
        }

        return isAllSuccess;
    }

    public static boolean clearUnreadCount(final String customUserID) {
        // 判断customUserID合法性
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            lastError = ParamJudge.getLastError();
            return false;
        }

        UserChatHistory history = ChatHistoryManager.getInstance().getChatHistory(customUserID);
        history.setUnreadCount(0);
        history.save();

        // 返回true, 表示清除成功
        return true;
    }

    public static String getLastError() {
        return lastError;
    }
}
