/*
 * Static helpers over the local chat history kept by ChatHistoryManager, plus a fixed resource
 * download; failed parameter checks store their message in the shared static lastError. An
 * instance is also a failure listener that reports errors to an image-download listener with code
 * 1001, which CommunityApi.downloadImage uses.
 */
package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.action.file.FileDownloadAction;
import am.imsdk.audio.ParamJudge;
import am.imsdk.history.ChatHistoryManager;
import am.imsdk.history.RecentContacts;
import am.imsdk.history.UserChatHistory;
import am.imsdk.message.user.UserMessage;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;
import imsdk.data.community.IMCommunity;
import imsdk.data.localchatmessagehistory.IMChatMessage;

/**
 * 获取聊天历史记录接口。
 * 
 */
public class ChatHistoryApi implements Action.FailedListener
{
	private final IMCommunity.onDownloadImageListener listener;
	ChatHistoryApi(IMCommunity.onDownloadImageListener listener)
	{
		this.listener = listener;
	}
	@Override
	public final void onActionFailed(String error) {
		listener.onFailure(1001, error);
	}

	public ChatHistoryApi()
	{
		this.listener = null;
	}
	
	/**
	 * 获取某个会话内聊天记录的某项消息。
	 * 
	 * @param customUserID 对方的用户ID。
	 * @param index 消息项的索引。
	 * 
	 * @return 根据此索引值获取到的消息项。
	 */
	public static IMChatMessage getChatMessageAt(String customUserID, int index) {
		// Only negative indexes are rejected here. An index past the end is handed to
		// UserChatHistory.getMessage, and a null result is logged and returned as null.
		if (index < 0) {
			lastError = "Illegal Index";
			DTLog.e(lastError);
			return null;
		}

		UserChatHistory userChatHistory = ChatHistoryManager.getInstance().getChatHistory(customUserID);
		UserMessage userMsg = userChatHistory.getMessage(index);
		
		if (null == userMsg) {
			DTLog.w("userMsg == null , customUserID=" + customUserID + " index=" + index);
			return null;
		}
		
		return userMsg.getChatMessage();
	}
	
	/**
	 * 获取某个会话内聊天记录的最新一条消息项。
	 *  
	 * @param customUserID 对方的用户ID。
	 * 
	 * @return 得到的消息项。
	 */
	public static IMChatMessage getLatestChatMessage(String customUserID) {
		// Counting first makes an illegal id or a contact missing from RecentContacts return null
		// before any history lookup; index 0 is then read as the latest message.
		long count = getChatMessageCount(customUserID);
		if (0 == count) {
			DTLog.w("getChatMessageCount(customUserID) == 0");
			return null;	
		} else {
			return getChatMessageAt(customUserID, 0);
		}
	}
	
	/**
	 * 获取某个会话内的聊天记录的消息总数量。
	 * 
	 * @param customUserID 对方的用户ID。
	 * 
	 * @return 此会话内的消息总数量。
	 */
	public static long getChatMessageCount(String customUserID) {
		// An illegal id sets lastError and yields 0; an id missing from RecentContacts also yields
		// 0 but leaves lastError untouched.
		if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
			lastError = ParamJudge.getLastError();
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
			return 0;
		}

		if (!RecentContacts.getInstance().containsCustomUserID(customUserID)) {
			DTLog.w("!IMPrivateRecentContacts.getInstance().contains(customUserID)");
			return 0;
		}
		
		UserChatHistory userChatHistory = ChatHistoryManager.getInstance().getChatHistory(customUserID);
		// The count is the number of message keys in that conversation's history.
		return userChatHistory.getMsgKeys().size();
	}
	
	/**
	 * 删除与指定用户的会话内聊天记录。
	 * 
	 * @param customUserID 对方的用户ID。
	 */
	public static void clearChatHistory(String customUserID) {
		if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
			lastError = ParamJudge.getLastError();
			return;
		}

		UserChatHistory userChatHistory = ChatHistoryManager.getInstance().getChatHistory(customUserID);
		// 删除聊天记录
		userChatHistory.delete();
	}

	/**
	 * Shared by all callers and assigned only on failed checks, so it keeps the most recent error
	 * even after later successful calls.
	 */
	static String lastError;
	
	/**
	 * 获取调用此类中接口而引发的最近的一个错误信息字符串。
	 * 
	 * @return 最近的一个错误信息字符串。
	 */
	public static String getLastError() {
		return lastError;
	}

	public static void downloadResource(final IMMyself.OnActionDownloadProgressListener listener) {
		// A fixed file id and type select the resource; the done adapter also receives the action
		// object.
		FileDownloadAction action = new FileDownloadAction();
		action.fileType = 582045;
		action.timeoutSeconds = 30L;
		action.fileId = "c00491677735021792154de316703732c531514bce841cfe25872";

		action.progressListener = new DownloadProgressAdapter(listener);
		action.doneEndListener = new DownloadDoneAdapter(listener, action);
		action.failedListener = new DownloadFailAdapter(listener);
		action.start();
	}
}
