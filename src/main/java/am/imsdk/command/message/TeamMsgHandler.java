/*
 * Handles pushed team-message commands: each push is counted toward a periodic "heartbeat"
 * notification, then, once logged in, parsed by a TeamMsgRecvAction and checked before
 * onRecvGroupMsg dispatches it by message type. Chat messages are saved and acknowledged, then
 * recorded through storeReceivedMsg, which updates the team's history, unread count and
 * recent-group order. Audio, photo and file-text messages also start a FileDownloadAction whose
 * listeners finish the work later. Group events (info update, member added, removed or quit, group
 * deleted) are saved and acknowledged, then update the stored TeamInfo or resync it with
 * TeamInfoSync. Each step reports to the UI through DTNotificationCenter notifications.
 */
package am.imsdk.command.message;

import am.imsdk.action.Action.DoneEndListener;
import am.imsdk.action.Action.DoneListener;
import am.imsdk.action.Action.FailedEndListener;
import am.imsdk.action.Action.FailedListener;
import am.imsdk.action.Action.ProgressListener;
import am.imsdk.action.file.FileDownloadAction;
import am.imsdk.group.TeamInfoSync;
import am.imsdk.action.task.TeamMsgRecvAction;
import am.imsdk.command.CommandType;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.audio2.AudioItem;
import am.imsdk.audio2.AudioManager;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.recent.RecentGroups;
import am.imsdk.team2.TeamInfo;
import am.imsdk.team2.TeamManager;
import am.imsdk.teamhistory.HistoryManager;
import am.imsdk.teamhistory.TeamChatMsgHistory;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.teammsg.TeamMsg.TeamMsgType;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import im.socket.BasePushHandler;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMSDKGroup;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此handler处理接收到的群消息，包括文本、图片、语音，以及和群操作相关的消息
 */
public final class TeamMsgHandler extends BasePushHandler
{
	/**
	 * Records the team-message push command type in the inherited cmdType field.
	 */
	public TeamMsgHandler()
	{
		super();
		
		cmdType = CommandType.IM_PUSH_CMD_IM_TEAM_MSG.getValue();
	}

	@Override
	public void onPush(JSONObject json)
	{
		// Counting happens before the login check, so pushes that are then dropped still count; on
		// the 5th, 10th, 15th push and so on, a "heartbeat" notification is posted.
		messageCounter++;
		if(messageCounter % 5 == 0){
			DTNotificationCenter.getInstance().postNotification("heartbeat");
		}
		// When not logged in, the push is ignored after being counted: it is neither parsed nor
		// acknowledged.
		if(SessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined){
			return;
		}
		// The action parses recvJson and leaves the result in action.message, which the done-end
		// listener reads; both listeners and recvJson are set before start().
		final TeamMsgRecvAction action = new TeamMsgRecvAction();
		action.failedListener = new FailedListener(){

			@Override
			public void onActionFailed(String errorCode) {
			}			
		};
		action.doneEndListener = new DoneEndListener(){

			@Override
			public void onActionDoneEnd() {
				TeamMsg teamMsg = action.message;
				if(teamMsg == null){
					return;
				}
				// Any zero id, zero send time, illegal sender id or unknown type drops the message
				// here with no ack.
				if(teamMsg.getTeamId() == 0)
				{
					DTLog.e("teamMsg.mTeamID == 0");
					return;
				}
				if (teamMsg.getTeamMsgType() == null)
				{
					DTLog.e("teamMsg.mTeamMsgType == null");
					return;
				}
				if (!ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId()))
				{
					DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) , teamMsg.mFromCustomUserID="+teamMsg.getFromCustomUserId());
					return;
				}
				if (teamMsg.getMsgId() == 0)
				{
					DTLog.e("teamMsg.mMsgID == 0");
					return;
				}
				if (teamMsg.getServerSendTime() == 0)
				{
					DTLog.e("teamMsg.mServerSendTime == 0");
					return;
				}
				onRecvGroupMsg(teamMsg);				
			}			
		};
		action.recvJson = json;
		action.start();
	}

	/**
	 * Sends nothing for a null message or for a zero message id or sender uid; otherwise the ack
	 * carries only the message id and team id.
	 */
	private static void sendMsgAck(TeamMsg teamMsg)
	{
		if (teamMsg == null)
		{
			DTLog.e("teamMsg == null");
			return;
		}
		if (teamMsg.getMsgId() == 0)
		{
			DTLog.e("teamMsg.mMsgID == 0");
			return;
		}
		if (teamMsg.getFromUid() == 0)
		{
			DTLog.e("teamMsg.getFromUID() == 0");
			return;
		}
		TeamMsgAck ack = new TeamMsgAck();
		ack.msgId = teamMsg.getMsgId();
		ack.teamId = teamMsg.getTeamId();
		ack.send();
	}
	
	/**
	 * Package-visible; the caller must already have saved the message, since only its id goes into
	 * the history. Rejects messages with an illegal sender id, messages not marked as received,
	 * and messages with a zero id.
	 */
	static void storeReceivedMsg( TeamMsg teamMsg)
	{
		if( !ParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserId()) )
		{
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID="+teamMsg.getFromCustomUserId());
			return;
		}
		if( !teamMsg.isReceived() )
		{
			DTLog.e("!teamMsg.mIsRecv");
			return;
		}
		if( teamMsg.getMsgId() == 0 )
		{
			DTLog.e("teamMsg.mMsgID == 0");
			return;
		}

		// 为此群的History增加一条收到的GroupMsgID
		TeamChatMsgHistory history = HistoryManager.getInstance().findOrCreateHistory(teamMsg.getTeamId());
		// The received id goes to the front of the history, and the history is saved after the
		// unread count is raised.
		history.prependReceivedKey(teamMsg.getMsgId());
		
		// 将未读群消息输增加1条，通知系统通知中的消息数
		history.setUnreadCount(history.getUnreadCount() + 1);
		history.save();
		
		// Listeners on this team's history key receive the message itself, ahead of the global
		// recent-groups notification.
		DTNotificationCenter.getInstance().postNotification(history.getNotificationKey(),teamMsg);
			
		// 将此群调到我的群列表首位
		RecentGroups.getInstance().addGroupIdFirst( String.valueOf(teamMsg.getTeamId()) );
		RecentGroups.getInstance().save();
		DTNotificationCenter.getInstance().postNotification("recentGroupsChanged");
	}

	/**
	 * Static, so pushes are counted across every handler instance together.
	 */
	private static  int messageCounter = 0;
	/**
	 * Called from the receive action's done-end listener once team id, type, sender id, message id
	 * and send time have passed validation. Each branch treats a message that already exists as a
	 * repeat delivery: it only acknowledges it and stops, so nothing is stored or announced twice.
	 */
	private void onRecvGroupMsg(final TeamMsg teamMsg)
	{		
		// A message sent by the current user is acknowledged and discarded; it is not stored as
		// received.
		if (UserManager.getInstance().getCurrentUID() == teamMsg.getFromUid())
		{
			DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == teamMsg.getFromUID(),IMUsersMgr.getInstance().getMySelfUID()="+UserManager.getInstance().getCurrentUID());
			sendMsgAck(teamMsg);
			return;
		}
		DTLog.d(" onRecvGroupMsg teamMsg.mTeamMsgType="+teamMsg.getTeamMsgType());
		switch (teamMsg.getTeamMsgType())
		{
		case Normal:
		case Custom:
			if (teamMsg.exists())
			{
				sendMsgAck(teamMsg);
				return;
			}
			// While the team has no members loaded, the message is neither saved nor acked, so the
			// server delivers it again.
			TeamInfo teamInfo = TeamManager.getInstance().getTeam(teamMsg.getTeamId());
			if (teamInfo.getUidList().size() == 0)
			{
				return;
			}
			// If saving fails, the message is not acknowledged and not added to the history.
			if (teamMsg.save() == false)
			{
				DTLog.e("!teamMsg.saveFile()");
				return;
			}
			// 向服务器响应收到了消息
			sendMsgAck(teamMsg);
			storeReceivedMsg(teamMsg);
			// 通知实现代理收到群消息
			DTNotificationCenter.getInstance().postNotification("IMMyRecentGroupsDataChanged");
			// Normal messages post "IMReceiveTextFromGroup"; Custom messages post
			// "IMReceiveCustomMessageFromGroup".
			DTNotificationCenter.getInstance().postNotification(teamMsg.getTeamMsgType() == TeamMsgType.Normal ? "IMReceiveTextFromGroup" : "IMReceiveCustomMessageFromGroup",teamMsg);
			break;
		case Audio:
			// A message with empty content is dropped without an acknowledgement.
			if ((teamMsg.getContent() == null) || (teamMsg.getContent().length() == 0))
			{
				DTLog.e("teamMsg.mContent == null || teamMsg.mContent.length() == 0");
				return;
			}
			if (teamMsg.exists())
			{
				sendMsgAck(teamMsg);
				return;
			}
			final AudioItem audio = AudioManager.getInstance().getAudio(teamMsg.getFileId());
			// When the cache already reports this audio file as present, no download runs and the
			// message is stored and announced at once.
			if ( audio.exists() )
			{
				sendMsgAck(teamMsg);
				teamMsg.save();
				storeReceivedMsg( teamMsg );
				DTNotificationCenter.getInstance().postNotification("IMReceiveTeamAudio",teamMsg);
				return;
			}
			final FileDownloadAction audioDownload = new FileDownloadAction();
			audioDownload.fileId = teamMsg.getFileId();
			audioDownload.doneListener = new DoneListener(){

				@Override
				public void onDone() {
					// The message may have been saved while the download was running, so existence
					// is checked again before saving.
					if (teamMsg.exists())
					{
						sendMsgAck(teamMsg);
						return;
					}
					// 向服务器响应收到了语音
					sendMsgAck(teamMsg);
					teamMsg.save();
					// 将audio设置为接收到的属性
					if (audio.getKey().equals(teamMsg.getFileId()) == false)
					{
						DTLog.e("!audio.mFileID.equals(teamMsg.getFileID()),teamMsg.getFileID()="+teamMsg.getFileId()+" audio.mFileID="+audio.getKey());
						return;
					}
					// Keeps the manager's key for this item and the item's own key the same as the
					// downloaded file id before the data is saved.
					AudioManager.getInstance().renameKey(audio.getKey(), audioDownload.fileId);
					audio.setKey(audioDownload.fileId);
					audio.setData(audioDownload.buffer);
					audio.save();
					storeReceivedMsg(teamMsg);
					// 通知实现代理收到了群语音消息
					DTNotificationCenter.getInstance().postNotification("IMReceiveTeamAudioData");					
				}			
			};
			audioDownload.start();
			break;
		case Photo:
			if ((teamMsg.getContent() == null) || (teamMsg.getContent().length() == 0))
			{
				DTLog.e("teamMsg.mContent == null || teamMsg.mContent.length() == 0");
				return;
			}
			if (teamMsg.exists())
			{
				sendMsgAck(teamMsg);
				return;
			}
			final ImagePhoto photo = PhotoCache.getInstance().getPhoto(teamMsg.getFileId());
			// As with audio, a cached photo skips the download and both photo notifications are
			// posted together.
			if (photo.exists())
			{
				sendMsgAck(teamMsg);
				teamMsg.save();
				storeReceivedMsg( teamMsg );
				DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapMessageFromGroup",teamMsg);
				DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapFromGroup",teamMsg);
				return;
			}
			// Unlike audio, the photo message is acknowledged, saved and put into the history
			// before its download; only the image bytes arrive later.
			sendMsgAck(teamMsg);
			teamMsg.save();
			storeReceivedMsg(teamMsg);

			// State 1 marks the photo as downloading; the download listeners set it to 0 on
			// success or -1 on failure, and each change is posted on the message's own key.
			teamMsg.setState(1);
			DTNotificationCenter.getInstance().postNotification(teamMsg.getMessageKey());
			// 通知视图收到了群图片消息
			DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapMessageFromGroup",teamMsg);
			// 下载图片
			final FileDownloadAction photoDownload = new FileDownloadAction();
			photoDownload.fileId = teamMsg.getFileId();
			photoDownload.progressListener = new ProgressListener(){

				@Override
				public void onProgress(double progressValue) {
					try {
						// The latest progress value is stored under "progress" in the message's
						// extra data, so progress listeners read it from the message they receive.
						teamMsg.getExtraData().put("progress", progressValue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapProgressFromGroup",teamMsg);					
				}				
			};
			photoDownload.doneEndListener = new DoneEndListener(){

				@Override
				public void onActionDoneEnd() {
					// The bytes are kept only if the cached photo still carries this message's
					// file id; otherwise the state stays at 1.
					if( photo.getFileId().equals(teamMsg.getFileId()) == false)
					{
						DTLog.e("!photo.mFileID.equals(teamMsg.getFileID()),teamMsg.getFileID()="+teamMsg.getFileId()+",photo.mFileID="+photo.getFileId());
						return;
					}
					photo.setBytes(photoDownload.buffer);
					photo.save();
					teamMsg.setState( 0);
					DTNotificationCenter.getInstance().postNotification(teamMsg.getMessageKey());
					DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapFromGroup",teamMsg);
				}				
			};
			photoDownload.failedEndListener = new FailedEndListener(){

				@Override
				public void onActionFailedEnd(String errorCode) {
					teamMsg.setState( -1);
					DTNotificationCenter.getInstance().postNotification(teamMsg.getMessageKey(), teamMsg);				
				}			
			};
			photoDownload.start();
			break;
		case NormalFileText:
		case CustomFileText:
			// An illegal file id drops the message unacknowledged, before any download starts.
			if (!ParamJudge.isFileIDLegal(teamMsg.getFileId()))
			{				
				DTLog.e("!IMParamJudge.isFileIDLegal(teamMsg.getFileID()),teamMsg.getFileID()="+ teamMsg.getFileId());
				return;
			}

			if (teamMsg.exists())
			{
				sendMsgAck(teamMsg);
				return;
			}

			final FileDownloadAction textDownload = new FileDownloadAction();
			textDownload.fileId = teamMsg.getFileId();
			textDownload.doneEndListener = new DoneEndListener(){

				@Override
				public void onActionDoneEnd() {
					// Checked again because the message may have been saved by a repeat delivery
					// while this download was running.
					if (teamMsg.exists())
					{
						sendMsgAck(teamMsg);
						return;
					}
					String encodeData;
					try
					{
						// The downloaded bytes are UTF-8 text holding Base64, which is decoded
						// into the message content.
						encodeData = new String(textDownload.buffer, "UTF8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
						DTLog.e("action.mBuffer UnsupportedEncodingException error!");
						return;
					}
					String text = DTTool.getBase64DecodedString(encodeData);
					teamMsg.setContent(text);
					// The type is turned into its inline form (NormalFileText to Normal,
					// CustomFileText to Custom) before saving, so the stored message looks like a
					// plain chat message and the notification below picks its name from the new
					// type.
					if (teamMsg.getTeamMsgType() == TeamMsgType.NormalFileText)
					{
						teamMsg.setTeamMsgType(TeamMsgType.Normal);
					}
					else
					{
						teamMsg.setTeamMsgType(TeamMsgType.Custom);
					}
					teamMsg.save();
					// 向服务器响应收到了消息
					sendMsgAck(teamMsg);
					storeReceivedMsg(teamMsg);
					// 通知实现代理收到群消息
					DTNotificationCenter.getInstance().postNotification(teamMsg.getTeamMsgType() == TeamMsgType.Normal ? "IMReceiveTextFromGroup" : "IMReceiveCustomMessageFromGroup",teamMsg);
				}				
			};
			textDownload.failedEndListener = new FailedEndListener(){

				@Override
				public void onActionFailedEnd(String errorCode) {
					// On download failure the message is neither saved nor acknowledged, so the
					// server delivers it again.
				}		
			};

			textDownload.start();
			break;
		case IMSDKGroupInfoUpdate:
			if (teamMsg.exists())
			{
				sendMsgAck(teamMsg);
				return;
			}
			// 回复服务器
			sendMsgAck(teamMsg);
			teamMsg.save();
			// The group name is captured before the sync so the done listener can tell what
			// changed: if "A" is still "A" afterward, "CustomGroupInfoUpdated" is posted, and if
			// it is now "B", "GroupNameUpdated" is posted.
			IMGroupInfo info = IMSDKGroup.getGroupInfo(""+teamMsg.getTeamId());
			final String groupName = info.getGroupName();
			TeamInfoSync sync = new TeamInfoSync();
			sync.doneEndListener = new DoneEndListener(){

				@Override
				public void onActionDoneEnd() {
					IMGroupInfo info = IMSDKGroup.getGroupInfo(""+teamMsg.getTeamId());
					if (groupName.equals(info.getGroupName()))
					{
						DTNotificationCenter.getInstance().postNotification("CustomGroupInfoUpdated",teamMsg);
					}
					else
					{
						DTNotificationCenter.getInstance().postNotification("GroupNameUpdated",teamMsg);
					}					
				}			
			};
			sync.failedEndListener = new FailedEndListener(){

				@Override
				public void onActionFailedEnd(String errorCode) {
					DTLog.w("IMActionGroupGetInfo error="+errorCode);					
				}			
			};
			sync.teamIdText = teamMsg.getGroupId();
			sync.start();
			break;
		case IMSDKGroupNewUser:
			if (teamMsg.exists())
			{
				sendMsgAck(teamMsg);
				return;
			}
			
			// 向服务器响应
			sendMsgAck(teamMsg);
			teamMsg.save();
			// When the operation uid is the current user, the current user was the one added, so
			// the team is synced and "AddedToGroup" is posted; otherwise "GroupMemberUpdated"
			// follows the sync.
			if (teamMsg.getOperationUid() == UserManager.getInstance().getCurrentUID())
			{
				TeamInfoSync joinedSync = new TeamInfoSync();
				joinedSync.doneEndListener = new DoneEndListener(){

					@Override
					public void onActionDoneEnd() {
						DTNotificationCenter.getInstance().postNotification("AddedToGroup",teamMsg);					
					}		
				};
				joinedSync.failedEndListener = new FailedEndListener(){

					@Override
					public void onActionFailedEnd(String errorCode) {
						DTLog.w("IMActionGroupGetInfo error="+errorCode);
					}				
				};
				joinedSync.teamIdText = teamMsg.getGroupId();
				joinedSync.start();
			}
			else
			{
				DTLog.d("teamMsg.getOperationUID() != IMUsersMgr.getInstance().getMySelfUID() ,"+teamMsg.getOperationUid()+"!="+UserManager.getInstance().getCurrentUID());
				TeamInfoSync memberJoinedSync = new TeamInfoSync();
				memberJoinedSync.doneEndListener = new DoneEndListener(){

					@Override
					public void onActionDoneEnd() {
						DTNotificationCenter.getInstance().postNotification("GroupMemberUpdated",teamMsg);
					}			
				};
				memberJoinedSync.failedEndListener = new FailedEndListener(){

					@Override
					public void onActionFailedEnd(String errorCode) {
						DTLog.w("IMActionGroupGetInfo error="+errorCode);					
					}			
				};
				memberJoinedSync.teamIdText = teamMsg.getGroupId();
				memberJoinedSync.start();
			}
			break;
		case IMSDKGroupUserRemoved:
			if (teamMsg.exists())
			{
				sendMsgAck(teamMsg);
				return;
			}
			// 向服务器响应
			sendMsgAck(teamMsg);
			teamMsg.save();
			TeamInfo removedMemberTeam = TeamManager.getInstance().getTeam(teamMsg.getTeamId());
			// The operation uid names the member who was removed; the stored member list is
			// changed locally without a sync.
			removedMemberTeam.removeUid(teamMsg.getOperationUid());
			removedMemberTeam.save();
			DTNotificationCenter.getInstance().postNotification("GroupMemberRemoved:" + removedMemberTeam.getTeamId());
			DTNotificationCenter.getInstance().postNotification("GroupMemberUpdated",teamMsg);
			break;
		case IMSDKGroupDeleted:
			if (teamMsg.exists())
			{
				sendMsgAck(teamMsg);
				return;
			}
			// 向服务器响应
			sendMsgAck(teamMsg);
			teamMsg.save();

			TeamInfo deletedTeam = TeamManager.getInstance().getTeam(teamMsg.getTeamId());			
			if( deletedTeam == null )
			{
				DTLog.w("teamInfo == null");
				return;
			}
			// Removes the current user from the deleted team's member list and removes the team id
			// from the current user's own record, and saves both.
			deletedTeam.removeUid(UserManager.getInstance().getCurrentUID());
			deletedTeam.save();

			UserInfo myself = UserManager.getInstance().getCurrentUser();
			myself.removeTeamID(teamMsg.getTeamId());
			myself.save();	
			DTNotificationCenter.getInstance().postNotification("GroupDeletedByUser",teamMsg);
			break;
		case IMSDKGroupQuit:
			if (teamMsg.exists())
			{
				sendMsgAck(teamMsg);
				return;
			}
			// 向服务器响应
			sendMsgAck(teamMsg);
			teamMsg.save();
			TeamInfo quitTeam = TeamManager.getInstance().getTeam(teamMsg.getTeamId());
			// The member who quit is the sender, so the sender's uid is removed, while the
			// notification carries the operation's custom user id.
			quitTeam.removeUid(teamMsg.getFromUid());
			quitTeam.save();
			DTNotificationCenter.getInstance().postNotification("GroupMemberRemoved:"+quitTeam.getTeamId(),teamMsg.getOperationCustomUserId());
			break;
		default:
			break;
		}
	}
}
