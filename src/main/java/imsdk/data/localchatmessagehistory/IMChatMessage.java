/*
 * Exposes one private chat message by wrapping a UserMessage and forwarding each getter to it. If
 * the wrapped message is null, each getter logs an error and returns a fallback instead of
 * throwing: an empty string, 0, false, or null for the file ID. getText is the only getter that
 * changes the data, swapping the content of audio and photo messages for fixed labels.
 */
package imsdk.data.localchatmessagehistory;

import am.imsdk.message.user.UserMessage;
import am.imsdk.t.DTLog;

public final class IMChatMessage
{
	public static final int FAILURE = -1;
    public static final int SUCCESS = 0;
    public static final int SENDING_OR_RECVING = 1;
    
	private UserMessage mUserMsg = null;
	
	public IMChatMessage(UserMessage msg)
	{
		mUserMsg = msg;
	}
	
	public final String getFromCustomUserID()
	{	
		if(mUserMsg == null)
		{	
			DTLog.e("mUserMsg == null");
			return "";	
		}	
		return mUserMsg.getFromCustomUserId();	
	}

	public final String getToCustomUserID()
	{	
		if(mUserMsg == null)
		{	
			DTLog.e("mUserMsg == null");
			return "";	
		}	
		return mUserMsg.getToCustomUserId();	
	}

	public final String getText()
	{	
		if(mUserMsg == null)
		{	
			DTLog.e("mUserMsg == null");
			return "";	
		}	
		// Audio and photo messages return a fixed label rather than their content; any other type
		// falls through to getContent.
		if(mUserMsg.getUserMsgType() == UserMessage.UserMsgType.Audio)	
		{	
			return "语音消息";	
		}	
		else if(mUserMsg.getUserMsgType() == UserMessage.UserMsgType.Photo)	
		{	
			return "图片消息";	
		}	
		
		return mUserMsg.getContent();	
	}

	public final long getClientSendTime()
	{	
		if(mUserMsg == null)
		{	
			DTLog.e("mUserMsg == null");
			return 0;	
		}	
		return mUserMsg.getClientSendTime();	
	}

	public final long getServerSendTime()
	{	
		if(mUserMsg == null)
		{	
			DTLog.e("mUserMsg == null");
			return 0;	
		}
		
		return mUserMsg.getServerSendTime();	
	}

    public final int getState()
	{	
		if(mUserMsg == null)
		{	
			DTLog.e("mUserMsg == null");
			return 0;	
		}
		
		return mUserMsg.getSendStatus();	
	}

	public final boolean isReceivedMessage()
	{	
		if(mUserMsg == null)
		{	
			DTLog.e("mUserMsg == null");
			return false;	
		}
		
		return mUserMsg.isReceived();	
	}

    public final long getMessageId()
	{	
		if(mUserMsg == null)
		{	
			DTLog.e("mUserMsg == null");
			return 0;	
		}
		
		return mUserMsg.getMsgId();	
	}

    public final String getFileId()
	{	
		if(mUserMsg == null)
		{	
			DTLog.e("mUserMsg == null");
			// Unlike the other String getters, the fallback here is null, not an empty string.
			return null;
		}
		
		return mUserMsg.getFileId();	
	}
}
