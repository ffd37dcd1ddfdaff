/*
 * Static facade over ChatHistoryApi for one peer's locally stored messages: fetch by index, the
 * latest one, the count, clear all, and the last error text. Each method forwards its arguments
 * unchanged, so bounds checks and failure handling are whatever ChatHistoryApi does; getLastError
 * exposes ChatHistoryApi's last error string.
 */
package imsdk.data.localchatmessagehistory;

import am.imsdk.api.ChatHistoryApi;

/**
 * 本地聊天记录（只读本地存储），索引0为最新一条
 */
public final class IMMyselfLocalChatMessageHistory
{
	public static IMChatMessage getChatMessage(String customUserID, int index)
	{
		return ChatHistoryApi.getChatMessageAt(customUserID, index);
	}

	public static IMChatMessage getLatestChatMessage(String customUserID)
	{
		return ChatHistoryApi.getLatestChatMessage(customUserID);
	}

	public static long getChatMessageCount(String customUserID)
	{
		return ChatHistoryApi.getChatMessageCount(customUserID);
	}

	public static void removeAllChatMessage(String customUserID)
	{
		ChatHistoryApi.clearChatHistory(customUserID);
	}

	public static String getLastError()
	{
		return ChatHistoryApi.getLastError();
	}
}
