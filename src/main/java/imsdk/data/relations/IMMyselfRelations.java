package imsdk.data.relations;

import am.imsdk.api.FriendRelations;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * 好友关系
 * <br/><br/>
 * 操作登录用户的好友列表，好友申请，拉黑好友，将添加黑名单
 */
public final class IMMyselfRelations
{
	/**
	 * 是否经过初始化
	 * @return 是否经过初始化
	 */
	public static boolean isInitialized()
	{
		// Static facade: every method forwards to FriendRelations and keeps no state of its own.
		return FriendRelations.isInitialized();
	}
	
	/**
	 * 设置监听器，监听初始化
	 * @param listener OnInitializedListener监听器对象
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
	{
		FriendRelations.setInitializedListener(listener);
	}
	
	/**
	 * 设置监听器，监听好友列表变化
	 * @param listener OnDataChangedListener监听器对象
	 */
	public static void setOnFriendsListDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		FriendRelations.setFriendsChangedListener(listener);
	}
	
	/**
	 * 设置监听器，监听黑名单列表变化
	 * @param listener OnDataChangedListener监听器对象
	 */
	public static void setOnBlacklistDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		FriendRelations.setBlacklistChangedListener(listener);
	}
    /**
     * This listener is separate from the friends-list and blacklist listeners; it goes to
     * FriendRelations.setDataChangedListener.
     */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener){
		FriendRelations.setDataChangedListener(listener);
	}
	
	/**
	 * 设置监听器，事件触发
	 * @param listener OnRelationsEventListener监听器对象
	 */
	public static void setOnRelationsEventListener(OnRelationsEventListener listener)
	{
		// One listener receives all relation events: initialization, incoming friend requests,
		// replies agreeing to or rejecting the user's own requests, and newly built friendships.
		FriendRelations.setRelationsEventListener(listener);
	}
	
	/**
	 * 获取好友列表
	 * @return ArrayList 好友列表
	 */
	public static ArrayList getFriendsList()
	{
		// Returns a raw ArrayList with no declared element type.
		return FriendRelations.getFriends();
	}
	
	/**
	 * 获取黑名单列表
	 * @return ArrayList 黑名单列表
	 */
	public static ArrayList getBlacklist()
	{
		// Returns a raw ArrayList with no declared element type, in the same form as
		// getFriendsList.
		return FriendRelations.getBlacklist();
	}
	
	/**
	 * 判断某个用户是否是登录用户的好友
	 * @param customUserID 所要判断的用户
	 * @return boolean 是否是好友的关系
	 */
	public static boolean isMyFriend(String customUserID)
	{
		return FriendRelations.isFriend(customUserID);
	}
	
	/**
	 * 判断某个用户是否是登录用户的黑名单用户
	 * @param customUserID 所要判断的用户
	 * @return boolean 是否是黑名单的关系
	 */
	public static boolean isMyBlacklistUser(String customUserID)
	{
		return FriendRelations.isBlacklisted(customUserID);
	}
	
	/**
	 * 异步请求添加好友
	 * @param toCustomUserID 向谁发出添加好友请求
	 * @param comment 评论
	 * @param timeout 超时时间
	 * @param listener OnActionListener监听器对象
	 * @return long 任务唯一编号
	 */
	public static long sendFriendRequest(String toCustomUserID,String comment,long timeout,IMMyself.OnActionListener listener)
	{
		// The request is asynchronous. The returned long is a task number, and the outcome arrives
		// through the listener.
		return FriendRelations.sendFriendRequest(comment, toCustomUserID, timeout, listener);
	}
	
	/**
	 * 异步同意添加好友
	 * @param friendCustomUserID 谁的好友请求
	 * @param timeout 超时时间
	 * @param listener OnActionListener监听器对象
	 * @return long 任务唯一编号
	 */
	public static long agreeToFriendRequest(String friendCustomUserID,long timeout,IMMyself.OnActionListener listener)
	{
		return FriendRelations.agreeToFriendRequest(friendCustomUserID, listener);
	}
	
	/**
	 * 异步拒绝添加好友
	 * @param friendCustomUserID 谁的好友请求
	 * @param comment 评论
	 * @param timeout 超时时间
	 * @param listener OnActionListener监听器对象
	 * @return long 任务唯一编号
	 */
	public static long rejectToFriendRequest(String friendCustomUserID,String comment,long timeout,IMMyself.OnActionListener listener)
	{
		// The comment is sent along with the rejection. As with the other actions, the result
		// comes back through the listener.
		return FriendRelations.rejectFriendRequest(comment, friendCustomUserID, timeout, listener);
	}
	
	/**
	 * 异步将好友从本地的好友列表中移除
	 * @param customUserID 好友ID
	 * @param timeout 超时时间
	 * @param listener OnActionListener监听器对象
	 * @return long 任务唯一编号
	 */
	public static long removeUserFromFriendsList(String customUserID,long timeout,IMMyself.OnActionListener listener)
	{
		// The call is asynchronous and returns a task number. The friends-list listener is the
		// place to observe the list itself changing.
		return FriendRelations.removeFriend(customUserID, timeout, listener);
	}
	
	/**
	 * 异步将用户移入黑名单
	 * @param customUserID 用户ID
	 * @param timeout 超时时间
	 * @param listener OnActionListener监听器对象
	 * @return long 任务唯一编号
	 */
	public static long moveUserToBlacklist(String customUserID,long timeout,IMMyself.OnActionListener listener)
	{
		// Asynchronous; returns a task number. Blacklist membership can be checked afterwards with
		// isMyBlacklistUser.
		return FriendRelations.addToBlacklist(customUserID, timeout, listener);
	}
	
	/**
	 * 异步将用户从黑名单中移除
	 * @param customUserID 用户ID
	 * @param timeout 超时时间
	 * @param listener OnActionListener监听器对象
	 * @return long 任务唯一编号
	 */
	public static long removeUserFromBlacklist(String customUserID,long timeout,IMMyself.OnActionListener listener)
	{
		// This is the reverse of moveUserToBlacklist. It takes the same arguments and returns a
		// task number in the same way.
		return FriendRelations.removeFromBlacklist(customUserID, timeout, listener);
	}
	
	/**
	 * 返回最后错误描述
	 * @return String 错误描述
	 */
	public static String getLastError()
	{
		return FriendRelations.getLastError();
	}
	
	/**
	 * 关系事件监听接口
	 */
	public interface OnRelationsEventListener
	{
		/**
		 * 初始化完毕后触发
		 */
		public void onInitialized();
		/**
		 * 接收到谁发来的好友请求
		 * @param customUserID 谁发来好友请求
		 * @param comment 评论内容
		 * @param time 事件发生的时间
		 */
		public void onReceiveFriendRequest(String customUserID,String comment,long time);
		/**
		 * 接收到谁同意自己的好友请求
		 * @param customUserID 谁同意自己的好友请求
		 * @param time 事件发生的时间
		 */
		public void onReceiveAgreeToFriendRequest(String customUserID,long time);
		/**
		 * 接收到谁拒绝自己的好友请求
		 * @param customUserID 谁拒绝自己的好友请求
		 * @param comment 评论理由
		 * @param time 事件发生的时间
		 */
		public void onReceiveRejectToFriendRequest(String customUserID,String comment,long time);
		/**
		 * 与谁同时建立了好友关系
		 * @param customUserID 和谁建立了好友关系
		 * @param time 事件发生的时间
		 */
		public void onBuildFriendshipWithUser(String customUserID,long time);
	}
}
