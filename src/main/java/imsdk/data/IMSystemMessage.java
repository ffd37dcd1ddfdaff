/*
 * Public mutable fields that callers fill and read directly. No checks are made.
 */
package imsdk.data;

/**
 * 系统消息：内容及服务端发送时间
 */
public final class IMSystemMessage
{
	public String mContent;
	public long mServerSendTime;
}
