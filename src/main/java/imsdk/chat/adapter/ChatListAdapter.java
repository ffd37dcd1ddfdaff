/*
 * Binds one conversation's messages to list rows, putting received messages on the left views and
 * this user's own messages on the right. getView picks the message for a position, decides whether
 * its timestamp shows, attaches a refresh observer to own messages and passes the row to
 * bindItemViews. bindItemViews sets name, avatar and time, and bindMessageContent then shows the
 * single content container for the message type. Taps are handled by the listener classes of this
 * package, which read and write this adapter's fields such as customUserId, playingPosition,
 * popupWindow and the send listener.
 */
package imsdk.chat.adapter;

import am.imsdk.audio.ParamJudge;
import am.imsdk.history.ChatHistoryManager;
import am.imsdk.history.UserChatHistory;
import am.imsdk.message.user.UserMessage;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.ImageThumbnail;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.user.UserManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.chat.config.ChatConfig;
import imsdk.chat.image.ImageLoader;
import imsdk.chat.util.ResourceUtil;
import imsdk.chat.util.TimeFormatter;
import imsdk.chat.util.ViewFinder;
import imsdk.chat.voice.ItemPressListener;
import imsdk.data.IMMyself;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import imsdk.views.IMChatView;
import imsdk.views.IMCustomLView;
import imsdk.views.IMCustomRView;
import imsdk.image.round.RoundedImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows one conversation. List positions run backwards over the session's message keys. Every
 * layout and view id is read from the ids list by a fixed index: 0 is the item layout and 32
 * the preview layout. That order must not change.
 */
public final class ChatListAdapter
  extends BaseChatAdapter
{
  /**
   * Custom user id of the conversation. It is package-visible because ResendClickListener loads
   * the history with it, and the refresh observer rebuilds the chat from it.
   */
  String customUserId;
  /**
   * Every row comes from here: its key list sets the count and its messages are read by reversed
   * index. The refresh observer replaces the key list in place.
   */
  private UserChatHistory chatSession;
  /**
   * Shared by all instances; typeIndexMap builds it on first use and it is reused afterwards.
   */
  private static int[] typeIndexCache;
  
  /**
   * If customUserId fails ParamJudge, the error is logged and only the base adapter state is set.
   */
  public ChatListAdapter(IMChatView chatView, Context context, ChatConfig config, ArrayList ids, boolean userNameVisible, boolean userMainPhotoVisible, int userMainPhotoCornerRadius, ItemPressListener itemPressListener, String customUserId, UserChatHistory chatSession)
  {
    super(context, config, ids, userNameVisible, userMainPhotoVisible, userMainPhotoCornerRadius, itemPressListener);
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserId);
      return;
    }
    // chatView is the anchor that ImagePreviewListener shows its popup on.
    this.chatView = chatView;
    this.customUserId = customUserId;
    this.chatSession = chatSession;
  }
  
  /**
   * Swaps the conversation shown. An illegal id is logged and the old pair is kept. No
   * notifyDataSetChanged is called here.
   */
  public final void setChatData(String customUserId, UserChatHistory chatSession)
  {
    if (!ParamJudge.isCustomUserIDLegal(customUserId))
    {
      Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserId);
      return;
    }
    this.customUserId = customUserId;
    this.chatSession = chatSession;
  }
  
  /**
   * Example: with 5 keys, position 0 reads key index 4 and position 4 reads index 0.
   */
  public final Object getItem(int position)
  {
    return this.chatSession.getMessage(this.chatSession.getMsgKeys().size() - 1 - position);
  }
  
  @Override
  public final int getCount()
  {
    return this.chatSession.getMsgKeys().size();
  }
  
  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    // Only an empty slot inflates the item layout, without a parent. A recycled row is reused, so
    // the bind methods must reset everything earlier rows set.
    if (convertView == null) {
      convertView = this.layoutInflater.inflate(this.ids.get(0), null);
    }
    if (convertView == null)
    {
      Log.e("im", "convertView == null");
      return null;
    }
    UserMessage message = this.chatSession.getMessage(this.chatSession.getMsgKeys().size() - 1 - position);
    // The neighbour is the message at the next key index, which is the list position before this one.
    // Position 0 has no neighbour, so it always shows its time.
    UserMessage previousMessage = this.chatSession.getMsgKeys().size() - position >= this.chatSession.getMsgKeys().size() ? null : this.chatSession.getMessage(this.chatSession.getMsgKeys().size() - position);
    if ((previousMessage != null) && (previousMessage.getChatMessage() != null))
    {
      // Each time is the server send time, or the client send time when the server time is 0.
      long previousTime = previousMessage.getChatMessage().getServerSendTime() == 0L ? previousMessage.getChatMessage().getClientSendTime() : previousMessage.getChatMessage().getServerSendTime();
      long time = message.getChatMessage().getServerSendTime() == 0L ? message.getChatMessage().getClientSendTime() : message.getChatMessage().getServerSendTime();
      // the time is only shown when the gap to the previous message is large enough
      if ((previousTime == 0L) || (time == 0L) || (time <= previousTime + 120L)) {
        // Either time being 0 also hides it. Example: a previous time of 1000 and this time of
        // 1120 hides it, since 1120 <= 1000 + 120; a time of 1121 would show it.
        message.setShowMsgTime(false);
      } else {
        message.setShowMsgTime(true);
      }
    }
    else
    {
      // A neighbour without a chat message is treated like no neighbour, so the time shows.
      message.setShowMsgTime(true);
    }
    // Only messages sent by this user get a row observer under their message key, after any
    // observers for that key are removed through DTNotificationCenter.
    if (!message.isReceived())
    {
      DTNotificationCenter.getInstance().removeObservers(message.getMessageKey());
      addRowObserver(message.getMessageKey(), new Observer()
      {
        @Override
        public final void update(Observable observable, Object data)
        {
          // When it fires, recreateChat rebuilds the history for customUserId and only its key
          // list is copied into the current session. Every row then rebinds, so count and order
          // follow the new keys.
          UserChatHistory history = ChatHistoryManager.getInstance().recreateChat(ChatListAdapter.this.customUserId);
          ChatListAdapter.this.chatSession.setMsgKeys(history.getMsgKeys());
          ChatListAdapter.this.notifyDataSetChanged();
        }
      });
    }
    bindItemViews(position, convertView, message);
    return convertView;
  }
  
  /**
   * Every child view is looked up by ids index on each bind: indexes 1 to 18, 20, 21 and 33 to 37
   * are used here, and 19 in bindMessageContent. The row then becomes a system tip, an IMSDK
   * notice, or one side of a normal message.
   */
  private void bindItemViews(int position, View row, UserMessage message)
  {
    TextView timeView = ViewFinder.findView(row, this.ids.get(1));
    TextView tipsView = ViewFinder.findView(row, this.ids.get(2));
    RoundedImageView leftAvatarView = ViewFinder.findView(row, this.ids.get(3));
    ImageView leftResendView = ViewFinder.findView(row, this.ids.get(4));
    TextView leftNameView = ViewFinder.findView(row, this.ids.get(5));
    TextView leftTextView = ViewFinder.findView(row, this.ids.get(6));
    RelativeLayout leftImageBox = ViewFinder.findView(row, this.ids.get(7));
    TextView leftProgressView = ViewFinder.findView(row, this.ids.get(8));
    View leftMaskView = ViewFinder.findView(row, this.ids.get(9));
    ImageView leftImageView = ViewFinder.findView(row, this.ids.get(10));
    RoundedImageView rightAvatarView = ViewFinder.findView(row, this.ids.get(11));
    ImageView rightResendView = ViewFinder.findView(row, this.ids.get(12));
    TextView rightNameView = ViewFinder.findView(row, this.ids.get(13));
    TextView rightTextView = ViewFinder.findView(row, this.ids.get(14));
    RelativeLayout rightImageBox = ViewFinder.findView(row, this.ids.get(15));
    TextView rightProgressView = ViewFinder.findView(row, this.ids.get(16));
    View rightMaskView = ViewFinder.findView(row, this.ids.get(17));
    ImageView rightImageView = ViewFinder.findView(row, this.ids.get(18));
    View leftSide = ViewFinder.findView(row, this.ids.get(20));
    View rightSide = ViewFinder.findView(row, this.ids.get(21));
    IMCustomLView customTipsView = ViewFinder.findView(row, this.ids.get(33));
    IMCustomRView leftCustomView = ViewFinder.findView(row, this.ids.get(34));
    IMCustomRView rightCustomView = ViewFinder.findView(row, this.ids.get(35));
    LinearLayout leftBubble = ViewFinder.findView(row, this.ids.get(36));
    LinearLayout rightBubble = ViewFinder.findView(row, this.ids.get(37));
    // Time and both tip views start hidden because the row may be recycled; only a branch that
    // needs one turns it back on.
    timeView.setVisibility(View.GONE);
    tipsView.setVisibility(View.GONE);
    customTipsView.setVisibility(View.GONE);
    // System messages hide both sides and show only the tips text. A tipsBackground of -1 or a
    // tipsTextColor of 0 leaves the background or colour untouched.
    if (message.getUserMsgType() == UserMessage.UserMsgType.System)
    {
      leftSide.setVisibility(View.GONE);
      rightSide.setVisibility(View.GONE);
      tipsView.setText(message.getContent());
      tipsView.setVisibility(View.VISIBLE);
      if (this.tipsBackground != -1) {
        tipsView.setBackgroundResource(this.tipsBackground);
      }
      if (this.tipsTextColor != 0) {
        tipsView.setTextColor(this.tipsTextColor);
      }
    }
    else if (message.getUserMsgType() == UserMessage.UserMsgType.IMSDKNotice)
    {
      // Notices stay blank unless customTipsViewInitListener is set. That listener then fills the
      // custom tips view with the content and whether the message was received.
      leftSide.setVisibility(View.GONE);
      rightSide.setVisibility(View.GONE);
      if (this.customTipsViewInitListener != null)
      {
        customTipsView.setVisibility(View.VISIBLE);
        this.customTipsViewInitListener.onInitView(customTipsView, message.getContent(), message.isReceived());
      }
    }
    else
    {
      // Received messages use the left views and sent ones the right, and the other side is
      // hidden. nameView and avatarView keep the chosen side for the name and avatar steps below.
      int sendStatus = message.getSendStatus();
      TextView nameView;
      RoundedImageView avatarView;
      if (message.isReceived())
      {
        rightSide.setVisibility(View.GONE);
        leftSide.setVisibility(View.VISIBLE);
        nameView = leftNameView;
        avatarView = leftAvatarView;
        bindMessageContent(position, leftTextView, leftBubble, leftImageBox, leftCustomView, leftImageView, leftProgressView, leftMaskView, leftResendView, message, sendStatus, row);
      }
      else
      {
        leftSide.setVisibility(View.GONE);
        rightSide.setVisibility(View.VISIBLE);
        nameView = rightNameView;
        avatarView = rightAvatarView;
        bindMessageContent(position, rightTextView, rightBubble, rightImageBox, rightCustomView, rightImageView, rightProgressView, rightMaskView, rightResendView, message, sendStatus, row);
      }
      // userNameVisible toggles the name labels on both sides. A null or empty nickname falls back to
      // the sender's custom user id.
      if (this.userNameVisible)
      {
        // Both labels are made visible, but the label on the unused side stays inside its hidden
        // side view.
        leftNameView.setVisibility(View.VISIBLE);
        rightNameView.setVisibility(View.VISIBLE);
        String nickname;
        if (message.isReceived()) {
          // Received names come from the sender's uid through UserManager; sent names come from
          // the current user.
          nickname = UserManager.getInstance().getOrCreateUser(message.getFromUid()).getNickname();
        } else {
          nickname = UserManager.getInstance().getCurrentUser().getNickname();
        }
        if ((nickname != null) && (nickname.length() != 0)) {
          nameView.setText(nickname);
        } else {
          nameView.setText(message.getFromCustomUserId());
        }
      }
      else
      {
        leftNameView.setVisibility(View.GONE);
        rightNameView.setVisibility(View.GONE);
      }
      // userMainPhotoVisible toggles the avatar, drawn with userMainPhotoCornerRadius.
      if (this.userMainPhotoVisible)
      {
        avatarView.setVisibility(View.VISIBLE);
        avatarView.setCornerRadius(this.userMainPhotoCornerRadius);
        // A bitmap in bitmapCache is used while its soft reference still holds it:
        // LeftUserMainPhoto for received rows, RightUserMainPhoto for sent ones. Otherwise
        // ImageLoader loads the main photo at 80 by 80, for the sender's id or for this user's id.
        if (message.isReceived())
        {
          if ((this.bitmapCache.get("LeftUserMainPhoto") != null) && (((SoftReference)this.bitmapCache.get("LeftUserMainPhoto")).get() != null)) {
            avatarView.setImageBitmap((Bitmap)((SoftReference)this.bitmapCache.get("LeftUserMainPhoto")).get());
          } else {
            ImageLoader.getInstance(this.context).load(avatarView, IMSDKMainPhoto.getFileID(message.getFromCustomUserId()), 80, 80);
          }
        }
        else if ((this.bitmapCache.get("RightUserMainPhoto") != null) && (((SoftReference)this.bitmapCache.get("RightUserMainPhoto")).get() != null)) {
          avatarView.setImageBitmap((Bitmap)((SoftReference)this.bitmapCache.get("RightUserMainPhoto")).get());
        } else {
          ImageLoader.getInstance(this.context).load(avatarView, IMSDKMainPhoto.getFileID(IMMyself.getCustomUserID()), 80, 80);
        }
        // Tapping the avatar passes the message's sender id to headPhotoClickListener through
        // ChatItemClickListener. Hidden avatars get no new listener.
        avatarView.setOnClickListener(new ChatItemClickListener(this, message));
      }
      else
      {
        avatarView.setVisibility(View.GONE);
      }
      // The timestamp needs msgTimeVisible plus the isShowMsgTime flag set in getView. A nonzero
      // msgTimeBackground is used as its background.
      if (this.msgTimeVisible)
      {
        if ((message.isShowMsgTime()) && (message.getChatMessage() != null))
        {
          // Same server-then-client time choice as in getView; TimeFormatter turns the time into
          // the label.
          long time = message.getChatMessage().getServerSendTime() == 0L ? message.getChatMessage().getClientSendTime() : message.getChatMessage().getServerSendTime();
          timeView.setVisibility(View.VISIBLE);
          timeView.setText(TimeFormatter.format(time));
          if (this.msgTimeBackground != 0) {
            timeView.setBackgroundResource(this.msgTimeBackground);
          }
        }
        else
        {
          // A cleared flag or a missing chat message hides the time.
          timeView.setVisibility(View.GONE);
        }
      }
      else
      {
        timeView.setVisibility(View.GONE);
      }
    }
  }
  
  private void setAvatarClickListener(RoundedImageView avatarView, UserMessage message)
  {
    avatarView.setOnClickListener(new ChatItemClickListener(this, message));
  }
  
  /**
   * Binds one side's content. Everything is hidden and detached first because the row may be
   * recycled, and the switch then shows the one container for this type. A sendStatus of -1 shows
   * the resend button tagged with the position, and 1 on a sent message shows the sending view at
   * ids index 19.
   */
  private void bindMessageContent(int position, TextView textView, LinearLayout bubble, RelativeLayout imageBox, IMCustomRView customView, ImageView imageView, TextView progressView, View maskView, ImageView resendView, UserMessage message, int sendStatus, View row)
  {
    String content = message.getContent();
    textView.setOnTouchListener(null);
    textView.setTag(null);
    textView.setVisibility(View.GONE);
    textView.setOnClickListener(null);
    bubble.setVisibility(View.GONE);
    imageBox.setVisibility(View.GONE);
    customView.setVisibility(View.GONE);
    imageView.setTag(null);
    resendView.setTag(null);
    // INVISIBLE keeps the resend button's space in the layout, unlike GONE.
    resendView.setVisibility(View.INVISIBLE);
    resendView.setOnClickListener(null);
    // The sending view is found in the whole row, not per side, and starts hidden like the resend
    // button.
    View sendingView = ViewFinder.findView(row, this.ids.get(19));
    sendingView.setVisibility(View.INVISIBLE);
    if (sendStatus == -1)
    {
      resendView.setVisibility(View.VISIBLE);
      // The tag holds the list position, not the key index.
      resendView.setTag(Integer.valueOf(position));
      resendView.setImageResource(ResourceUtil.getResourceId(this.context, "drawable", "im_btn_style_resend"));
      resendView.setOnClickListener(new ResendClickListener(this, message));
      sendingView.setVisibility(View.INVISIBLE);
    }
    else if ((sendStatus == 1) && (!message.isReceived()))
    {
      // Status 1 on a received message shows nothing extra; any other status keeps both views
      // hidden.
      sendingView.setVisibility(View.VISIBLE);
    }
    // Background and text colour are set by side, each only when nonzero: leftBubbleBackground and
    // leftTextColor for received, rightBubbleBackground and rightTextColor for sent.
    if (message.isReceived())
    {
      if (this.leftBubbleBackground != 0)
      {
        bubble.setBackgroundResource(this.leftBubbleBackground);
        imageBox.setBackgroundResource(this.leftBubbleBackground);
        customView.setBackgroundResource(this.leftBubbleBackground);
      }
    }
    else if (this.rightBubbleBackground != 0)
    {
      bubble.setBackgroundResource(this.rightBubbleBackground);
      imageBox.setBackgroundResource(this.rightBubbleBackground);
      customView.setBackgroundResource(this.rightBubbleBackground);
    }
    if (message.isReceived())
    {
      if (this.leftTextColor != 0) {
        textView.setTextColor(this.leftTextColor);
      }
    }
    else if (this.rightTextColor != 0) {
      textView.setTextColor(this.rightTextColor);
    }
    View contentView;
    View audioView;
    if (message.isReceived())
    {
      // The content area and audio icon are found by resource name for the side. The content click
      // is cleared and the icon hidden, so only audio rows bring them back.
      contentView = ViewFinder.findView(row, ResourceUtil.getResourceId(this.context, "id", "left_content_p"));
      audioView = ViewFinder.findView(row, ResourceUtil.getResourceId(this.context, "id", "chatting_item_left_audio"));
    }
    else
    {
      contentView = ViewFinder.findView(row, ResourceUtil.getResourceId(this.context, "id", "right_content_p"));
      audioView = ViewFinder.findView(row, ResourceUtil.getResourceId(this.context, "id", "chatting_item_right_audio"));
    }
    contentView.setOnClickListener(null);
    audioView.setVisibility(View.GONE);
    // typeIndexMap turns the type's ordinal into a label: Normal 1, Audio 3, Photo 4,
    // CustomViewText 19. Every other type, including those mapped to other labels, reaches default
    // and is only logged, with all containers left hidden.
    switch (typeIndexMap()[message.getUserMsgType().ordinal()])
    {
    case 1: 
      bubble.setVisibility(View.VISIBLE);
      // Text goes through config.showEmotions. Compound drawables left from a
      // recycled row are cleared.
      if (content != null)
      {
        this.config.showEmotions(textView, content, this.mainHandler);
        textView.setVisibility(View.VISIBLE);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        textView.setOnTouchListener(this.touchListener);
        return;
      }
      // Null content shows an empty visible text view, which clears any text left by a recycled
      // row.
      textView.setText("");
      textView.setVisibility(View.VISIBLE);
      return;
    case 3: 
      // The duration is shown followed by a double quote, so a duration of 12 shows as 12 and a
      // double quote.
      long duration = message.getAudioDuration();
      bubble.setVisibility(View.VISIBLE);
      textView.setVisibility(View.VISIBLE);
      textView.setText("");
      textView.setText(String.valueOf(duration) + "\"");
      audioView.setVisibility(View.VISIBLE);
      // The icon's background must be an AnimationDrawable or the cast throws. A running animation
      // from a recycled row is stopped and rewound to frame 0 before the new listener takes over.
      AnimationDrawable animation = (AnimationDrawable)audioView.getBackground();
      if (animation.isRunning())
      {
        animation.stop();
        animation.selectDrawable(0);
      }
      // One listener serves both the content area and the text, so either tap toggles playback for
      // this position.
      VoicePlayClickListener voicePlayClickListener = new VoicePlayClickListener(this, position, animation, message);
      contentView.setOnClickListener(voicePlayClickListener);
      textView.setOnClickListener(voicePlayClickListener);
      return;
    case 4: 
      ImagePhoto photo = PhotoCache.getInstance().getPhoto(message.getFileId());
      imageBox.setVisibility(View.VISIBLE);
      // An unloaded photo records its message id against the position in itemCache and shows the
      // default image at imageMaxWidth by imageMaxHeight.
      if (photo.getBitmap() == null)
      {
        this.itemCache.put(message.getMsgId(), Integer.valueOf(position));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        layoutParams.width = this.imageMaxWidth;
        layoutParams.height = this.imageMaxHeight;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(ResourceUtil.getResourceId(this.context, "drawable", "im_imsdk_default"));
      }
      else
      {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        int width = photo.getWidth();
        int height = photo.getHeight();
        // computeScale gives the factor for the real size, and the casts truncate. Example: 400 by
        // 300 at 0.5 gives 200 by 150, which is also the size asked of the thumbnail cache.
        float scale = computeScale(width, height);
        int scaledWidth = (int)(width * scale);
        int scaledHeight = (int)(height * scale);
        layoutParams.width = scaledWidth;
        layoutParams.height = scaledHeight;
        imageView.setLayoutParams(layoutParams);
        ImageThumbnail thumbnail = PhotoCache.getInstance().getThumbnail(message.getFileId(), scaledWidth, scaledHeight);
        // A ready thumbnail shows at once and the status overlay is updated. A missing one gets
        // the same placeholder and itemCache entry as an unloaded photo.
        if ((thumbnail != null) && (thumbnail.getBitmap() != null))
        {
          imageView.setImageBitmap(thumbnail.getBitmap());
          updateSendStatus(position, progressView, 100, maskView, resendView, sendStatus, sendingView);
        }
        else
        {
          this.itemCache.put(message.getMsgId(), Integer.valueOf(position));
          RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
          placeholderParams.width = this.imageMaxWidth;
          placeholderParams.height = this.imageMaxHeight;
          imageView.setLayoutParams(placeholderParams);
          imageView.setImageResource(ResourceUtil.getResourceId(this.context, "drawable", "im_imsdk_default"));
        }
      }
      // Set in both paths; the preview ignores taps while the photo's bitmap is null.
      imageView.setOnClickListener(new ImagePreviewListener(this, photo));
      return;
    // Custom view text relies on customChatViewInitListener; with none set, the custom view is
    // shown unfilled and the switch breaks.
    case 19: 
      customView.setVisibility(View.VISIBLE);
      if (this.customChatViewInitListener != null)
      {
        this.customChatViewInitListener.onInitView(customView, message.getContent(), message.isReceived());
        return;
      }
      break;
    default: 
      Log.e("imsdk", "userMsg.mUserMsgType=" + message.getUserMsgType());
      break;
    }
  }
  
  /**
   * Sets the image overlay by status. Status 1 shows progress and mask with the fixed text 100%,
   * -1 hides them and shows the resend button tagged with the position, and 0 hides them. Any
   * other status leaves the views as they are.
   */
  private void updateSendStatus(int position, TextView progressView, int percent, View maskView, ImageView resendView, int sendStatus, View sendingView)
  {
    if (sendStatus == 1)
    {
      progressView.setVisibility(View.VISIBLE);
      maskView.setVisibility(View.VISIBLE);
      progressView.setText("100" + "%");
      return;
    }
    if (sendStatus == -1)
    {
      progressView.setVisibility(View.GONE);
      maskView.setVisibility(View.GONE);
      resendView.setVisibility(View.VISIBLE);
      resendView.setTag(Integer.valueOf(position));
      resendView.setImageResource(ResourceUtil.getResourceId(this.context, "drawable", "im_btn_style_resend"));
      sendingView.setVisibility(View.INVISIBLE);
      return;
    }
    if (sendStatus == 0)
    {
      progressView.setVisibility(View.GONE);
      maskView.setVisibility(View.GONE);
    }
  }
  
  // maps each message type to the case label used by bindMessageContent
  private static int[] typeIndexMap()
  {
    // Not synchronized: two first calls may each build a table, but each builds the same contents.
    int[] arrayOfInt = typeIndexCache;
    if (arrayOfInt != null) {
      return arrayOfInt;
    }
    // Slots start at 0, which no case uses, so an unassigned type goes to default. Each assignment
    // has its own try, so a constant missing from UserMsgType at run time leaves only its own slot
    // at 0.
    arrayOfInt = new int[UserMessage.UserMsgType.values().length];
    try
    {
      arrayOfInt[UserMessage.UserMsgType.Audio.ordinal()] = 3;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.Custom.ordinal()] = 17;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.CustomFileText.ordinal()] = 18;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.CustomViewFileText.ordinal()] = 20;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.CustomViewText.ordinal()] = 19;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.File.ordinal()] = 7;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.IMSDKAgreeToFriendRequest.ordinal()] = 10;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.IMSDKBlacklist.ordinal()] = 12;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.IMSDKFriendRequest.ordinal()] = 9;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.IMSDKGroupNoticeBeAdded.ordinal()] = 15;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.IMSDKGroupNoticeBeRemoved.ordinal()] = 16;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.IMSDKNotice.ordinal()] = 13;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.IMSDKNoticeFileText.ordinal()] = 14;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.IMSDKRejectToFriendRequest.ordinal()] = 11;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.Normal.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.NormalFileText.ordinal()] = 5;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.Photo.ordinal()] = 4;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.System.ordinal()] = 8;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.Unit.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      arrayOfInt[UserMessage.UserMsgType.Video.ordinal()] = 6;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    // The table is stored only once every slot is filled.
    typeIndexCache = arrayOfInt;
    return arrayOfInt;
  }
}
