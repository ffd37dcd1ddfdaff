/*
 * Static entry point for the local user's IM account and session: every method forwards straight
 * to MyselfApi and keeps no state here. Callers set the custom user ID and password, then register
 * or log in, send text, audio or bitmaps, and observe results through the nested listener
 * interfaces. Login, register and several send methods return a long action ID from MyselfApi and
 * report the outcome to an optional OnActionListener or OnActionProgressListener. IMMyselfListener
 * bundles network, incoming-message and send-result events, while the separate On...Listener
 * interfaces each cover one of those groups.
 */
package imsdk.data;

import am.imsdk.api.MyselfApi;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

//-------------------------------------------------------------
//本机IM相关API
//-------------------------------------------------------------
public class IMMyself
{
	/**
	 * Login states with numeric codes. Logined is 1+2+8 = 11, so in binary it holds the bits of
	 * Logining (1) and Reconnecting (2) but not AutoLogining (4); code that tests getValue() with
	 * & masks rather than comparing constants will see Logined as overlapping those two states.
	 */
	public enum LoginStatus
	{
		None(0),
		Logining(1),
		Reconnecting(2),
		AutoLogining(4),
		Logined(1+2+8);

		private final int value;
		private LoginStatus(int value)
		{
			this.value = value;
		}

		public final int getValue()
		{
			return value;
		}
	}

	//----------------------------------
	//事件通知相关
	//----------------------------------
	public interface OnInitializedListener{
		public void onInitialized();
	}
	public interface IMMyselfListener
	{
		/**********************************下面是和网络相关事件**********************************/
		/**
		 * 当网络断开时
		 *
		 * @param continueToReconnect 是否继续自动重连
		 */
		public void onDisconnected(boolean continueToReconnect);

		/**
		 * 重新连接时
		 */
		public void onReconnected();


		/**********************************下面是和个人消息相关事件**********************************/
		/**
		 * 对方发的文字消息
		 */
		public void onReceiveText(String sendID, String content, long sendTime);
		public void onReceiveSystemText(String content, long sendTime);

		/**
		 * 接收图片
		 */
		public void onReceiveBitmapMessage(String sendID, String bitmapFilename, long sendTime);
		public void onReceiveBitmap(Bitmap bitmap, String sendID, String bitmapFilename, long sendTime);
		public void onReceiveBitmapProgress(double progress, String sendID, String bitmapFilename, long sendTime);

		/**********************************下面是和发送的消息的Action相关事件**********************************/
		/**
		 * 成功发送消息的事件
		 * @param customUserID 消息接收者客户id
		 * @param sendTime 发送时间
		 */
		void onActionSuccess(String customUserID,long sendTime);

		/**
		 * 失败发送消息的事件
		 * @param sendTime 发送时间
		 * @param customUserID 消息接收者客户id
		 * @param errorDesc 发送错误标识
		 */
		void onActionFailure(String customUserID,String errorDesc,long sendTime);
	}

	/**
	 * Makes the same MyselfApi.autoLogin call as init(listener) below, so registering this
	 * listener and calling that init overload have the same effect; the boolean comes from
	 * autoLogin.
	 */
	public static boolean setOnAutoLoginListener(IMMyself.OnAutoLoginListener listener)
	{
		return MyselfApi.autoLogin(listener);
	}

	public static boolean init(IMMyself.OnAutoLoginListener listener)
	{
		return MyselfApi.autoLogin(listener);
	}

	/**
	 * This form hands context and appName to MyselfApi.initAndAutoLogin in one call instead of
	 * using autoLogin alone.
	 */
	public static boolean init(Context context, String appName, IMMyself.OnAutoLoginListener listener){
		return MyselfApi.initAndAutoLogin(context,appName,listener);
	}

	public static boolean setCustomUserID(String customUserID)
	{
		return MyselfApi.setCustomUserId(customUserID);
	}

	public static boolean setPassword(String password)
	{
		return MyselfApi.setPassword(password);
	}

	public static void modifyPassword(String old_pswd,String new_pswd,IMMyself.OnActionListener listener)
	{
		MyselfApi.modifyPassword(old_pswd,new_pswd,listener);
	}

	/**
	 * The timeout variant goes to modifyPasswordWithTimeout, a separate MyselfApi method from the
	 * two-argument form above.
	 */
	public static void modifyPassword(String old_pswd,String new_pswd,long timeoutSeconds,IMMyself.OnActionListener listener){
		MyselfApi.modifyPasswordWithTimeout(old_pswd,new_pswd,timeoutSeconds,listener);
	}

	public static String getPassword(){
		return MyselfApi.getPassword();
	}

	public static boolean isLogined()
	{
		return MyselfApi.isLoggedIn();
	}

	/**
	 * 用户账号注册
	 * @return 本次注册action的ID
	 */
	public static long register(long timeoutSeconds,IMMyself.OnActionListener listener){
		return MyselfApi.pureRegister(timeoutSeconds, listener);
	}

	/**
	 * 登录
	 * @return 本次登录Action的ID
	 */
	public static long login()
	{
		// Uses fixed defaults: forceRelogin false, a 10-second timeout and no OnActionListener, so
		// the outcome reaches no per-call listener.
		return MyselfApi.loginInternal(0, false, 10L, null, true);
	}
	public static long login(long timeoutSeconds,IMMyself.OnActionListener listener)
	{
		return MyselfApi.loginInternal(0, false, timeoutSeconds, listener, true);
	}
	/**
	 * Every login overload calls loginInternal with 0 as the first argument and true as the last;
	 * only forceRelogin, timeout and listener vary.
	 */
	public static long login(boolean forceRelogin, long timeoutSeconds, IMMyself.OnActionListener listener) {
		return MyselfApi.loginInternal(0, forceRelogin, timeoutSeconds, listener, true);
	}

	/**
	 * Goes through loginWithFlag rather than loginInternal, so the force flag and fixed arguments
	 * used by login() do not apply here.
	 */
	public static long loginCS(long timeoutSeconds,IMMyself.OnActionListener listener){
		return MyselfApi.loginWithFlag(timeoutSeconds, listener);
	}

	/**
	 * 登出
	 *
	 */
	public static void logout()
	{
		MyselfApi.logout();
	}

	/**
	 * 发送文字
	 * @param content 消息内容
	 * @return 本次action的ID
	 */
	public static long sendText(String content, String receiverID)
	{
		// Passes no timeout or listener and calls MyselfApi.sendText, whereas the four-argument
		// overload calls sendTextMessage.
		return MyselfApi.sendText(content, receiverID);
	}

	public static long sendText(String content,String receiverID,long timeoutSeconds, IMMyself.OnActionListener listener)
	{
		return MyselfApi.sendTextMessage(content, receiverID, timeoutSeconds, listener);
	}

	/**
	 * 开始录音
	 * @return 是否成功开始
	 */
	public static boolean startRecording(String receiverID)
	{
		// Returns whether recording to receiverID started.
		return MyselfApi.startRecording(receiverID);
	}

	/**
	 * 停止录音并发送
	 */
	public static long stopRecording(boolean isSend, long timeoutSeconds, IMMyself.OnActionListener listener)
	{
		// Stopping is delegated to MyselfApi.sendAudio; isSend, timeout and listener pass through
		// unchanged and the action ID comes from that call.
		return MyselfApi.sendAudio(isSend, timeoutSeconds, listener);
	}

	public static void sendBitmap(Bitmap bitmap, String receiverID,long timeoutSeconds, IMMyself.OnActionProgressListener listener){
		MyselfApi.sendBitmap(bitmap,receiverID,timeoutSeconds,listener);
	}

	public static void sendAudio(byte[] wavData, String receiverID,long duration,String format
			,long timeoutSeconds, IMMyself.OnActionProgressListener listener){
		// Arguments are reordered for MyselfApi.sendAudioBytes: format comes before duration, and
		// receiverID after both, so keep this mapping in step when editing either signature.
		MyselfApi.sendAudioBytes(wavData,format,duration,receiverID,timeoutSeconds,listener);
	}

	/**
	 * Installs the combined IMMyselfListener; the single-purpose setOn...Listener methods below
	 * register through separate MyselfApi setters.
	 */
	public static void setListener(IMMyselfListener listener)
	{
		MyselfApi.setMyselfListener(listener);
	}

	public static String getCustomUserID()
	{
		return MyselfApi.getCustomUserId();
	}

	public static String getAppKey(){
		return MyselfApi.getAppKey();
	}

	public static LoginStatus getLoginStatus()
	{
		return MyselfApi.getLoginStatus();
	}

	public static void setOnReceiveTextListener(IMMyself.OnReceiveTextListener listener){
		MyselfApi.setReceiveTextListener(listener);
	}

	public static void setOnReceiveBitmapListener(IMMyself.OnReceiveBitmapListener listener){
		MyselfApi.setReceiveBitmapListener(listener);
	}

	public static void setOnConnectionChangedListener(IMMyself.OnConnectionChangedListener listener){
		MyselfApi.setConnectionChangedListener(listener);
	}

	public static void setOnLoginStatusChangedListener(IMMyself.OnLoginStatusChangedListener listener){
		MyselfApi.setLoginStatusChangedListener(listener);
	}

	public static long getLastSendTextTimeMillis(){
		return MyselfApi.getLastSendTime();
	}

	//----------------------------------
	//事件通知相关
	//----------------------------------

	public interface OnAutoLoginListener{
		//自动登录开始回调
		public void onAutoLoginBegan();
		//自动登录成功
		public void onAutoLoginSuccess();
		//自动登录失败
		public void onAutoLoginFailure(boolean shouldLogin);
	}

	public interface OnReceiveTextListener{
		public void onReceiveText(String customUserID, String content, long serverSendTime);
		public void onReceiveSystemText(String content, long serverSendTime);
	}

	public interface OnReceiveBitmapListener{
		public void onReceiveBitmapMessage(String customUserID, String filename, long serverSendTime);
		public void onReceiveBitmap(Bitmap bitmap, String customUserID, String filename, long serverSendTime);
		public void onReceiveBitmapProgress(double percent, String customUserID, String filename, long serverSendTime);
	}

	public interface OnConnectionChangedListener{
		//continueToReconnect与IMMyselfListener.onDisconnected中continueToReconnect一致
		public void onDisconnected(boolean continueToReconnect);
		//与IMMyselfListener.onReconnected一致
		public void onReconnected();
	}

	public interface OnLoginStatusChangedListener{
		public void onLoginStatusChanged(LoginStatus newLoginStatus, LoginStatus oldLoginStatus);
	}

	/**
	 * Like OnActionListener but with onProgress added; sendBitmap and sendAudio take this type.
	 */
	public interface OnActionProgressListener{
		public void onSuccess();
		public void onProgress(double percent);
		public void onFailure(String error);
	}

	public interface OnActionListener{
		public void onSuccess();
		public void onFailure(String error);
	}

	/**
	 * Success delivers an untyped Object result, so callers must cast it to whatever the
	 * particular action produces.
	 */
	public interface OnActionResultListener{
		public void onSuccess(Object rst);
		public void onFailure(String error);
	}

	public interface OnActionDownloadProgressListener{
		public void onSuccess(byte[] bytes);
		public void onProgress(double percent);
		public void onFailure(String error);
	}

	public interface OnCheckCIDExistActionListener {
		public void onSuccess(String customUserID);
		public void onFailure(String error);
	}

	//批量查询cid存在与否
	public interface OnBatchCheckCIDExistActionListener{
		/**
		 * cidInfos is a raw List; this signature does not fix its element type.
		 */
		public void onSuccess(List cidInfos);
		public void onFailure(String error);
	}
}
