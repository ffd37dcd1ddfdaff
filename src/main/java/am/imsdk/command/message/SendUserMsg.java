/*
 * Command that sends a one-to-one message. buildParams writes the type code, recipient UID and
 * content. When notifyEnabled is set, it also picks a push notification text based on the message
 * type.
 */
package am.imsdk.command.message;

import am.imsdk.command.CommandType;
import am.imsdk.message.user.UserMessage.UserMsgType;
import am.imsdk.t.DTLog;
import im.socket.Command;
import imsdk.data.IMMyself;
import org.json.JSONException;
import org.json.JSONObject;

public final class SendUserMsg extends Command {

	public UserMsgType userMsgType = UserMsgType.Normal;
	public long toUid;
	public String content = "";
	public boolean notifyEnabled;

	public SendUserMsg() {
		this.cmdType = CommandType.IM_CMD_IM_SEND_USER_MSG.getValue();
	}

	@Override
	public void buildParams() throws JSONException {

		// A zero recipient is logged, and the method returns without putting any field.
		if (this.toUid == 0) {
			DTLog.e("mToUID == 0");
			return;
		}

		// A null content becomes the empty string before it is written to msgcontent.
		if (this.content == null)
			this.content = "";

		this.params.put("msgtype", this.userMsgType.getCode());
		this.params.put("touid", this.toUid);
		this.params.put("msgcontent", this.content);

		// When notifyEnabled is false, params ends here with no apnstext.
		if (false == notifyEnabled)
			return;

		// Eight message types each get their own phrase after the sender's custom user ID. For
		// example, a Photo message becomes the ID followed by the image-message phrase.
		if (userMsgType == UserMsgType.Normal) {
			this.params.put("apnstext", IMMyself.getCustomUserID() + " 给您发送了一条消息");

		} else if (userMsgType == UserMsgType.IMSDKAgreeToFriendRequest) {

			params.put("apnstext", IMMyself.getCustomUserID() + " 同意加您为好友");

		} else if (userMsgType == UserMsgType.IMSDKRejectToFriendRequest) {

			params.put("apnstext", IMMyself.getCustomUserID() + " 拒绝加您为好友");

		} else if (userMsgType == UserMsgType.IMSDKFriendRequest) {

			params.put("apnstext", IMMyself.getCustomUserID() + " 请求加您为好友");

		} else if (userMsgType == UserMsgType.Photo) {

			params.put("apnstext", IMMyself.getCustomUserID() + " 发来一条图片消息");
		} else if (userMsgType == UserMsgType.Audio) {

			params.put("apnstext", IMMyself.getCustomUserID() + " 发来一条语音消息");
		} else if (userMsgType == UserMsgType.Custom) {

			params.put("apnstext", IMMyself.getCustomUserID() + " 发来一条自定义消息");
		} else if (userMsgType == UserMsgType.CustomViewText) {

			params.put("apnstext", IMMyself.getCustomUserID() + " 发来一条自定义View消息");
		} else {
			DTLog.w("mUserMsgType=" + userMsgType);
		}
	}

	/**
	 * The server's reply is ignored.
	 */
	@Override
	public void onRecv(JSONObject recvJsonObject) {

	}
}
