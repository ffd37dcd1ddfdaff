package imsdk.data.nickname;

import am.imsdk.api.NicknameManager;

import imsdk.data.IMMyself;

/**
 * 用户昵称
 * <br/><br/>
 * 查看其它某个用户的昵称，通过下载替换旧昵称
 */
public final class IMSDKNickname
{
	/**
	 * 是否初始化
	 * @return boolean 是否经过初始化
	 */
	public static boolean isInitialized()
	{
		// Initialization state is read from NicknameManager.isInitialized.
		return NicknameManager.isInitialized();
	}
	
	/**
	 * 设置监听器，监听初始化
	 * @param listener OnInitializedListener监听器对象
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
	{
		NicknameManager.setOnInitializedListener(listener);
	}
	
	/**
	 * 获取自己的昵称
	 * @return String 昵称
	 */
	public static String get()
	{
		// Looks up the nickname with the ID from IMMyself.getCustomUserID, so the result depends
		// on that ID at call time.
		return NicknameManager.getNickname(IMMyself.getCustomUserID());
	}
	
	/**
	 * 获取某个用户的昵称
	 * @param customUserID 用户ID
	 * @return String 昵称
	 */
	public static String get(String customUserID)
	{
		return NicknameManager.getNickname(customUserID);
	}
	
	/**
	 * 从服务器下载某个用户的昵称
	 * @param customUserID 用户ID
	 * @param timeout 超时时间
	 * @param listener OnActionResultListener监听器对象
	 */
	public static void request(String customUserID,long timeout,IMMyself.OnActionResultListener listener)
	{
		// timeout is passed through unchanged; the result arrives through the listener.
		NicknameManager.requestNickname(customUserID,timeout,listener);
	}
	
	/**
	 * 从服务器下载自己的昵称
	 * @param timeout 超时时间
	 * @param listener OnActionResultListener监听器对象
	 */
	public static void request(long timeout,IMMyself.OnActionResultListener listener)
	{
		// Same as request(customUserID, timeout, listener), using the current user's ID.
		NicknameManager.requestNickname(IMMyself.getCustomUserID(),timeout, listener);
	}
	
	/**
	 * 提交新昵称
	 * @param newNickname 新昵称
	 * @param timeout 超时时间
	 * @param listener OnActionListener监听器对象
	 */
	public static void commit(String newNickname,long timeout,IMMyself.OnActionListener listener)
	{
		// Takes an OnActionListener, whereas both request overloads take an
		// OnActionResultListener.
		NicknameManager.commitNickname(newNickname,timeout,listener);
	}
	
	/**
	 * 获得最后一次错误的描述信息
	 * @return String 最后一次错误的描述信息
	 */
	public static String getLastError()
	{
		return NicknameManager.getLastError();
	}
}
