/*
 * Handles pushed private messages. A UserMsgRecvAction parses the push, and then onRecvUserMsg
 * either acks the message at once, downloads its file first, or hands it to onRecvReadyMsg, which
 * stores it, acks it and posts notifications. File-text messages come back from download with
 * their content decoded and their type lowered by 4. Photo messages go through download after they
 * are announced, so the message notification comes before the image.
 */
package am.imsdk.command.message;

import am.imsdk.action.Action.DoneEndListener;
import am.imsdk.action.Action.ProgressListener;
import am.imsdk.action.file.FileDownloadAction;
import am.imsdk.action.task.UserMsgRecvAction;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.audio2.AudioItem;
import am.imsdk.audio2.AudioManager;
import am.imsdk.command.CommandType;
import am.imsdk.f.relation.FriendList;
import am.imsdk.history.ChatHistoryManager;
import am.imsdk.history.RecentContacts;
import am.imsdk.history.UserChatHistory;
import am.imsdk.message.user.UserMessage;
import am.imsdk.message.user.UserMessage.UserMsgType;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;
import am.imsdk.user.UserManager;

import im.socket.BasePushHandler;

import imsdk.data.IMMyself;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此handler处理接收到的私聊消息（文本、图片、语音、自定义消息、好友关系及群通知），TeamMsgHandler的私聊版本
 */
public final class UserMsgHandler extends BasePushHandler
{
	public UserMsgHandler()
	{
		super();

		cmdType = CommandType.IM_PUSH_CMD_IM_USER_MSG.getValue();
	}

	@Override
	public void onPush(JSONObject json) throws JSONException
	{
		// While not logged in the push is dropped with no ack, as for team messages.
		if (SessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
		{
			return;
		}
		// The sender's custom id is fetched first; the action then parses the message.
		final UserMsgRecvAction action = new UserMsgRecvAction();
		action.doneEndListener = new DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				UserMessage userMsg = action.userMsg;
				// A message with no type or a zero ID is dropped without an ack.
				if (userMsg != null && userMsg.getUserMsgType() != null && userMsg.getMsgId() != 0)
				{
					onRecvUserMsg(userMsg);
				}
			}
		};
		action.recvJson = json;
		action.start();
	}

	private static void sendMsgAck(UserMessage userMsg)
	{
		UserMsgAck ack = new UserMsgAck();
		ack.msgId = userMsg.getMsgId();
		ack.fromUid = userMsg.getFromUid();
		ack.send();
	}

	private static void onRecvUserMsg(UserMessage userMsg)
	{
		// Our own echoes and repeat deliveries (already on disk) are acknowledged only.
		if (userMsg.getFromUid() == UserManager.getInstance().getCurrentUID() || userMsg.exists())
		{
			sendMsgAck(userMsg);
			return;
		}
		switch (userMsg.getUserMsgType())
		{
		case Audio:
		case NormalFileText:
		case CustomFileText:
		case CustomViewFileText:
		case IMSDKNoticeFileText:
			// Stored and announced once the file has arrived; a failed download is not acked.
			download(userMsg);
			break;
		default:
			onRecvReadyMsg(userMsg);
			break;
		}
	}

	/**
	 * Downloads the file of a photo, audio or file-text message. A file text is Base64 text; its
	 * type code is the plain type's code + 4 (4 -> 0 Normal, 104 -> 100 Custom, ...).
	 */
	private static void download(final UserMessage userMsg)
	{
		final FileDownloadAction download = new FileDownloadAction();
		download.fileId = userMsg.getFileId();
		download.progressListener = new ProgressListener()
		{
			@Override
			public void onProgress(double percentage)
			{
				// Only photo downloads report progress; audio and file-text downloads send no
				// progress notifications.
				if (userMsg.getUserMsgType() != UserMsgType.Photo)
				{
					return;
				}
				try
				{
					// The percentage is written into the message's extra data, so observers of
					// IMReceiveBitmapProgress read it from the message they receive.
					userMsg.getExtraData().put("progress", percentage);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapProgress", userMsg);
			}
		};
		download.doneEndListener = new DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				switch (userMsg.getUserMsgType())
				{
				case Photo:
					ImagePhoto photo = PhotoCache.getInstance().getPhoto(download.fileId);
					photo.setBytes(download.buffer);
					photo.save();
					DTNotificationCenter.getInstance().postNotification("IMReceiveBitmap", userMsg);
					// Returning here matters: the photo message was already stored and acked
					// before this download, so going on to onRecvReadyMsg would store it again and
					// start another download.
					return;
				case Audio:
					AudioItem audio = AudioManager.getInstance().getAudio(download.fileId);
					audio.setData(download.buffer);
					audio.save();
					break;
				default:
					userMsg.setContent(DTTool.getBase64DecodedString(new String(download.buffer, Charset.forName("UTF-8"))));
					// The type is lowered before onRecvReadyMsg so that the notification and
					// history choices there use the plain type.
					userMsg.setMsgType(UserMsgType.fromCode(userMsg.getUserMsgType().getCode() - 4));
					break;
				}
				onRecvReadyMsg(userMsg);
			}
		};
		download.start();
	}

	/** Stores, acks and announces a message whose content is complete. */
	private static void onRecvReadyMsg(UserMessage userMsg)
	{
		// Storing comes before the ack, so an acked message is already saved; a repeat delivery
		// then hits userMsg.exists() and is only acked.
		storeReceivedMsg(userMsg);
		sendMsgAck(userMsg);

		String notificationName = null;
		switch (userMsg.getUserMsgType())
		{
		case Normal:
			notificationName = "IMReceiveText";
			break;
		case Photo:
			notificationName = "IMReceiveBitmapMessage";
			break;
		case Custom:
		case CustomViewText:
			notificationName = "IMReceiveCustomMessage";
			break;
		case IMSDKFriendRequest:
			notificationName = "ReceiveFriendRequest";
			break;
		case IMSDKAgreeToFriendRequest:
			// The friend list is saved and FriendsListUpdated posted only when addUid reports a
			// change; the agree notification is posted either way.
			if (FriendList.getInstance().addUid(userMsg.getFromUid()))
			{
				FriendList.getInstance().save();
				DTNotificationCenter.getInstance().postNotification("FriendsListUpdated");
			}
			notificationName = "ReceiveAgreeToFriendRequest";
			break;
		case IMSDKRejectToFriendRequest:
			notificationName = "ReceiveRejectToFriendRequest";
			break;
		case IMSDKBlacklist:
			notificationName = "BlacklistUpdated";
			break;
		case IMSDKGroupNoticeBeRemoved:
			// The content is the group ID; the group leaves my list, as a deleted group does.
			if (ParamJudge.isGroupIDLegal(userMsg.getContent())
					&& UserManager.getInstance().getCurrentUser().removeTeamID(Long.parseLong(userMsg.getContent())))
			{
				UserManager.getInstance().getCurrentUser().save();
			}
			notificationName = "RemovedFromGroup";
			break;
		default:
			break;
		}
		if (notificationName != null)
		{
			DTNotificationCenter.getInstance().postNotification(notificationName, userMsg);
		}
		// The photo message is announced first, its image when the download is done.
		if (userMsg.getUserMsgType() == UserMsgType.Photo)
		{
			download(userMsg);
		}
	}

	/**
	 * Saves the message. Chat messages also go to the front of the sender's history (unread + 1)
	 * and of the recent contacts; custom messages go to the custom history, as sent ones do.
	 */
	private static void storeReceivedMsg(UserMessage userMsg)
	{
		// Every message is saved. Which history it joins depends on its type, and types not listed
		// below join none.
		userMsg.save();
		UserChatHistory history;
		switch (userMsg.getUserMsgType())
		{
		// Custom messages return early, so they add no unread count and do not touch the recent
		// contacts.
		case Custom:
			history = ChatHistoryManager.getInstance().getCustomChatHistory(userMsg.getFromCustomUserId());
			history.addMsgIdKey(userMsg.getMsgId());
			history.save();
			return;
		case Normal:
		case Photo:
		case Audio:
		case CustomViewText:
		case IMSDKNotice:
		case System:
			break;
		default:
			return;
		}
		history = ChatHistoryManager.getInstance().getChatHistory(userMsg.getFromCustomUserId());
		history.addMsgIdKey(userMsg.getMsgId());
		// The unread count grows by one per stored message, e.g. from 3 to 4.
		history.setUnreadCount(history.getUnreadCount() + 1);
		history.save();
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());

		RecentContacts.getInstance().insertCustomUserID(userMsg.getFromCustomUserId());
		RecentContacts.getInstance().save();
		DTNotificationCenter.getInstance().postNotification(RecentContacts.getChangedAction());
	}
}
