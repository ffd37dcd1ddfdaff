/*
 * Passes an avatar tap and the sender's custom user id on to the adapter's headPhotoClickListener.
 */
package imsdk.chat.adapter;

import am.imsdk.message.user.UserMessage;

import android.view.View;

final class ChatItemClickListener
  implements View.OnClickListener
{
  private ChatListAdapter adapter;
  private final UserMessage message;
  
  ChatItemClickListener(ChatListAdapter adapter, UserMessage message)
  {
    this.adapter = adapter;
    this.message = message;
  }
  
  public final void onClick(View view)
  {
    // If the adapter has no listener set, taps do nothing.
    if (this.adapter.headPhotoClickListener != null) {
      this.adapter.headPhotoClickListener.onClick(view, this.message.getFromCustomUserId());
    }
  }
}
