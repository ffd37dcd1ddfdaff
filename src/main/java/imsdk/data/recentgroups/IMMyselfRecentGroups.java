package imsdk.data.recentgroups;

import am.imsdk.api.GroupRecentContactsManager;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * Static facade over GroupRecentContactsManager for the recent-group list and group unread counts.
 */
public final class IMMyselfRecentGroups
{
	/**
	 * 返回最近联系群组列表，ID列表
	 * @return ArrayList 返回群组ID的列表
	 */
	public static ArrayList getGroupsList()
	{
		// Returns a raw ArrayList of group IDs with no declared element type.
		return GroupRecentContactsManager.getRecentGroups();
	}
	
	/**
	 * 移除一个最近联系群组
	 * @param groupID 所要移除的群组ID
	 * @return 返回是否移除成功
	 */
	public static boolean removeGroup(String groupID)
	{
		return GroupRecentContactsManager.removeRecentGroup(groupID);
	}
	
	/**
	 * 设置监听器，监听最近联系群组列表
	 * @param listener OnDataChangedListener对象
	 */
	public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		GroupRecentContactsManager.setDataChangedListener(listener);
	}
	
	/**
	 * 获取本地群组聊天记录的数量
	 * @param groupID 群组ID
	 * @return 群聊消息数目
	 */
	public static int getChatMessageCount(String groupID)
	{
		return GroupRecentContactsManager.getGroupMessageCount(groupID);
	}
	
	/**
	 * 根据索引获取一个IMGroupChatMessage对象
	 * @param groupID 群组ID
	 * @param index 索引
	 * @return 返回一个IMGroupChatMessage对象
	 */
	public static IMGroupChatMessage getGroupChatMessage(String groupID,int index)
	{
		// index pairs with getChatMessageCount(groupID). No bounds check is made at this level.
		return GroupRecentContactsManager.getGroupMessage(groupID,index);
	}
	
	/**
	 * 获取未读消息数量
	 * @return 返回未读消息数量
	 */
	public static long getUnreadChatMessageCount()
	{
		// Total unread count across all groups. The overload that takes groupID clears one group
		// only.
		return GroupRecentContactsManager.getTotalUnreadCount();
	}
	
	/**
	 * 清除未读消息
	 * @return 是否清除未读消息成功
	 */
	public static boolean clearUnreadChatMessage()
	{
		// Clears unread messages for every group. Use clearUnreadChatMessage(groupID) to clear a
		// single group.
		return GroupRecentContactsManager.clearAllUnreadCounts();
	}
	
	/**
	 * 清除特定群组未读消息
	 * @param groupID 群ID
	 * @return 是否清除未读消息成功
	 */
	public static boolean clearUnreadChatMessage(String groupID)
	{
		return GroupRecentContactsManager.clearUnreadCount(groupID);
	}
	
	/**
	 * 获取最后一次错误描述信息
	 * @return String 错误描述信息
	 */
	public static String getLastError()
	{
	    return GroupRecentContactsManager.getLastError();
	}
}
