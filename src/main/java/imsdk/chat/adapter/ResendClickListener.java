/*
 * Resends a failed outgoing message when its resend button is tapped. It first removes the failed
 * copy from the conversation history and the message store and refreshes the adapter. It then
 * sends the content again by type: text and custom view text from the stored content, photos from
 * the cached bitmap. Text and photo results go to the adapter's send listener when one is set.
 */
package imsdk.chat.adapter;

import am.imsdk.history.ChatHistoryManager;
import am.imsdk.history.UserChatHistory;
import am.imsdk.message.user.UserMessage;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.PhotoCache;

import android.view.View;
import android.widget.Toast;

import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;

final class ResendClickListener
  implements View.OnClickListener
{
  private final UserMessage message;
  private ChatListAdapter adapter;
  
  ResendClickListener(ChatListAdapter adapter, UserMessage message)
  {
    this.adapter = adapter;
    this.message = message;
  }
  
  public final void onClick(View view)
  {
    // Only text, photo and custom text can be sent again; any other failed message stays as it is.
    if ((this.message.getUserMsgType() != UserMessage.UserMsgType.Normal) && (this.message.getUserMsgType() != UserMessage.UserMsgType.Photo) && (this.message.getUserMsgType() != UserMessage.UserMsgType.CustomViewText)) {
      return;
    }
    // The failed copy goes before the send: its client-time key is dropped from the conversation
    // history, the history is saved, the message is deleted and the list is refreshed.
    UserChatHistory history = ChatHistoryManager.getInstance().getChatHistory(this.adapter.customUserId);
    
    history.removeClientTimeKey(this.message.getClientSendTime());
    history.save();
    this.message.delete();
    this.adapter.notifyDataSetChanged();
    if (this.message.getUserMsgType() == UserMessage.UserMsgType.Normal)
    {
      // On success, a set send listener receives the text, message id, recipient and server time
      // of the message at index 0 of the recipient's local history.
      IMMyself.sendText(this.message.getContent(), this.message.getToCustomUserId(), 10L, new IMMyself.OnActionListener()
      {
        public final void onSuccess()
        {
          if (ResendClickListener.this.adapter.getSendMessageListener() != null)
          {
            IMChatMessage chatMessage = IMMyselfLocalChatMessageHistory.getChatMessage(ResendClickListener.this.message.getToCustomUserId(), 0);
            
            ResendClickListener.this.adapter.getSendMessageListener().onSendTextSuccess(chatMessage.getText(), chatMessage.getMessageId(), ResendClickListener.this.message.getToCustomUserId(), chatMessage.getServerSendTime());
          }
        }
        
        public final void onFailure(String errorCode)
        {
          // Error code "102" also shows a long toast before the code goes to the send listener;
          // any other code, or null, only goes to the listener.
          if ((errorCode != null) && (errorCode.equals("102"))) {
            Toast.makeText(ResendClickListener.this.adapter.context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
          }
          if (ResendClickListener.this.adapter.getSendMessageListener() != null) {
            ResendClickListener.this.adapter.getSendMessageListener().onSendError(errorCode);
          }
        }
      });
      return;
    }
    if (this.message.getUserMsgType() == UserMessage.UserMsgType.Photo)
    {
      String fileId = this.message.getFileId();
      // The photo is resent from the bitmap PhotoCache holds for the message's file id, and
      // progress reports are ignored.
      ImagePhoto photo = PhotoCache.getInstance().getPhoto(fileId);
      IMMyself.sendBitmap(photo.getBitmap(), this.message.getToCustomUserId(), 30L, new IMMyself.OnActionProgressListener()
      {
        public final void onProgress(double progress) {}
        
        public final void onSuccess()
        {
          if (ResendClickListener.this.adapter.getSendMessageListener() != null)
          {
            IMChatMessage chatMessage = IMMyselfLocalChatMessageHistory.getChatMessage(ResendClickListener.this.message.getToCustomUserId(), 0);
            
            ResendClickListener.this.adapter.getSendMessageListener().onSendBitmapSuccess(chatMessage.getFileId(), chatMessage.getMessageId(), ResendClickListener.this.message.getToCustomUserId(), chatMessage.getServerSendTime());
          }
        }
        
        public final void onFailure(String errorCode)
        {
          // Same failure handling as for text.
          if ((errorCode != null) && (errorCode.equals("102"))) {
            Toast.makeText(ResendClickListener.this.adapter.context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
          }
          if (ResendClickListener.this.adapter.getSendMessageListener() != null) {
            ResendClickListener.this.adapter.getSendMessageListener().onSendError(errorCode);
          }
        }
      });
      return;
    }
    if (this.message.getUserMsgType() == UserMessage.UserMsgType.CustomViewText)
    {
      // Custom view text goes through IMMyselfCustomMessage, and its result is not passed to the
      // send listener.
      IMMyselfCustomMessage.sendText(true, this.message.getContent(), this.message.getToCustomUserId(), 10L, new IMMyself.OnActionListener()
      {
        public final void onSuccess() {}
        
        public final void onFailure(String errorCode) {}
      });
      return;
    }
  }
}
