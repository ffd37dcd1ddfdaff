/*
 * Keeps a shared cache of one-to-one chat messages and hands out UserMessage objects for them,
 * building and loading a new one only when no cached object matches the key. Each method first
 * checks the inherited myUid and UserManager's current UID, and returns null (or nothing) when a
 * check fails. An outgoing message sits in unsentMsgs under its client send time until
 * confirmSentMsg moves it into sentMsgs under peer ID and msgID. Received messages live in
 * receivedMsgs under sender ID and msgID, filled either by getRecvMsg or by parseRecvMsg from
 * server JSON.
 */
package am.imsdk.message.user;

import am.imsdk.audio.ParamJudge;
import am.imsdk.message.base.MessageCache;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.servicenumber.ServiceNumberManager;
import am.imsdk.t.DTLog;

import am.imsdk.user.UserManager;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateMsgManager extends MessageCache {

	/**
	 * volatile, so a thread that sees a non-null value in getInstance's unlocked check also sees a
	 * fully built manager.
	 */
	private static volatile PrivateMsgManager instance;

	/**
	 * The unlocked check skips the lock once the instance exists; the second check inside the lock
	 * stops two threads that both saw null from each building one.
	 */
	public static PrivateMsgManager getInstance() {
		if (instance == null) {
			synchronized (PrivateMsgManager.class) {
				if (instance == null) {
					instance = new PrivateMsgManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Replaces the manager under the same lock; a caller still holding the old instance keeps its
	 * caches, while later getInstance calls get the new, empty one.
	 */
	public static void resetInstance() {
		synchronized (PrivateMsgManager.class) {
			instance = new PrivateMsgManager();
		}
	}

	/**
	 * Only the send time forms the key, so a second call with the same time returns the first
	 * object, whatever toCustomUserID it carries now.
	 */
	public final UserMessage createSendMsg(String toCustomUserID, long clientSendTime) {
		if (this.myUid == 0L) {
			DTLog.e("mUID == 0");
			return null;
		}
		// Here only a zero current UID is rejected; it is not compared with myUid as in the other
		// methods.
		if (UserManager.getInstance().getCurrentUID() == 0L) {
			DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
			return null;
		}
		if (!ParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(toCustomUserID)," + "toCustomUserID=" + toCustomUserID);
			return null;
		}
		// The long becomes its decimal text, e.g. send time 12345 gives key "12345", the same key
		// confirmSentMsg later removes.
		final String key = "" + clientSendTime;
		// 尝试从缓存中获取IMUserMsg
		UserMessage userMsg = (UserMessage) unsentMsgs.get(key);
		if (userMsg != null) {
			return userMsg;
		}
		userMsg = new UserMessage();
		userMsg.setFromCustomUserId(IMMyself.getCustomUserID());
		userMsg.setToCustomUserId(toCustomUserID);
		userMsg.setClientSendTime(clientSendTime);
		// load() is called once, before the object enters the cache.
		userMsg.load();
		unsentMsgs.put(key, userMsg);
		return userMsg;
	}

	/**
	 * On a cache miss, builds a message from IMMyself to toCustomUserID, loads it and caches it,
	 * so later calls for the same pair return that same object.
	 */
	public final UserMessage getSentMsg(String toCustomUserID, long msgID) {
		if (this.myUid == 0L) {
			DTLog.e("mUID == 0");
			return null;
		}
		if (this.myUid != UserManager.getInstance().getCurrentUID()) {
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(),mUID=" + this.myUid +
					" IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID());
			return null;
		}
		if (!ParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(toCustomUserID)");
			return null;
		}
		if (msgID == 0L) {
			DTLog.e("msgID == 0");
			return null;
		}
		UserMessage userMsg = null;
		// Peer ID, underscore, msgID: peer "u1" with msgID 42 gives "u1_42", the same form
		// confirmSentMsg writes.
		final String key = toCustomUserID + "_" + msgID;
		// 尝试从缓存中获取userMsg
		userMsg = (UserMessage) this.sentMsgs.get(key);
		if (userMsg != null) {
			return userMsg;
		}

		userMsg = new UserMessage();
		userMsg.setFromCustomUserId(IMMyself.getCustomUserID());
		userMsg.setToCustomUserId(toCustomUserID);
		userMsg.setMsgId(msgID);

		userMsg.load();
		this.sentMsgs.put(key, userMsg);
		return userMsg;
	}

	public final UserMessage getRecvMsg(String fromCustomUserID, long msgID) {
		if (this.myUid == 0L) {
			DTLog.e("mUID == 0");
			return null;
		}
		if (this.myUid != UserManager.getInstance().getCurrentUID()) {
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(),mUID=" + this.myUid +
					" IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID());
			return null;
		}
		if (!ParamJudge.isCustomUserIDLegal(fromCustomUserID)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(fromCustomUserID),fromCustomUserID=" + fromCustomUserID);
			return null;
		}
		if (msgID == 0L) {
			DTLog.e("msgID == 0");
			return null;
		}
		UserMessage userMsg = null;
		// Uses the sender's ID rather than the peer's, so this key matches the one parseRecvMsg
		// builds for the same message.
		final String key = fromCustomUserID + "_" + msgID;
		// 尝试从缓存中获取userMsg
		userMsg = (UserMessage) this.receivedMsgs.get(key);
		if (userMsg != null) {
			return userMsg;
		}
		userMsg = new UserMessage();
		userMsg.setFromCustomUserId(fromCustomUserID);
		userMsg.setMsgId(msgID);
		userMsg.setToCustomUserId(IMMyself.getCustomUserID());

		// Set before load() so load sees the object as received.
		userMsg.setReceived(true);
		userMsg.load();
		this.receivedMsgs.put(key, userMsg);
		return userMsg;
	}

	/**
	 * Moves a send from the send-time cache to the msgID cache once the server has given it an ID;
	 * a received message is rejected.
	 */
	public final void confirmSentMsg(UserMessage userMsg) {
		if (this.myUid == 0L) {
			DTLog.e("mUID == 0");
			return;
		}
		if (this.myUid != UserManager.getInstance().getCurrentUID()) {
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(),mUID=" + this.myUid +
					" IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID());
			return;
		}
		if (userMsg == null) {
			DTLog.e("userMsg == null");
			return;
		}
		if (userMsg.isReceived()) {
			DTLog.e("userMsg.mIsRecv is true");
			return;
		}
		// Both numbers must be non-zero: the send time finds the old unsentMsgs entry and the
		// msgID forms the new key.
		if (userMsg.getClientSendTime() == 0L) {
			DTLog.e("userMsg.mClientSendTime == 0");
			return;
		}
		if (userMsg.getMsgId() == 0L) {
			DTLog.e("userMsg.mMsgID == 0");
			return;
		}
		// getToCustomUserId() supplies the recipient ID checked here and used in the key below.
		if (!ParamJudge.isCustomUserIDLegal(userMsg.getToCustomUserId())) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID)," + "userMsg.mToCustomUserID=" + userMsg.getToCustomUserId());
			return;
		}
		// 从发送时间缓存移到消息ID缓存
		final String key = userMsg.getClientSendTime() + "";
		final String customKey = userMsg.getToCustomUserId() + "_" + userMsg.getMsgId();
		// Put runs before remove, so the message is in at least one cache at every step; e.g. send
		// time 12345, peer "u1", msgID 42 moves from "12345" to "u1_42".
		this.sentMsgs.put(customKey, userMsg);
		this.unsentMsgs.remove(key);
	}

	/**
	 * Looks up or builds a received message from a server JSON push; the sender's custom ID is
	 * resolved from the numeric fromuid before the cache is checked.
	 */
	public final UserMessage parseRecvMsg(JSONObject jsonObject) {
		// 检测是否初始化成功
		if (this.myUid == 0L) {
			DTLog.e("mUID == 0");
			return null;
		}
		if (this.myUid != UserManager.getInstance().getCurrentUID()) {
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(),mUID=" + this.myUid +
					"IMUsersMgr.getInstance().getMySelfUID()" + UserManager.getInstance().getCurrentUID());
			return null;
		}
		if (jsonObject == null) {
			DTLog.e("jsonObject == null");
			return null;
		}
		if (!(jsonObject instanceof JSONObject)) {
			DTLog.e("!(jsonObject instanceof JSONObject)");
			return null;
		}
		long fromUid;
		long msgId;
		try {
			// getLong throws JSONException when a key is missing or not numeric; that path logs
			// and returns null.
			fromUid = jsonObject.getLong("fromuid");
			msgId = jsonObject.getLong("msgid");
		}
		catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("jsonObject get error! jsonObject=" + jsonObject);
			return null;
		}
		if (fromUid == 0L) {
			DTLog.e("fromUID == 0");
			return null;
		}
		if (msgId == 0L) {
			DTLog.e("msgID == 0");
			return null;
		}
		String customUserID = "";
		// The low four bits of fromUid pick the resolver: 22 & 15 = 6 goes to the customer-service
		// manager, 24 & 15 = 8 to the service-number manager, and 17 & 15 = 1 to UserManager.
		if ((fromUid & 15L) == 6L)
			customUserID = CustomerServiceManager.getInstance().getCustomUserIdByUid(fromUid);
		else if ((fromUid & 15L) == 8L)
			customUserID = ServiceNumberManager.getInstance().getCustomUserId(fromUid);
		else
			customUserID = UserManager.getInstance().getCustomUserID(fromUid);

		if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID),customUserID=" + customUserID);
			return null;
		}
		final String key = customUserID + "_" + msgId;
		// 尝试从缓存中获取userMsg
		UserMessage userMsg = (UserMessage) this.receivedMsgs.get(key);
		if (userMsg != null) {
			return userMsg;
		}
		// Only on a miss is the JSON parsed into a new message; a hit returns the held object and
		// this JSON is not read again.
		userMsg = new UserMessage();
		userMsg.parseRecvJson(jsonObject);
		this.receivedMsgs.put(key, userMsg);
		return userMsg;
	}
}
