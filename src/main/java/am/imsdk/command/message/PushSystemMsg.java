/*
 * Handles a pushed system message for the signed-in user. It parses the push into a
 * SystemMsgRecord, posts the message text to the notification center under IMReceiveSystemText,
 * and then acknowledges it with a SystemMsgAck carrying the message's id.
 */
package am.imsdk.command.message;

import am.imsdk.command.CommandType;
import am.imsdk.audio.SessionManager;
import am.imsdk.history.SystemMsgRecord;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import im.socket.BasePushHandler;
import imsdk.data.IMMyself;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送系统消息
 */
public final class PushSystemMsg extends BasePushHandler {

	public PushSystemMsg() {
		this.cmdType = CommandType.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue();
	}

	@Override
	public void onPush(JSONObject params) throws JSONException {

		// A push that arrives while the user is not logged in is dropped and never acknowledged.
		if (SessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
			return;
		}

		SystemMsgRecord privateSystemMsg = new SystemMsgRecord();
		privateSystemMsg.fromJson(params);

		long mySelfUID = UserManager.getInstance().getCurrentUID();

		// A message addressed to another UID is logged and dropped, also without an
		// acknowledgement.
		if (privateSystemMsg.getToUid() != mySelfUID) {
			DTLog.e("privateSystemMsg.mToUID != IMUsersMgr.getInstance().getMySelfUID()" + ",privateSystemMsg.mToUID=" + privateSystemMsg.getToUid() + " IMUsersMgr.getInstance().getMySelfUID()=" + mySelfUID);
			return;

		}
		
		DTNotificationCenter.getInstance().postNotification("IMReceiveSystemText", privateSystemMsg.getMessage());

		// 确认收到
		SystemMsgAck command = new SystemMsgAck();
		// The ack is sent only after the notification has been posted.
		command.systemMsgId = privateSystemMsg.getSystemMsgId();
		command.send();

	}
}
