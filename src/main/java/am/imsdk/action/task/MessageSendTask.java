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
	private static int textLimit = 400;
	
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
		
		// Step 1 uploads a payload for audio, photo or long text, or skips ahead. Step 2 sends the
		// message.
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
		// Checked before super.start(), because the save below would dereference a null message.
		if (message == null)
		{
            DTLog.w("doneWithIMSDKError!");

			this.failWithSdkError();
			return;
		}

		super.start();

		// Status 1 marks the message as sending, and it is persisted before any network work. If
		// it can't be saved, the task fails instead of running unrecorded.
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
        // A null content becomes "", so the length checks in runStep and onFinish never hit null.
        if (message.getContent() == null) {
            message.setContent("");
        }
        // An illegal or empty sender falls back to the current user. Any other legal sender is
        // rejected below.
        if (!ParamJudge.isCustomUserIDLegal(message.getFromCustomUserId())) {
            message.setFromCustomUserId(IMMyself.getCustomUserID());
        }
        if (!message.getFromCustomUserId().equals(IMMyself.getCustomUserID())) {
            DTLog.w("doneWithIMSDKError!");

            this.failWithSdkError();
            return;
        }
		// A client send time of zero is refused, since it is copied to the long-text message sent
		// in its place.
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
				AudioItem audioTmp = AudioManager.getInstance().getAudio(message.getFileId());
				// Audio is sent only with non-empty data. It is written to disk if absent, so
				// onDone has a file to delete and re-save under the server id.
				if (audioTmp.getData() != null && audioTmp.getData().length != 0)
				{
					if (!audioTmp.exists())
					{
						audioTmp.save();
					}
					
					payload = audioTmp.getData();
					
					break;
				}

				DTLog.w("doneWithIMSDKError!");

				this.failWithSdkError();
				return;
			}
			case Photo:
			{
				// 凭图片的fid去photo的map中查出图片内容
				ImagePhoto photoTmp = PhotoCache.getInstance().getPhoto(message.getFileId());
				// Photo bytes come from memory when present with a non-zero size, otherwise from a
				// disk load.
				if (photoTmp.getBytes2() != null && photoTmp.getSize() != 0L || photoTmp.load())
				{
					if (!photoTmp.exists())
					{
						photoTmp.save();
					}
					
					payload = photoTmp.getBytes2();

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
					// A local record gets a fresh numeric id and is saved before upload. The
					// upload result later replaces that id.
					FileTextMessage fileTextTmp = FileTextManager.getInstance().createFileText(message.getContent());
					fileTextTmp.save();
					
					try {
						// The uploaded payload is the Base64 form of the stored text, as UTF-8
						// bytes.
						payload = DTTool.getBase64EncodedString(fileTextTmp.getText()).getBytes("UTF8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();

						DTLog.w("doneWithIMSDKError!");

						this.failWithSdkError();
						return;
					}
					
					// 设置消息
					fileMessage = new UserMessage();
                    fileMessage.setFromCustomUserId(IMMyself.getCustomUserID());
					fileMessage.setToCustomUserId(message.getToCustomUserId());
					fileMessage.setClientSendTime(message.getClientSendTime());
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
					fileMessage.setContent(fileTextTmp.getFileId());
				}
				// Breaks out to the upload below. Only the default case skips it.
				break;
			}
			default:
			{
				nextStep();
				return;
			}
			}
			
			// 发送上载消息事件
			FileUploadRequest uploadRequest = new FileUploadRequest();
			// A failed upload fails the whole task, so step 2 never runs.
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
                            if (MessageSendTask.this.fileMessage == null) {
                                DTLog.w("doneWithIMSDKError!");

                                MessageSendTask.this.failWithSdkError();
                                return;
                            }

                            FileTextMessage fileTextTmp = FileTextManager.getInstance()
                                    .getFileText(MessageSendTask.this.fileMessage.getFileId());
                            if (fileTextTmp == null) {
                                DTLog.w("doneWithIMSDKError!");

                                MessageSendTask.this.failWithSdkError();
                                return;
                            }

                            if (!fileTextTmp.exists()) {
                                DTLog.w("doneWithIMSDKError!");

                                MessageSendTask.this.failWithSdkError();
                                return;
                            }

                            // Order matters: the file under the old id is deleted, the map entry
                            // is moved, and the record is saved again under the server id.
                            fileTextTmp.delete();
                            FileTextManager.getInstance()
                                    .rekeyFileText(fileTextTmp.getFileId(), uploadRequest.fileId);
                            fileTextTmp.setFileId(uploadRequest.fileId);
                            fileTextTmp.save();
                            break;
                        }
                        case Audio: {
                            // Audio and photo send the original message itself, now carrying the
                            // server file id.
                            MessageSendTask.this.fileMessage = message;

                            AudioItem audioTmp = AudioManager.getInstance().getAudio(
                                    MessageSendTask.this.message.getFileId());
                            audioTmp.delete();
                            AudioManager.getInstance().renameKey(audioTmp.getKey(), uploadRequest.fileId);
                            audioTmp.setKey(uploadRequest.fileId);
                            audioTmp.save();
                            break;
                        }
                        case Photo: {
                            MessageSendTask.this.fileMessage = message;

                            ImagePhoto photoTmp = PhotoCache.getInstance().getPhoto(
                                    MessageSendTask.this.message.getFileId());
                            photoTmp.delete();
                            PhotoCache.getInstance().renamePhoto(photoTmp.getFileId(), uploadRequest.fileId);
                            photoTmp.setFileId(uploadRequest.fileId);
                            photoTmp.save();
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
                    // The server file id must be on the outgoing message before step 2 sends it.
                    MessageSendTask.this.fileMessage.setFileId(uploadRequest.fileId);
                    nextStep();
                }
            };

			// Listeners are attached before start so an immediate result is not lost.
			uploadRequest.data = payload;
			uploadRequest.start();

			return;
		}
		case 2:
		{
			SendRelationMessageAction fragmentAction = new SendRelationMessageAction();
			// 设置消息
			if (fileMessage != null)
			{
				fragmentAction.userMsg = fileMessage;
			}
			else
			{
				fragmentAction.userMsg = message;
			}
			fragmentAction.doneEndListener = new DoneEndListener()
			{
                @Override
                public final void onActionDoneEnd()
				{
					MessageSendTask.this.done2();
				}
			};
			fragmentAction.failedListener = new FailedListener()
			{
                @Override
                public final void onActionFailed(String errorMsg)
				{
					MessageSendTask.this.fail(errorMsg);
				}
			};
			
			fragmentAction.start();
			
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
		// Long text was sent as fileMessage, so the server's message id and send time are copied
		// back onto the original. Status 0 marks both as sent.
		if (message.getContent().length() > textLimit)
		{
			fileMessage.setSendStatus(0);
			fileMessage.save();
			
			message.setMsgId(fileMessage.getMsgId());
			message.setServerSendTime(fileMessage.getServerSendTime());
		}
		
		Log.i("imsdk", "send message success ! messageID=" + message.getMsgId());
		
		// Confirmation uses the original message, after it has received the server id.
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
		// Status -1 marks a failed send and is persisted, so the message is not left showing as
		// sending.
		message.setSendStatus(-1);
		message.save();
	}
}
