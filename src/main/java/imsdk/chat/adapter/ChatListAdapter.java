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
 * layout and view id is read from the messages list by a fixed index: 0 is the item layout and 32
 * the preview layout. That order must not change.
 */
public final class ChatListAdapter
  extends BaseChatAdapter
{
  String customUserId;
  private UserChatHistory chatSession;
  /**
   * Shared by all instances; filled once by typeIndexMap.
   */
  private static int[] typeIndexCache;
  
  /**
   * An illegal custom user id is logged and the constructor returns early, so chatView,
   * customUserId and chatSession stay unset.
   */
  public ChatListAdapter(IMChatView paramIMChatView, Context paramContext, ChatConfig paramChatConfig, ArrayList paramArrayList, boolean paramBoolean1, boolean paramBoolean2, int paramInt, ItemPressListener paramItemPressListener, String paramString, UserChatHistory paramUserChatHistory)
  {
    super(paramContext, paramChatConfig, paramArrayList, paramBoolean1, paramBoolean2, paramInt, paramItemPressListener);
    if (!ParamJudge.isCustomUserIDLegal(paramString))
    {
      Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + paramString);
      return;
    }
    this.chatView = paramIMChatView;
    this.customUserId = paramString;
    this.chatSession = paramUserChatHistory;
  }
  
  /**
   * An illegal id is logged and ignored, keeping the current id and session. Nothing here calls
   * notifyDataSetChanged, so the caller must refresh the list.
   */
  public final void setChatData(String paramString, UserChatHistory paramUserChatHistory)
  {
    if (!ParamJudge.isCustomUserIDLegal(paramString))
    {
      Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + paramString);
      return;
    }
    this.customUserId = paramString;
    this.chatSession = paramUserChatHistory;
  }
  
  /**
   * With 5 keys, position 0 reads key index 4 and position 4 reads index 0.
   */
  public final Object getItem(int paramInt)
  {
    return this.chatSession.getMessage(this.chatSession.getMsgKeys().size() - 1 - paramInt);
  }
  
  @Override
  public final int getCount()
  {
    return this.chatSession.getMsgKeys().size();
  }
  
  @Override
  public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    if (paramView == null) {
      // There is one item layout for every type and both sides; each bind toggles its parts.
      paramView = this.layoutInflater.inflate(((Integer)this.messages.get(0)).intValue(), null);
    }
    if (paramView == null)
    {
      Log.e("im", "convertView == null");
      return null;
    }
    UserMessage localUserMessage = this.chatSession.getMessage(this.chatSession.getMsgKeys().size() - 1 - paramInt);
    // The neighbour is the message at the next key index, which is list position paramInt - 1.
    // Position 0 has no neighbour, so it always shows its time.
    UserMessage localPreviousMessage = this.chatSession.getMsgKeys().size() - paramInt >= this.chatSession.getMsgKeys().size() ? null : this.chatSession.getMessage(this.chatSession.getMsgKeys().size() - paramInt);
    if ((localPreviousMessage != null) && (localPreviousMessage.getChatMessage() != null))
    {
      // Server send time is used, with client send time as the fallback when it is zero. Example:
      // neighbour 1000 and this 1121 shows the time, while 1120 hides it. A zero on either side
      // also hides it.
      long l1 = localPreviousMessage.getChatMessage().getServerSendTime() == 0L ? localPreviousMessage.getChatMessage().getClientSendTime() : localPreviousMessage.getChatMessage().getServerSendTime();
      long l2 = localUserMessage.getChatMessage().getServerSendTime() == 0L ? localUserMessage.getChatMessage().getClientSendTime() : localUserMessage.getChatMessage().getServerSendTime();
      // the time is only shown when the gap to the previous message is large enough
      if ((l1 == 0L) || (l2 == 0L) || (l2 <= l1 + 120L)) {
        localUserMessage.setShowMsgTime(false);
      } else {
        localUserMessage.setShowMsgTime(true);
      }
    }
    else
    {
      // The time is also shown when the neighbour has no chat message.
      localUserMessage.setShowMsgTime(true);
    }
    // getView runs on every rebind, so old observers for this key are removed first; otherwise
    // they would stack. A notification reloads the keys from recreateChat and refreshes the list.
    if (!localUserMessage.isReceived())
    {
      DTNotificationCenter.getInstance().removeObservers(localUserMessage.getMessageKey());
      addRowObserver(localUserMessage.getMessageKey(), new Observer()
      {
        @Override
        public final void update(Observable paramAnonymousObservable, Object paramAnonymousObject)
        {
          UserChatHistory localUserChatHistory = ChatHistoryManager.getInstance().recreateChat(ChatListAdapter.this.customUserId);
          ChatListAdapter.this.chatSession.setMsgKeys(localUserChatHistory.getMsgKeys());
          ChatListAdapter.this.notifyDataSetChanged();
        }
      });
    }
    bindItemViews(paramInt, paramView, localUserMessage);
    return paramView;
  }
  
  private void bindItemViews(int paramInt, View paramView, UserMessage paramUserMessage)
  {
    // Indices 3 to 10, 34 and 36 are the received side, and 11 to 18, 35 and 37 the sent side. 33
    // is the notice view, and 20 and 21 are the side containers.
    TextView localTimeView = (TextView)ViewFinder.findView(paramView, ((Integer)this.messages.get(1)).intValue());
    TextView localTipsView = (TextView)ViewFinder.findView(paramView, ((Integer)this.messages.get(2)).intValue());
    RoundedImageView localRoundedImageView = (RoundedImageView)ViewFinder.findView(paramView, ((Integer)this.messages.get(3)).intValue());
    ImageView localImageView1 = (ImageView)ViewFinder.findView(paramView, ((Integer)this.messages.get(4)).intValue());
    TextView localTextView1 = (TextView)ViewFinder.findView(paramView, ((Integer)this.messages.get(5)).intValue());
    TextView localTextView2 = (TextView)ViewFinder.findView(paramView, ((Integer)this.messages.get(6)).intValue());
    RelativeLayout localRelativeLayout1 = (RelativeLayout)ViewFinder.findView(paramView, ((Integer)this.messages.get(7)).intValue());
    TextView localTextView3 = (TextView)ViewFinder.findView(paramView, ((Integer)this.messages.get(8)).intValue());
    View localView1 = ViewFinder.findView(paramView, ((Integer)this.messages.get(9)).intValue());
    ImageView localImageView2 = (ImageView)ViewFinder.findView(paramView, ((Integer)this.messages.get(10)).intValue());
    RoundedImageView localRoundedImageView1 = (RoundedImageView)ViewFinder.findView(paramView, ((Integer)this.messages.get(11)).intValue());
    ImageView localImageView3 = (ImageView)ViewFinder.findView(paramView, ((Integer)this.messages.get(12)).intValue());
    TextView localTextView4 = (TextView)ViewFinder.findView(paramView, ((Integer)this.messages.get(13)).intValue());
    TextView localTextView5 = (TextView)ViewFinder.findView(paramView, ((Integer)this.messages.get(14)).intValue());
    RelativeLayout localRelativeLayout2 = (RelativeLayout)ViewFinder.findView(paramView, ((Integer)this.messages.get(15)).intValue());
    TextView localTextView6 = (TextView)ViewFinder.findView(paramView, ((Integer)this.messages.get(16)).intValue());
    View localView2 = ViewFinder.findView(paramView, ((Integer)this.messages.get(17)).intValue());
    ImageView localImageView4 = (ImageView)ViewFinder.findView(paramView, ((Integer)this.messages.get(18)).intValue());
    View localView3 = ViewFinder.findView(paramView, ((Integer)this.messages.get(20)).intValue());
    View localView4 = ViewFinder.findView(paramView, ((Integer)this.messages.get(21)).intValue());
    IMCustomLView localIMCustomLView = (IMCustomLView)ViewFinder.findView(paramView, ((Integer)this.messages.get(33)).intValue());
    IMCustomRView localIMCustomRView1 = (IMCustomRView)ViewFinder.findView(paramView, ((Integer)this.messages.get(34)).intValue());
    IMCustomRView localIMCustomRView2 = (IMCustomRView)ViewFinder.findView(paramView, ((Integer)this.messages.get(35)).intValue());
    LinearLayout localLinearLayout1 = (LinearLayout)ViewFinder.findView(paramView, ((Integer)this.messages.get(36)).intValue());
    LinearLayout localLinearLayout2 = (LinearLayout)ViewFinder.findView(paramView, ((Integer)this.messages.get(37)).intValue());
    // The row may be recycled from another message, so these are hidden first and only the
    // branches below show them again.
    localTimeView.setVisibility(8);
    localTipsView.setVisibility(8);
    localIMCustomLView.setVisibility(8);
    // System messages hide both sides and show only the tips text. A tipsBackground of -1 or a
    // tipsTextColor of 0 leaves the background or colour untouched.
    if (paramUserMessage.getUserMsgType() == UserMessage.UserMsgType.System)
    {
      localView3.setVisibility(8);
      localView4.setVisibility(8);
      localTipsView.setText(paramUserMessage.getContent());
      localTipsView.setVisibility(0);
      if (this.tipsBackground != -1) {
        localTipsView.setBackgroundResource(this.tipsBackground);
      }
      if (this.tipsTextColor != 0) {
        localTipsView.setTextColor(this.tipsTextColor);
      }
    }
    else if (paramUserMessage.getUserMsgType() == UserMessage.UserMsgType.IMSDKNotice)
    {
      // Notices appear only through customTipsViewInitListener. Without it the row shows no side
      // and no tips.
      localView3.setVisibility(8);
      localView4.setVisibility(8);
      if (this.customTipsViewInitListener != null)
      {
        localIMCustomLView.setVisibility(0);
        this.customTipsViewInitListener.onInitView(localIMCustomLView, paramUserMessage.getContent(), paramUserMessage.isReceived());
      }
    }
    else
    {
      int i = paramUserMessage.getSendStatus();
      TextView localNameView;
      RoundedImageView localAvatarView;
      // Views 20 and 21 pick the side: received rows use the left set, sent rows the right set.
      if (paramUserMessage.isReceived())
      {
        localView4.setVisibility(8);
        localView3.setVisibility(0);
        localNameView = localTextView1;
        localAvatarView = localRoundedImageView;
        bindMessageContent(paramInt, localTextView2, localLinearLayout1, localRelativeLayout1, localIMCustomRView1, localImageView2, localTextView3, localView1, localImageView1, paramUserMessage, i, paramView);
      }
      else
      {
        localView3.setVisibility(8);
        localView4.setVisibility(0);
        localNameView = localTextView4;
        localAvatarView = localRoundedImageView1;
        bindMessageContent(paramInt, localTextView5, localLinearLayout2, localRelativeLayout2, localIMCustomRView2, localImageView4, localTextView6, localView2, localImageView3, paramUserMessage, i, paramView);
      }
      // userNameVisible toggles the name labels on both sides. A null or empty nickname falls back to
      // the sender's custom user id.
      if (this.userNameVisible)
      {
        localTextView1.setVisibility(0);
        localTextView4.setVisibility(0);
        String str;
        if (paramUserMessage.isReceived()) {
          str = UserManager.getInstance().getOrCreateUser(paramUserMessage.getFromUid()).getNickname();
        } else {
          str = UserManager.getInstance().getCurrentUser().getNickname();
        }
        if ((str != null) && (str.length() != 0)) {
          localNameView.setText(str);
        } else {
          localNameView.setText(paramUserMessage.getFromCustomUserId());
        }
      }
      else
      {
        localTextView1.setVisibility(8);
        localTextView4.setVisibility(8);
      }
      // userMainPhotoVisible toggles the avatar, drawn with userMainPhotoCornerRadius.
      if (this.userMainPhotoVisible)
      {
        localAvatarView.setVisibility(0);
        localAvatarView.setCornerRadius(this.userMainPhotoCornerRadius);
        if (paramUserMessage.isReceived())
        {
          // Cached avatars are soft references and may be cleared, so both the entry and its
          // referent are checked. Otherwise the avatar is loaded at 80 by 80 from the main photo
          // file id.
          if ((this.bitmapCache.get("LeftUserMainPhoto") != null) && (((SoftReference)this.bitmapCache.get("LeftUserMainPhoto")).get() != null)) {
            localAvatarView.setImageBitmap((Bitmap)((SoftReference)this.bitmapCache.get("LeftUserMainPhoto")).get());
          } else {
            ImageLoader.getInstance(this.context).load(localAvatarView, IMSDKMainPhoto.getFileID(paramUserMessage.getFromCustomUserId()), 80, 80);
          }
        }
        else if ((this.bitmapCache.get("RightUserMainPhoto") != null) && (((SoftReference)this.bitmapCache.get("RightUserMainPhoto")).get() != null)) {
          localAvatarView.setImageBitmap((Bitmap)((SoftReference)this.bitmapCache.get("RightUserMainPhoto")).get());
        } else {
          ImageLoader.getInstance(this.context).load(localAvatarView, IMSDKMainPhoto.getFileID(IMMyself.getCustomUserID()), 80, 80);
        }
        localAvatarView.setOnClickListener(new ChatItemClickListener(this, paramUserMessage));
      }
      else
      {
        localAvatarView.setVisibility(8);
      }
      // The timestamp needs msgTimeVisible plus the isShowMsgTime flag set in getView. A nonzero
      // msgTimeBackground is used as its background.
      if (this.msgTimeVisible)
      {
        if ((paramUserMessage.isShowMsgTime()) && (paramUserMessage.getChatMessage() != null))
        {
          long l = paramUserMessage.getChatMessage().getServerSendTime() == 0L ? paramUserMessage.getChatMessage().getClientSendTime() : paramUserMessage.getChatMessage().getServerSendTime();
          localTimeView.setVisibility(0);
          localTimeView.setText(TimeFormatter.format(l));
          if (this.msgTimeBackground != 0) {
            localTimeView.setBackgroundResource(this.msgTimeBackground);
          }
        }
        else
        {
          localTimeView.setVisibility(8);
        }
      }
      else
      {
        localTimeView.setVisibility(8);
      }
    }
  }
  
  private void setAvatarClickListener(RoundedImageView paramRoundedImageView, UserMessage paramUserMessage)
  {
    paramRoundedImageView.setOnClickListener(new ChatItemClickListener(this, paramUserMessage));
  }
  
  /**
   * Binds one side's content. Everything is hidden and detached first because the row may be
   * recycled, and the switch then shows the one container for this type. paramInt1 is the send
   * status: -1 shows the resend button tagged with the position, and 1 on a sent message shows the
   * view at messages index 19.
   */
  private void bindMessageContent(int paramInt, TextView paramTextView1, LinearLayout paramLinearLayout, RelativeLayout paramRelativeLayout, IMCustomRView paramIMCustomRView, ImageView paramImageView1, TextView paramTextView2, View paramView, ImageView paramImageView2, UserMessage paramUserMessage, int paramInt1, View paramView1)
  {
    String str = paramUserMessage.getContent();
    paramTextView1.setOnTouchListener(null);
    paramTextView1.setTag(null);
    paramTextView1.setVisibility(8);
    paramTextView1.setOnClickListener(null);
    paramLinearLayout.setVisibility(8);
    paramRelativeLayout.setVisibility(8);
    paramIMCustomRView.setVisibility(8);
    paramImageView1.setTag(null);
    paramImageView2.setTag(null);
    paramImageView2.setVisibility(4);
    paramImageView2.setOnClickListener(null);
    View localView = ViewFinder.findView(paramView1, ((Integer)this.messages.get(19)).intValue());
    localView.setVisibility(4);
    if (paramInt1 == -1)
    {
      paramImageView2.setVisibility(0);
      paramImageView2.setTag(Integer.valueOf(paramInt));
      paramImageView2.setImageResource(ResourceUtil.getResourceId(this.context, "drawable", "im_btn_style_resend"));
      paramImageView2.setOnClickListener(new ResendClickListener(this, paramUserMessage));
      localView.setVisibility(4);
    }
    else if ((paramInt1 == 1) && (!paramUserMessage.isReceived()))
    {
      localView.setVisibility(0);
    }
    // Background and text colour are set by side, each only when nonzero: leftBubbleBackground and
    // leftTextColor for received, rightBubbleBackground and rightTextColor for sent.
    if (paramUserMessage.isReceived())
    {
      if (this.leftBubbleBackground != 0)
      {
        paramLinearLayout.setBackgroundResource(this.leftBubbleBackground);
        paramRelativeLayout.setBackgroundResource(this.leftBubbleBackground);
        paramIMCustomRView.setBackgroundResource(this.leftBubbleBackground);
      }
    }
    else if (this.rightBubbleBackground != 0)
    {
      paramLinearLayout.setBackgroundResource(this.rightBubbleBackground);
      paramRelativeLayout.setBackgroundResource(this.rightBubbleBackground);
      paramIMCustomRView.setBackgroundResource(this.rightBubbleBackground);
    }
    if (paramUserMessage.isReceived())
    {
      if (this.leftTextColor != 0) {
        paramTextView1.setTextColor(this.leftTextColor);
      }
    }
    else if (this.rightTextColor != 0) {
      paramTextView1.setTextColor(this.rightTextColor);
    }
    View localContentView;
    View localAudioView;
    if (paramUserMessage.isReceived())
    {
      localContentView = ViewFinder.findView(paramView1, ResourceUtil.getResourceId(this.context, "id", "left_content_p"));
      localAudioView = ViewFinder.findView(paramView1, ResourceUtil.getResourceId(this.context, "id", "chatting_item_left_audio"));
    }
    else
    {
      localContentView = ViewFinder.findView(paramView1, ResourceUtil.getResourceId(this.context, "id", "right_content_p"));
      localAudioView = ViewFinder.findView(paramView1, ResourceUtil.getResourceId(this.context, "id", "chatting_item_right_audio"));
    }
    localContentView.setOnClickListener(null);
    localAudioView.setVisibility(8);
    // The case labels are 1 Normal, 3 Audio, 4 Photo and 19 CustomViewText. Every other type,
    // including ordinals left at 0, reaches default and is only logged.
    switch (typeIndexMap()[paramUserMessage.getUserMsgType().ordinal()])
    {
    case 1: 
      paramLinearLayout.setVisibility(0);
      // Text goes through config.showEmotions. Compound drawables left from a
      // recycled row are cleared.
      if (str != null)
      {
        this.config.showEmotions(paramTextView1, str, this.mainHandler);
        paramTextView1.setVisibility(0);
        paramTextView1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        paramTextView1.setOnTouchListener(this.touchListener);
        return;
      }
      paramTextView1.setText("");
      paramTextView1.setVisibility(0);
      return;
    case 3: 
      long l = paramUserMessage.getAudioDuration();
      paramLinearLayout.setVisibility(0);
      paramTextView1.setVisibility(0);
      paramTextView1.setText("");
      // The duration is followed by a double quote, so 12 shows as 12".
      paramTextView1.setText(String.valueOf(l) + "\"");
      localAudioView.setVisibility(0);
      // The background must be an AnimationDrawable. A recycled row may still be animating for
      // another message, so it is stopped and reset to frame 0.
      AnimationDrawable localAnimationDrawable = (AnimationDrawable)localAudioView.getBackground();
      if (localAnimationDrawable.isRunning())
      {
        localAnimationDrawable.stop();
        localAnimationDrawable.selectDrawable(0);
      }
      // One listener serves both the bubble and the duration text.
      VoicePlayClickListener localVoicePlayClickListener = new VoicePlayClickListener(this, paramInt, localAnimationDrawable, paramUserMessage);
      localContentView.setOnClickListener(localVoicePlayClickListener);
      paramTextView1.setOnClickListener(localVoicePlayClickListener);
      return;
    case 4: 
      ImagePhoto localImagePhoto = PhotoCache.getInstance().getPhoto(paramUserMessage.getFileId());
      paramRelativeLayout.setVisibility(0);
      // With no full bitmap, the position is stored in itemCache under the message id and a
      // placeholder is shown at the max image size.
      if (localImagePhoto.getBitmap() == null)
      {
        this.itemCache.put(paramUserMessage.getMsgId(), Integer.valueOf(paramInt));
        RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)paramImageView1.getLayoutParams();
        localLayoutParams.width = this.imageMaxWidth;
        localLayoutParams.height = this.imageMaxHeight;
        paramImageView1.setLayoutParams(localLayoutParams);
        paramImageView1.setImageResource(ResourceUtil.getResourceId(this.context, "drawable", "im_imsdk_default"));
      }
      else
      {
        RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)paramImageView1.getLayoutParams();
        int j = localImagePhoto.getWidth();
        int k = localImagePhoto.getHeight();
        // The shown size is the photo size times computeScale, truncated: 800 by 600 at 0.25 gives
        // 200 by 150.
        float f = computeScale(j, k);
        int m = (int)(j * f);
        int n = (int)(k * f);
        localLayoutParams.width = m;
        localLayoutParams.height = n;
        paramImageView1.setLayoutParams(localLayoutParams);
        ImageThumbnail localImageThumbnail = PhotoCache.getInstance().getThumbnail(paramUserMessage.getFileId(), m, n);
        if ((localImageThumbnail != null) && (localImageThumbnail.getBitmap() != null))
        {
          paramImageView1.setImageBitmap(localImageThumbnail.getBitmap());
          // A thumbnail hit counts as fully loaded, so the status is updated with 100.
          updateSendStatus(paramInt, paramTextView2, 100, paramView, paramImageView2, paramInt1, localView);
        }
        else
        {
          this.itemCache.put(paramUserMessage.getMsgId(), Integer.valueOf(paramInt));
          RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams)paramImageView1.getLayoutParams();
          localLayoutParams1.width = this.imageMaxWidth;
          localLayoutParams1.height = this.imageMaxHeight;
          paramImageView1.setLayoutParams(localLayoutParams1);
          paramImageView1.setImageResource(ResourceUtil.getResourceId(this.context, "drawable", "im_imsdk_default"));
        }
      }
      // Attached even over a placeholder; ImagePreviewListener ignores taps while the photo has no
      // bitmap.
      paramImageView1.setOnClickListener(new ImagePreviewListener(this, localImagePhoto));
      return;
    case 19: 
      paramIMCustomRView.setVisibility(0);
      // Without customChatViewInitListener the custom view stays visible but unfilled.
      if (this.customChatViewInitListener != null)
      {
        this.customChatViewInitListener.onInitView(paramIMCustomRView, paramUserMessage.getContent(), paramUserMessage.isReceived());
        return;
      }
      break;
    default: 
      Log.e("imsdk", "userMsg.mUserMsgType=" + paramUserMessage.getUserMsgType());
      break;
    }
  }
  
  /**
   * Status 1 shows 100% and the progress view. -1 hides them and shows the resend image tagged
   * with the position. 0 hides them. Any other value changes nothing.
   */
  private void updateSendStatus(int paramInt1, TextView paramTextView1, int paramInt2, View paramView, ImageView paramImageView, int paramInt3, View paramView1)
  {
    if (paramInt3 == 1)
    {
      paramTextView1.setVisibility(0);
      paramView.setVisibility(0);
      paramTextView1.setText("100" + "%");
      return;
    }
    if (paramInt3 == -1)
    {
      paramTextView1.setVisibility(8);
      paramView.setVisibility(8);
      paramImageView.setVisibility(0);
      paramImageView.setTag(Integer.valueOf(paramInt1));
      paramImageView.setImageResource(ResourceUtil.getResourceId(this.context, "drawable", "im_btn_style_resend"));
      paramView1.setVisibility(4);
      return;
    }
    if (paramInt3 == 0)
    {
      paramTextView1.setVisibility(8);
      paramView.setVisibility(8);
    }
  }
  
  // maps each message type to the case label used by bindMessageContent
  private static int[] typeIndexMap()
  {
    // Built on first use and cached. Each entry is guarded so a constant missing from the enum at
    // runtime is skipped. Unlisted ordinals stay 0 and fall to default.
    int[] arrayOfInt = typeIndexCache;
    if (arrayOfInt != null) {
      return arrayOfInt;
    }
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
    typeIndexCache = arrayOfInt;
    return arrayOfInt;
  }
}
