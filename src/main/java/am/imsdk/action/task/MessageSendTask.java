/*
 * Sends one user message in up to two steps: step 1 uploads a binary or oversized payload, and
 * step 2 hands the message to SendUserMsgAction. Audio and photo messages upload their cached
 * bytes. Text-like messages longer than textLimit are stored as a FileText, Base64-encoded and
 * uploaded, and a substitute fileMessage holding the file-text ID is sent instead of the original.
 * Short text and other types go straight to step 2. The send status of message is written as 1 on
 * start, 0 on success and -1 on failure, and it is saved each time.
 */
package am.imsdk.action.task;

import am.imsdk.action.Action;
import am.imsdk.action.file.FileUploadRequest;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio2.AudioItem;
import am.imsdk.audio2.AudioManager;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.message.user.PrivateMsgManager;
import am.imsdk.message.user.UserMessage;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.util.Log;

import imsdk.data.IMMyself;

import java.io.UnsupportedEncodingException;

/**
 * The Class MessageSendTask.
 */
public final class MessageSendTask extends Action
{
	
	/**
	 * 短信文字的最大长度
	 * 超过该长度的文字会被存储在文件云储存，并用文件云储存的资料ID来当作短信内容
	 * */
	static int textLimit = 400;
	
	/** The message. */
	public UserMessage message;
	
	/** The file message. */
	private UserMessage fileMessage;
	
	/** The payload. */
	private byte[] payload;

    /**
     * Instantiates a new message send task.
     */
    public MessageSendTask()
	{
		super();
		
		// Matches the two cases handled in runStep: step 1 uploads, though it may skip ahead, and
		// step 2 sends.
		this.stepCount = 2;
	}
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.action.Action#start()
	 * @return void
	 */
	@Override
	public final void start()
	{
		if (message == null)
		{
            DTLog.w("doneWithIMSDKError!");

			this.failWithSdkError();
			return;
		}

		super.start();

		// The message is marked with status 1 and saved after the base start; if the save fails,
		// the task fails with an SDK error.
		message.setSendStatus(1);
		if (!message.save())
		{
            DTLog.w("doneWithIMSDKError!");

			this.failWithSdkError();
			return;
		}
	}

    /*
     * (non-Javadoc)
     * @see am.imsdk.action.Action#checkParams()
     * @return void
     */
	@Override
    public final void checkParams()
	{
		// Rejects a message that is null, has no type or has type Unit, already has a nonzero
		// msgId, names an illegal recipient, or has no client send time.
		if (message == null)
		{
            DTLog.w("doneWithIMSDKError!");

			this.failWithSdkError();
			return;
		}
		if (message.getUserMsgType() == null)
		{
            DTLog.w("doneWithIMSDKError!");

            this.failWithSdkError();
			return;
		}
		if (message.getUserMsgType() == UserMessage.UserMsgType.Unit)
		{
            DTLog.w("doneWithIMSDKError!");

            this.failWithSdkError();
			return;
		}
		if (message.getMsgId() != 0L) {
            DTLog.w("doneWithIMSDKError!");

            this.failWithSdkError();
            return;
        }
        if (!ParamJudge.isCustomUserIDLegal(message.getToCustomUserId())) {
            DTLog.w("doneWithIMSDKError!");

            this.failWithSdkError();
            return;
        }
        // Null content becomes an empty string, so the length checks in runStep and onFinish never
        // read null.
        if (message.getContent() == null) {
            message.setContent("");
        }
        // An illegal sender ID is replaced with the current user's ID, and any other sender must
        // already equal it, so messages go out only as the logged-in user.
        if (!ParamJudge.isCustomUserIDLegal(message.getFromCustomUserId())) {
            message.setFromCustomUserId(IMMyself.getCustomUserID());
        }
        if (!message.getFromCustomUserId().equals(IMMyself.getCustomUserID())) {
            DTLog.w("doneWithIMSDKError!");

            this.failWithSdkError();
            return;
        }
		if (message.getClientSendTime() == 0L)
		{
            DTLog.w("doneWithIMSDKError!");

            this.failWithSdkError();
			return;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.action.Action#runStep(int)
	 * @return void
	 */
	@Override
    public final void runStep(int current)
	{
		switch (current)
		{
		case 1:
		{
			// 大文本消息处理
			switch (message.getUserMsgType())
			{
			case Audio:
			{
				// 凭语音的fid去audio的map中查出语音内容
				AudioItem audio = AudioManager.getInstance().getAudio(message.getFileId());
				// Audio with null or zero-length data fails the task; otherwise the bytes are
				// saved locally if not already stored, and they become the upload payload.
				if (audio.getData() != null && audio.getData().length != 0)
				{
					if (!audio.exists())
					{
						audio.save();
					}
					
					payload = audio.getData();
					
					break;
				}

				DTLog.w("doneWithIMSDKError!");

				this.failWithSdkError();
				return;
			}
			case Photo:
			{
				// 凭图片的fid去photo的map中查出图片内容
				ImagePhoto photo = PhotoCache.getInstance().getPhoto(message.getFileId());
				// && binds tighter than ||, so load() runs only when the cached bytes are null or
				// the size is 0; the photo passes if it has bytes in memory or if loading
				// succeeds.
				if (photo.getBytes() != null && photo.getSize() != 0L || photo.load())
				{
					if (!photo.exists())
					{
						photo.save();
					}
					
					payload = photo.getBytes();

					break;
				}

				DTLog.w("doneWithIMSDKError!");

				this.failWithSdkError();
				return;
			}
			case Normal:
			case Custom:
			case CustomViewText:
			{
				// 将文本消息内容写入操作缓冲文件中
				if (message.getContent().length() <= textLimit)
				{
					// 当内容为少量文字时，直接下一步
					nextStep();
					return;
				}
				else
				{
					// For example, content of 400 characters is sent inline through nextStep,
					// while 401 characters is written to a new FileText whose ID is the first
					// unused number that createFileText finds.
					FileText fileText = FileTextManager.getInstance().createFileText(message.getContent());
					fileText.save();
					
					try {
						// The upload payload is the Base64 form of the text, as UTF-8 bytes.
						payload = DTTool.getBase64EncodedString(fileText.getText()).getBytes("UTF8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();

						DTLog.w("doneWithIMSDKError!");

						this.failWithSdkError();
						return;
					}
					
					// 设置消息
					fileMessage = new UserMessage();
                    // fileMessage replaces the original in step 2; it copies the recipient and
                    // client send time, and its content is the local file-text ID rather than the
                    // text.
                    fileMessage.setFromCustomUserId(IMMyself.getCustomUserID());
					fileMessage.setToCustomUserId(message.getToCustomUserId());
					fileMessage.setClientSendTime(message.getClientSendTime());
					// Normal maps to NormalFileText, CustomViewText to CustomViewFileText, and
					// Custom to CustomFileText.
					if (message.getUserMsgType() == UserMessage.UserMsgType.Normal)
					{
						fileMessage.setMsgType(UserMessage.UserMsgType.NormalFileText);
					}
					else if (message.getUserMsgType() == UserMessage.UserMsgType.CustomViewText)
					{
						fileMessage.setMsgType(UserMessage.UserMsgType.CustomViewFileText);
					}
					else
					{
						fileMessage.setMsgType(UserMessage.UserMsgType.CustomFileText);
					}
					fileMessage.setContent(fileText.getFileId());
				}
				break;
			}
			default:
			{
				// Types that have nothing to upload skip straight to sending.
				nextStep();
				return;
			}
			}
			
			// 发送上载消息事件
			FileUploadRequest uploadRequest = new FileUploadRequest();
			// A failed upload fails the whole task with the upload's error message.
			uploadRequest.failedListener = new FailedListener()
			{
                @Override
                public final void onActionFailed(String errorMsg)
				{
					MessageSendTask.this.fail(errorMsg);
				}
			};
			uploadRequest.doneListener = new DoneListener()
			{
                @Override
                public final void onDone() {
                    switch (MessageSendTask.this.message.getUserMsgType()) {
                        case Normal:
                        case Custom:
                        case CustomViewText: {
                            // For text types, fileMessage must have been built in step 1, and the
                            // cached FileText must still exist on disk before it can be moved.
                            if (MessageSendTask.this.fileMessage == null) {
                                DTLog.w("doneWithIMSDKError!");

                                MessageSendTask.this.failWithSdkError();
                                return;
                            }

                            FileText fileText = FileTextManager.getInstance()
                                    .getFileText(MessageSendTask.this.fileMessage.getFileId());
                            if (fileText == null) {
                                DTLog.w("doneWithIMSDKError!");

                                MessageSendTask.this.failWithSdkError();
                                return;
                            }

                            if (!fileText.exists()) {
                                DTLog.w("doneWithIMSDKError!");

                                MessageSendTask.this.failWithSdkError();
                                return;
                            }

                            // The file stored under the local ID is deleted and the cache entry is
                            // moved to the server-issued uploadRequest.fileId, then saved again
                            // under that ID, so later lookups by the server ID find the same text.
                            fileText.delete();
                            FileTextManager.getInstance()
                                    .rekeyFileText(fileText.getFileId(), uploadRequest.fileId);
                            fileText.setFileId(uploadRequest.fileId);
                            fileText.save();
                            break;
                        }
                        case Audio: {
                            // For audio, the original message itself is sent, so fileMessage just
                            // points at it; the cached audio is moved to the server key in the
                            // same way as text.
                            MessageSendTask.this.fileMessage = message;

                            AudioItem audio = AudioManager.getInstance().getAudio(
                                    MessageSendTask.this.message.getFileId());
                            audio.delete();
                            AudioManager.getInstance().renameKey(audio.getKey(), uploadRequest.fileId);
                            audio.setKey(uploadRequest.fileId);
                            audio.save();
                            break;
                        }
                        case Photo: {
                            // For photos, the original message is also sent as is, and the cached
                            // photo is moved from its local file ID to the server one.
                            MessageSendTask.this.fileMessage = message;

                            ImagePhoto photo = PhotoCache.getInstance().getPhoto(
                                    MessageSendTask.this.message.getFileId());
                            photo.delete();
                            PhotoCache.getInstance().renamePhoto(photo.getFileId(), uploadRequest.fileId);
                            photo.setFileId(uploadRequest.fileId);
                            photo.save();
                            break;
                        }
                        default: {
                            DTLog.w("doneWithIMSDKError!");

                            MessageSendTask.this.failWithSdkError();
                            return;
                        }
                    }

                    if (MessageSendTask.this.fileMessage == null) {
                        DTLog.w("doneWithIMSDKError!");

                        MessageSendTask.this.failWithSdkError();
                        return;
                    }
                    // The message to be sent carries the server file ID, and only then does the
                    // task advance to step 2.
                    MessageSendTask.this.fileMessage.setFileId(uploadRequest.fileId);
                    nextStep();
                }
            };

			uploadRequest.data = payload;
			uploadRequest.start();

			return;
		}
		case 2:
		{
			SendUserMsgAction sendAction = new SendUserMsgAction();
			// 设置消息
			if (fileMessage != null)
			{
				// When step 1 built or assigned fileMessage, that message is sent; otherwise the
				// original message goes unchanged.
				sendAction.userMsg = fileMessage;
			}
			else
			{
				sendAction.userMsg = message;
			}
			// The task completes only when the send action reports done-end, and any send failure
			// is passed through as the task's failure.
			sendAction.doneEndListener = new DoneEndListener()
			{
                @Override
                public final void onActionDoneEnd()
				{
					MessageSendTask.this.done();
				}
			};
			sendAction.failedListener = new FailedListener()
			{
                @Override
                public final void onActionFailed(String errorMsg)
				{
					MessageSendTask.this.fail(errorMsg);
				}
			};
			
			sendAction.start();
			
			break;
		}
		default:
		{
			break;
		}
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.action.Action#onFinish()
	 * @return void
	 */
	@Override
    public final void onFinish()
	{
		// Only for long text are fileMessage and message different objects. The substitute is
		// saved with status 0, and its server msgId and send time are copied back, so the original
		// message shows the result of the actual send.
		if (message.getContent().length() > textLimit)
		{
			fileMessage.setSendStatus(0);
			fileMessage.save();
			
			message.setMsgId(fileMessage.getMsgId());
			message.setServerSendTime(fileMessage.getServerSendTime());
		}
		
		Log.i("imsdk", "send message success ! messageID=" + message.getMsgId());
		
		// The original message is confirmed to the private message manager once its ID is known,
		// then it is saved with status 0.
		PrivateMsgManager.getInstance().confirmSentMsg(message);
		
		message.setSendStatus(0);
		message.save();
	}
	
	/*
	 * (non-Javadoc)
	 * @see  am.imsdk.action.Action#onFailed(java.lang.String)
	 * @return void
	 */
	@Override
    public final void onFailed(String errorMsg)
	{
		// Marks the message with status -1 and saves it, so the stored message shows that the send
		// failed.
		message.setSendStatus(-1);
		message.save();
	}
}
