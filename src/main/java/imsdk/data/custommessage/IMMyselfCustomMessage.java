/*
 * Custom message support for the logged-in user. A static initializer registers one observer for
 * "IMReceiveCustomMessage" when the class is first initialized; it filters each UserMessage and
 * passes content, sender and server time to the single static receive listener. The main sendText
 * saves a Custom-type message and its client time in the recipient's custom chat history, then
 * runs a MessageSendTask whose completion callbacks mark it sent and notify the caller.
 * Custom-view text goes through MyselfApi instead, and the tips and local variants hand a message
 * type, content and peer ID to MyselfApi.saveSentMessage or saveReceivedMessage.
 */
package imsdk.data.custommessage;

import am.imsdk.action.Action;
import am.imsdk.action.task.MessageSendTask;
import am.imsdk.api.MyselfApi;
import am.imsdk.audio.ParamJudge;
import am.imsdk.history.ChatHistoryManager;
import am.imsdk.history.UserCustomHistory;
import am.imsdk.message.user.PrivateMsgManager;
import am.imsdk.message.user.UserMessage;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * 自定义消息类型
 */
public final class IMMyselfCustomMessage
{
	//----------------------------------
	//注册相关
	//----------------------------------
	static
	{
		DTNotificationCenter.getInstance().addObserver("IMReceiveCustomMessage", new Observer() {
			public void update(Observable o, Object obj)
			{
				if (!(obj instanceof UserMessage)){
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}

				UserMessage userMsg = (UserMessage)obj;

				// Messages not received are dropped.
				if (!userMsg.isReceived()){
					DTLog.e("!userMsg.mIsRecv");
					return;
				}

				// Both Custom and CustomViewText messages reach the listener; any other type is
				// logged and ignored.
				if (userMsg.getUserMsgType() != UserMessage.UserMsgType.Custom && userMsg.getUserMsgType() != UserMessage.UserMsgType.CustomViewText){
					DTLog.e("userMsg.mUserMsgType != UserMsgType.Custom,userMsg.mUserMsgType=" + userMsg.getUserMsgType());
					return;
				}

				// Any state short of Logined, such as Reconnecting, drops the message without a
				// log entry.
				if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.Logined){
					return;
				}

				if (UserManager.getInstance().getCurrentUID() == 0){
					DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
					return;
				}

				if (userMsg.getToUid() == 0){
					DTLog.e("userMsg.getToUID() == 0");
					return;
				}

				// The recipient UID must equal the current user's UID, which the check above has already
				// required to be nonzero.
				if (userMsg.getToUid() != UserManager.getInstance().getCurrentUID()){
					DTLog.e("userMsg.getToUID() != IMUsersMgr.getInstance().getMySelfUID(),userMsg.getToUID()=" + userMsg.getToUid());
					return;
				}

				// With no listener set, a message that passes every check is still discarded.
				if (sReceiveCustomMessageListener != null) {
					sReceiveCustomMessageListener.onReceiveCustomMessage(userMsg.getContent(),
							userMsg.getFromCustomUserId(),
							userMsg.getServerSendTime());
				}
			}
		});
	}

	public static long sendText(boolean isCustomView, String content, String toChatID)
	{
		// Without timeout or listener: custom-view text is delegated with timeout 0 and a null
		// listener, while plain custom text uses the local sendText and so its one-per-second
		// limit.
		return isCustomView ? MyselfApi.sendCustomViewText(content, toChatID, 0L, null)
				: sendText(content, toChatID, 0L, null);
	}

	public static long sendText(boolean isCustomView, String content, String toChatID,
									 long timeoutSeconds, IMMyself.OnActionListener listener)
	{
		return isCustomView ? MyselfApi.sendCustomViewText(content, toChatID, timeoutSeconds, listener)
				: sendText(content, toChatID, timeoutSeconds, listener);
	}

	public static long sendTipsText(String content, String receiverID){
		// Recorded through saveSentMessage as type IMSDKNotice; sendSystemTipsText below differs
		// only in using type System.
		return MyselfApi.saveSentMessage(UserMessage.UserMsgType.IMSDKNotice, content, receiverID);
	}

	public static long sendSystemTipsText(String content, String receiverID){
		return MyselfApi.saveSentMessage(UserMessage.UserMsgType.System, content, receiverID);
	}

	public static long sendLocalText(String content, String senderID)
	{
		// Stores the text with saveReceivedMessage as a Normal message from senderID, so it is
		// saved in the incoming direction.
		return MyselfApi.saveReceivedMessage(UserMessage.UserMsgType.Normal, content, senderID);
	}

	public static long sendText(String content, String toChatID)
	{
		return sendText(content, toChatID, 0L, null);
	}

	//通过IMAction对消息的发送进行控制
	public static long sendText(final String content, final String toChatID, long timeoutSeconds, final IMMyself.OnActionListener listener)
	{
		// Seconds since the epoch; it doubles as the action ID and is returned on every path,
		// including validation and rate-limit failures.
		long startTime = System.currentTimeMillis() / 1000;

		// A failed check reports ParamJudge's last error to the listener and returns before any
		// message is created.
		if (!ParamJudge.isCustomUserIDLegal(toChatID)){
			if (listener != null){
				listener.onFailure(ParamJudge.getLastError());
			}

			return startTime;
		}

		if (!ParamJudge.isTextLegal(content)){
			if (listener != null){
				listener.onFailure(ParamJudge.getLastError());
			}

			return startTime;
		}

		// One send per second: with the last accepted send at 10,000 ms, a call at 10,600 ms (600
		// < 1000) fails with the busy message and leaves the timestamp alone, while one at 11,000
		// ms proceeds. A value of 0 means nothing has been sent yet.
		if (sLastSendCustomMessageTime != 0 && System.currentTimeMillis() - sLastSendCustomMessageTime < 1000L) {
			if (listener != null) {
				listener.onFailure("操作太频繁");
			}

			return startTime;
		}
		// Stamped before the task starts, so a send that later fails still blocks the next second.
		sLastSendCustomMessageTime = System.currentTimeMillis();

		// The message is saved and logged in the recipient's custom history before the task runs,
		// so it stays stored even if sending fails.
		final UserMessage userMsg = PrivateMsgManager.getInstance().createSendMsg(toChatID, startTime);
		userMsg.setToCustomUserId(toChatID);
		userMsg.setContent(content);
		userMsg.setMsgType(UserMessage.UserMsgType.Custom);
		userMsg.save();

		UserCustomHistory history = ChatHistoryManager.getInstance().getCustomChatHistory(userMsg.getToCustomUserId());
		history.addClientTimeKey(userMsg.getClientSendTime());
		history.save();

		final MessageSendTask action = new MessageSendTask();
		// On success the history is looked up again by recipient and the task's message is marked
		// sent before the caller is told.
		action.doneEndListener = new Action.DoneEndListener() {
			public void onActionDoneEnd()
			{
				UserCustomHistory history = ChatHistoryManager.getInstance().getCustomChatHistory(userMsg.getToCustomUserId());
				history.markSent(action.message);
				history.save();

				if (listener != null){
					listener.onSuccess();
				}
			}
		};

		// Failure only informs the listener; the saved message and its history entry are left as
		// they are.
		action.failedEndListener = new Action.FailedEndListener() {
			public void onActionFailedEnd(String error)
			{
				if (listener != null){
					listener.onFailure(error);
				}
			}
		};

		action.message = userMsg;

		// A timeout of 0 or less leaves the task's own default in place.
		if (timeoutSeconds > 0){
			action.timeoutSeconds = timeoutSeconds;
		}

		action.startTime = startTime;
		// Listeners, message, timeout and start time are all set before start, so they are in
		// place when the task ends.
		action.start();

		return startTime;
	}

	//----------------------------------
	//事件通知相关
	//----------------------------------

	public interface OnReceiveCustomMessageListener{
		public void onReceiveCustomMessage(String content, String sendID, long serverSendTime);
	}

	public static void setOnReceiveCustomMessageListener(OnReceiveCustomMessageListener listener){
		sReceiveCustomMessageListener = listener;
	}

	//----------------------------------
	//别的成员
	//----------------------------------
	private static long sLastSendCustomMessageTime = 0;	//上次发送文字消息的时间(毫秒)
	/**
	 * Single receive listener; setting a new one replaces the old, and null stops delivery.
	 */
	private static OnReceiveCustomMessageListener sReceiveCustomMessageListener = null;
}
