package am.imsdk.api;

import am.imsdk.action.file.FileDownloadAction;
import am.imsdk.audio.ParamJudge;
import am.imsdk.history.ChatHistoryManager;
import am.imsdk.history.RecentContacts;
import am.imsdk.history.UserChatHistory;
import am.imsdk.message.user.UserMessage;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMChatMessage;

public final class ChatMessageManager {
    private static String errorMessage;

    public static IMChatMessage getChatMessage(String customUserID, int index) {
        if (index < 0) {
            ChatHistoryApi.lastError = "Illegal Index";
            DTLog.e("Illegal Index");
            return null;
        }
        UserChatHistory history = ChatHistoryManager.getInstance().getChatHistory(customUserID);
        UserMessage userMsg = history.getMessage(index);
        if (userMsg == null) {
            DTLog.w("userMsg == null , customUserID=" + customUserID + " index=" + index);
            return null;
        }
        IMChatMessage msg = userMsg.getChatMessage();
        return msg;
    }

    public static IMChatMessage getLatestChatMessage(String customUserID) {
        if (ChatHistoryApi.getChatMessageCount(customUserID) == 0) {
            DTLog.w("getChatMessageCount(customUserID) == 0");
            return null;
        }

        return ChatHistoryApi.getChatMessageAt(customUserID, 0);
    }

    public static long getChatMessageCount(String customUserID) {
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            ChatHistoryApi.lastError = ParamJudge.getLastError();
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");

            return 0;
        }

        if (!RecentContacts.getInstance().containsCustomUserID(customUserID)) {
            DTLog.w("!IMPrivateRecentContacts.getInstance().contains(customUserID)");
            return 0;
        }

        UserChatHistory history = ChatHistoryManager.getInstance().getChatHistory(customUserID);
        return history.getMsgKeys().size();
    }

    /* 清除聊天记录：
     */
    public static void clearChatMessages(String customUserID) {
        // 判断customUserID合法性
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            ChatHistoryApi.lastError = ParamJudge.getLastError();
            return;
        }

        UserChatHistory history = ChatHistoryManager.getInstance().getChatHistory(customUserID);
        history.delete();
    }

    public static String getLastError() {
        return ChatHistoryApi.lastError;
    }

    public static void downloadResource(IMMyself.OnActionDownloadProgressListener listener) {
        FileDownloadAction downloadTask = new FileDownloadAction();
        downloadTask.fileType = 582045;
        downloadTask.timeoutSeconds = 30;
        downloadTask.fileId = "c00491677735021792154de316703732c531514bce841cfe25872";
        downloadTask.progressListener = new DownloadProgressAdapter(listener);
        downloadTask.doneEndListener = new DownloadDoneAdapter(listener, downloadTask);
        downloadTask.failedListener = new DownloadFailAdapter(listener);

        downloadTask.start();
    }
}
