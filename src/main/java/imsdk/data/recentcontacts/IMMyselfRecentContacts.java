package imsdk.data.recentcontacts;

import am.imsdk.api.PrivateRecentContactsManager;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * 最近联系人操作
 * <br/><br/>
 * 最近联系人删除，查看最近联系人列表
 */
public final class IMMyselfRecentContacts
{
	/**
	 * 获取最近联系人列表
	 * @return ArrayList 存放最近联系人列表
	 */
	public static ArrayList getUsersList()
	{
		// Returns a raw ArrayList with no declared element type; getUser returns single entries as
		// String.
		return PrivateRecentContactsManager.getRecentContacts();
	}
	
	/**
	 * 根据索引获取一个最近联系人对象
	 * @param index 索引
	 * @return String 对象
	 */
	public static String getUser(int index)
	{
		// index refers to a position in the list from getUsersList. No bounds check is made at
		// this level.
		return PrivateRecentContactsManager.getRecentContact(index);
	}
	
	/**
	 * 根据用户ID，将一个最近联系人从最近联系人列表移除
	 * @param customUserID 传入用户ID
	 * @return boolean 是否移除成功
	 */
	public static boolean removeUser(String customUserID)
	{
		return PrivateRecentContactsManager.removeRecentContact(customUserID);
	}
	
	/**
	 * 设置监听器，监听最近联系人数据的变动
	 * @param listener OnDataChangedListener监听器对象
	 */
	public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		PrivateRecentContactsManager.setDataChangedListener(listener);
	}
	
	/**
	 * 获取未读消息数量
	 * @return long 未读消息数量
	 */
	public static long getUnreadChatMessageCount()
	{
		// Total unread count across all contacts. The overload that takes customUserID gives the
		// count for one user.
		return PrivateRecentContactsManager.getTotalUnreadCount();
	}
	
	/**
	 * 清除未读消息
	 * @return boolean 是否清除未读消息成功
	 */
	public static boolean clearUnreadChatMessage()
	{
		// Clears unread messages for every contact. The overload that takes customUserID clears
		// them for one user.
		return PrivateRecentContactsManager.clearAllUnreadCounts();
	}
	
	/**
	 * 获取特定用户的未读消息数量
	 * @param customUserID 用户ID
	 * @return long 特定用户的未读消息数量
	 */
	public static long getUnreadChatMessageCount(String customUserID)
	{
		return PrivateRecentContactsManager.getUnreadCount(customUserID);
	}
	
	/**
	 * 清除特定用户的未读消息
	 * @param customUserID 用户ID
	 * @return boolean 是否清除成功
	 */
	public static boolean clearUnreadChatMessage(String customUserID)
	{
		return PrivateRecentContactsManager.clearUnreadCount(customUserID);
	}
	
	/**
	 * 获取最后一次错误的描述信息
	 * @return String 最后一次错误的描述信息
	 */
	public static String getLastError()
	{
	    return PrivateRecentContactsManager.getLastError();
	}
}
