/*
 * Adapts a team chat history into list rows, showing messages in reverse history order with
 * received messages on the left and own messages on the right. getView decides whether the
 * timestamp appears by comparing with the message in the row above. For own messages it also
 * attaches an observer that reloads the history and refreshes the list, then hands the chosen
 * side's views to bindContentView. bindContentView resets the recycled row and fills it by message
 * type: text with emotions, audio with a shared playback listener, or a scaled photo. Send state
 * drives the resend button and the sending view, and for photos it also drives a progress mask
 * through updateSendStatus.
 */
package imsdk.chat.adapter;

import am.imsdk.photo.cache.ImagePhoto;
import am.imsdk.photo.cache.ImageThumbnail;
import am.imsdk.photo.cache.PhotoCache;
import am.imsdk.teamhistory.HistoryManager;
import am.imsdk.teamhistory.TeamChatMsgHistory;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.chat.image.ImageLoader;
import imsdk.chat.voice.ItemPressListener;
import imsdk.chat.config.ChatConfig;
import imsdk.chat.util.ResourceUtil;
import imsdk.chat.util.TimeFormatter;
import imsdk.chat.util.ViewFinder;
import imsdk.data.IMMyself;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import imsdk.views.IMCustomLView;
import imsdk.views.IMCustomRView;
import imsdk.image.round.RoundedImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Row state shared with the click listeners, such as playingPosition, playingAnimation and
 * headPhotoClickListener, is inherited rather than declared here.
 */
public final class MessageListAdapter extends BaseChatAdapter {

    /**
     * Backing history; the row count and every row lookup read it live, so a replaced or refreshed
     * history appears after the next notifyDataSetChanged.
     */
    private TeamChatMsgHistory conversation;

    public MessageListAdapter(Context context, ChatConfig chatConfig, ArrayList<Integer> ids, boolean userNameVisible, boolean userMainPhotoVisible, int userMainPhotoCornerRadius, ItemPressListener itemPressListener, String label, TeamChatMsgHistory conversation) {
        // Layout ids and display options go to the superclass; only the history is kept here.
        super(context, chatConfig, ids, userNameVisible, userMainPhotoVisible, userMainPhotoCornerRadius, itemPressListener);
        this.conversation = conversation;
    }

    /**
     * Replaces the backing history without refreshing; the list redraws only once
     * notifyDataSetChanged is called.
     */
    public final void setConversation(String label, TeamChatMsgHistory conversation) {
        this.conversation = conversation;
    }

    /**
     * Position 0 maps to the last key: with 5 keys, position 0 reads index 4 and position 4 reads
     * index 0.
     */
    @Override
    public final Object getItem(int position) {
        // items are shown in reverse order of the history
        return conversation.getMsgAt(conversation.getKeyCount() - (1 + position));
    }

    @Override
    public final long getItemId(int position) {
        // Row ids are plain positions, so they shift whenever messages are added to the history.
        return position;
    }

    @Override
    public final int getCount() {
        // getItem and getView expect every index from 0 to count - 1 to resolve to a message.
        return conversation.getKeyCount();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no view to recycle; a reused view keeps its previous
        // content, which is why every binding step below sets visibility explicitly.
        if (convertView == null) {
            // Index 0 of ids is the row layout resource. The other indices used below are
            // view ids inside that layout.
            convertView = layoutInflater.inflate(ids.get(0), null);
        }

        if(null == convertView){
            Log.e("im","convertView == null");
            return null;
        }
        // Same reversed index as getItem.
        final TeamMsg item = conversation.getMsgAt(conversation.getKeyCount() - (1 + position));
        // Message of the row above (position - 1), which sits one history index later. With 5 keys
        // and position 2, item is index 2 and lastItem is index 3. For position 0 the test 5 - 0
        // >= 5 holds, so there is none.
        TeamMsg lastItem = (conversation.getKeyCount() - position >= conversation.getKeyCount()) ? null : conversation.getMsgAt(conversation.getKeyCount() - position);

        if(lastItem != null){
            if (item != null && item.getGroupChatMessage() != null && lastItem.getGroupChatMessage() != null) {
                // Each time falls back to the client send time when the server time is 0.
                long serverTime = lastItem.getGroupChatMessage().getServerSendTime() == 0 ? lastItem.getGroupChatMessage().getClientSendTime() : lastItem.getGroupChatMessage().getServerSendTime();
                long serverTimeCurrent = item.getGroupChatMessage().getServerSendTime() == 0 ? item.getGroupChatMessage().getClientSendTime() : item.getGroupChatMessage().getServerSendTime();
                // The time is shown only when both times are known and this message is more than
                // 120 units later than the row above: 1000 then 1121 shows it, 1000 then 1120 does
                // not. The flag is stored on the message and read at the end of getView.
                if(serverTime != 0 && serverTimeCurrent != 0 && serverTimeCurrent > (serverTime + 120)){
                    item.setShowMsgTime(true);
                }else{
                    item.setShowMsgTime(false);
                }
            }
        }else{
            // The top row always shows its time.
            item.setShowMsgTime(true);
        }

        // Only own messages are watched under their message key; received ones are bound without
        // an observer.
        if (!item.isReceived()) {
            // Drops every observer registered under this key before adding the new one, so
            // repeated binds of the same row do not pile up observers for one message.
            DTNotificationCenter.getInstance().removeObservers(item.getMessageKey());
            addRowObserver(item.getMessageKey(), new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // On notification the team's history is rebuilt and its keys are copied into
                    // the current conversation's key list in place. The adapter keeps the same
                    // conversation object while its rows change.
                    TeamChatMsgHistory history = HistoryManager.getInstance().recreateHistory(item.getTeamId());
                    conversation.getMsgKeys().clear();
                    conversation.getMsgKeys().addAll(history.getMsgKeys());
                    notifyDataSetChanged();
                }
            });
        }

        // Indices 1 to 18, 20, 21 and 33 to 37 of ids are views inside the row layout. Views for
        // both sides are looked up on each call because a recycled row may have shown either side.
        TextView viewTvTime = ViewFinder.findView(convertView, ids.get(1)); // 时间显示
        TextView viewTvSYS = ViewFinder.findView(convertView, ids.get(2)); // 系统显示

        ImageView ivLeftAvatar = ViewFinder.findView(convertView, ids.get(3)); // 左侧头像
        ImageView ivLeftResend = ViewFinder.findView(convertView, ids.get(4));
        TextView tvLName = ViewFinder.findView(convertView, ids.get(5)); // 左侧姓名
        TextView viewTvLeft = ViewFinder.findView(convertView, ids.get(6)); // 左侧文字内容
        View viewLeftImageBox = ViewFinder.findView(convertView, ids.get(7)); // 左侧图片框
        TextView viewTvLoadingPercent = ViewFinder.findView(convertView, ids.get(8)); // 进度数值
        View viewLeftMask = ViewFinder.findView(convertView, ids.get(9)); // 进度视图
        ImageView viewIvLeftImage = ViewFinder.findView(convertView, ids.get(10)); // 左侧图片

        ImageView ivRightAvatar = ViewFinder.findView(convertView, ids.get(11)); // 右侧头像
        ImageView ivRightResend = ViewFinder.findView(convertView, ids.get(12));
        TextView tvRName = ViewFinder.findView(convertView, ids.get(13)); // 右侧姓名
        TextView viewTvRight = ViewFinder.findView(convertView, ids.get(14)); // 右侧文字
        View viewRightImageBox = ViewFinder.findView(convertView, ids.get(15)); // 右侧图片框
        TextView viewTvRightLoadingPercent = ViewFinder.findView(convertView, ids.get(16)); // 右侧Loading百分比
        View viewRightMask = ViewFinder.findView(convertView, ids.get(17)); // 右侧进度视图
        ImageView viewIvRightImage = ViewFinder.findView(convertView, ids.get(18)); // 右侧图片

        View viewChatItemLeft = ViewFinder.findView(convertView, ids.get(20)); // 左侧聊天内容背景
        View viewChatItemRight = ViewFinder.findView(convertView, ids.get(21)); // 右侧聊天内容背景

        IMCustomLView customTipsView = ViewFinder.findView(convertView, ids.get(33)); // 自定义提示内容
        IMCustomRView leftCustomView = ViewFinder.findView(convertView, ids.get(34)); // 左边 自定义内容
        IMCustomRView rightCustomView = ViewFinder.findView(convertView, ids.get(35)); // 右边 自定义内容
        LinearLayout leftLayout = ViewFinder.findView(convertView, ids.get(36)); // 左边 背景view
        LinearLayout rightLayout = ViewFinder.findView(convertView, ids.get(37)); // 右边 背景view

        // Time, system text and custom tips start hidden; the branches below show only what this
        // message needs.
        viewTvTime.setVisibility(View.GONE);
        viewTvSYS.setVisibility(View.GONE);
        customTipsView.setVisibility(View.GONE);

        // System messages hide both chat sides and show only the system text, so they get no name,
        // avatar or time.
        if (item.getTeamMsgType() == TeamMsg.TeamMsgType.System) {
            viewChatItemLeft.setVisibility(View.GONE);
            viewChatItemRight.setVisibility(View.GONE);
            viewTvSYS.setText(item.getContent());
            viewTvSYS.setVisibility(View.VISIBLE);
        }
        else {
            TextView tvName;
            ImageView ivAvatar;
            // A value of -1 draws the resend button, 1 may show the sending view, and 0 hides
            // progress. See updateSendStatus.
            int sendStatus = item.getState();
            // Received messages bind into the left-side views, and own ones into the right-side
            // views.
            if (item.isReceived()) {
                viewChatItemRight.setVisibility(View.GONE);
                viewChatItemLeft.setVisibility(View.VISIBLE);
                tvName = tvLName;
                ivAvatar = ivLeftAvatar;
                bindContentView(position, viewTvLeft, leftLayout, viewLeftImageBox, leftCustomView, viewIvLeftImage, viewTvLoadingPercent, viewLeftMask, ivLeftResend, item, sendStatus, convertView);
            } else {
                viewChatItemLeft.setVisibility(View.GONE);
                viewChatItemRight.setVisibility(View.VISIBLE);
                tvName = tvRName;
                ivAvatar = ivRightAvatar;
                bindContentView(position, viewTvRight, rightLayout, viewRightImageBox, rightCustomView, viewIvRightImage, viewTvRightLoadingPercent, viewRightMask, ivRightResend, item, sendStatus, convertView);
            }

            // Both name views change visibility together, but only the active side's view receives
            // text.
            if (this.userNameVisible) {
                tvLName.setVisibility(View.VISIBLE);
                tvRName.setVisibility(View.VISIBLE);
                tvName.setText(item.getFromCustomUserId());
            } else {
                tvLName.setVisibility(View.GONE);
                tvRName.setVisibility(View.GONE);
            }

            if (this.userMainPhotoVisible) {
                ivAvatar.setVisibility(View.VISIBLE);
                // The shadow drawable is set first as a placeholder before any photo load is
                // requested.
                ivAvatar.setImageResource(ResourceUtil.getResourceId(context, "drawable", "im_mini_avatar_shadow"));
                // Corner radius, photo loading and the click listener apply only when the layout
                // uses a RoundedImageView; a plain ImageView keeps the placeholder and gets no
                // listener.
                if (ivAvatar instanceof RoundedImageView) {
                    RoundedImageView roundedImageView = (RoundedImageView)ivAvatar;

                    // Corner Radius
                    roundedImageView.setCornerRadius(userMainPhotoCornerRadius);

                    // Received messages load the sender's main photo and own messages load the
                    // current user's, both requested at 80 by 80.
                    if (item.isReceived()) {
                        ImageLoader.getInstance(context).load(roundedImageView, IMSDKMainPhoto.getFileID(item.getFromCustomUserId()), 80, 80);
                    } else {
                        ImageLoader.getInstance(context).load(roundedImageView, IMSDKMainPhoto.getFileID(IMMyself.getCustomUserID()), 80, 80);
                    }
                    setAvatarClickListener(roundedImageView, item);
                }
            } else {
                ivAvatar.setVisibility(View.GONE);
            }

            // 显示时间
            if(item.isShowMsgTime() && item != null && item.getGroupChatMessage() != null){
                // Same fallback to client time as the gap check above.
                long serverTime = item.getGroupChatMessage().getServerSendTime() == 0 ? item.getGroupChatMessage().getClientSendTime() : item.getGroupChatMessage().getServerSendTime();
                viewTvTime.setVisibility(View.VISIBLE);
                viewTvTime.setText(TimeFormatter.format(serverTime));
            } else {
                viewTvTime.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Each bind installs a new listener that replaces the one a recycled row had, so a tap reports
     * this row's sender.
     */
    private void setAvatarClickListener(RoundedImageView roundedImageView, final TeamMsg item) {
        roundedImageView.setOnClickListener(new AvatarClickListener(this, item));
    }

    /**
     * Binds a row view the same way getView does, but without the time-gap check or the observer.
     * It shows the time only if the message's showMsgTime flag is already set.
     */
    private void bindMessageView(int position, View messageView, final TeamMsg message) {
        TextView tvTime = ViewFinder.findView(messageView, ids.get(1)); // 时间显示
        TextView tvSys = ViewFinder.findView(messageView, ids.get(2)); // 系统显示

        ImageView ivLeftAvatar = ViewFinder.findView(messageView, ids.get(3)); // 左侧头像
        ImageView ivLeftResend = ViewFinder.findView(messageView, ids.get(4));
        TextView tvLName = ViewFinder.findView(messageView, ids.get(5)); // 左侧姓名
        TextView viewTvLeft = ViewFinder.findView(messageView, ids.get(6)); // 左侧文字内容
        View viewLeftImageBox = ViewFinder.findView(messageView, ids.get(7)); // 左侧图片框
        TextView viewTvLoadingPercent = ViewFinder.findView(messageView, ids.get(8)); // 进度数值
        View viewLeftMask = ViewFinder.findView(messageView, ids.get(9)); // 进度视图
        ImageView viewIvLeftImage = ViewFinder.findView(messageView, ids.get(10)); // 左侧图片

        ImageView ivRightAvatar = ViewFinder.findView(messageView, ids.get(11)); // 右侧头像
        ImageView ivRightResend = ViewFinder.findView(messageView, ids.get(12));
        TextView tvRName = ViewFinder.findView(messageView, ids.get(13)); // 右侧姓名
        TextView viewTvRight = ViewFinder.findView(messageView, ids.get(14)); // 右侧文字
        View viewRightImageBox = ViewFinder.findView(messageView, ids.get(15)); // 右侧图片框
        TextView viewTvRightLoadingPercent = ViewFinder.findView(messageView, ids.get(16)); // 右侧Loading百分比
        View viewRightMask = ViewFinder.findView(messageView, ids.get(17)); // 右侧进度视图
        ImageView viewIvRightImage = ViewFinder.findView(messageView, ids.get(18)); // 右侧图片

        View viewChatItemLeft = ViewFinder.findView(messageView, ids.get(20)); // 左侧聊天内容背景
        View viewChatItemRight = ViewFinder.findView(messageView, ids.get(21)); // 右侧聊天内容背景

        IMCustomLView customTipsView = ViewFinder.findView(messageView, ids.get(33)); // 自定义提示内容
        IMCustomRView leftCustomView = ViewFinder.findView(messageView, ids.get(34)); // 左边 自定义内容
        IMCustomRView rightCustomView = ViewFinder.findView(messageView, ids.get(35)); // 右边 自定义内容
        LinearLayout leftLayout = ViewFinder.findView(messageView, ids.get(36)); // 左边 背景view
        LinearLayout rightLayout = ViewFinder.findView(messageView, ids.get(37)); // 右边 背景view

        tvTime.setVisibility(View.GONE);
        tvSys.setVisibility(View.GONE);
        customTipsView.setVisibility(View.GONE);

        if (message.getTeamMsgType() == TeamMsg.TeamMsgType.System) {
            viewChatItemLeft.setVisibility(View.GONE);
            viewChatItemRight.setVisibility(View.GONE);
            tvSys.setText(message.getContent());
            tvSys.setVisibility(View.VISIBLE);
        }
        else {
            TextView tvName;
            ImageView ivAvatar;
            int sendStatus = message.getState();
            if (message.isReceived()) {
                viewChatItemRight.setVisibility(View.GONE);
                viewChatItemLeft.setVisibility(View.VISIBLE);
                tvName = tvLName;
                ivAvatar = ivLeftAvatar;
                bindContentView(position, viewTvLeft, leftLayout, viewLeftImageBox, leftCustomView, viewIvLeftImage, viewTvLoadingPercent, viewLeftMask, ivLeftResend, message, sendStatus, messageView);
            } else {
                viewChatItemLeft.setVisibility(View.GONE);
                viewChatItemRight.setVisibility(View.VISIBLE);
                tvName = tvRName;
                ivAvatar = ivRightAvatar;
                bindContentView(position, viewTvRight, rightLayout, viewRightImageBox, rightCustomView, viewIvRightImage, viewTvRightLoadingPercent, viewRightMask, ivRightResend, message, sendStatus, messageView);
            }

            if (this.userNameVisible) {
                tvLName.setVisibility(View.VISIBLE);
                tvRName.setVisibility(View.VISIBLE);
                tvName.setText(message.getFromCustomUserId());
            } else {
                tvLName.setVisibility(View.GONE);
                tvRName.setVisibility(View.GONE);
            }

            if (this.userMainPhotoVisible) {
                ivAvatar.setVisibility(View.VISIBLE);
                ivAvatar.setImageResource(ResourceUtil.getResourceId(context, "drawable", "im_mini_avatar_shadow"));
                if (ivAvatar instanceof RoundedImageView) {
                    RoundedImageView roundedImageView = (RoundedImageView)ivAvatar;

                    // Corner Radius
                    roundedImageView.setCornerRadius(userMainPhotoCornerRadius);

                    if (message.isReceived()) {
                        ImageLoader.getInstance(context).load(roundedImageView, IMSDKMainPhoto.getFileID(message.getFromCustomUserId()), 80, 80);
                    } else {
                        ImageLoader.getInstance(context).load(roundedImageView, IMSDKMainPhoto.getFileID(IMMyself.getCustomUserID()), 80, 80);
                    }

                    setAvatarClickListener(roundedImageView, message);
                }
            } else {
                ivAvatar.setVisibility(View.GONE);
            }

            // 显示时间
            if(message.isShowMsgTime() && message != null && message.getGroupChatMessage() != null) {
                long serverTime = message.getGroupChatMessage().getServerSendTime() == 0 ? message.getGroupChatMessage().getClientSendTime() : message.getGroupChatMessage().getServerSendTime();
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(TimeFormatter.format(serverTime));
            } else {
                tvTime.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Fills one side of a row: the text, bubble, image, custom, progress, mask and resend views
     * all belong to the side the caller chose. The sending view, click area and audio view are
     * looked up from messageView, using the message's direction to pick the side.
     */
    private void bindContentView(int position, TextView textView, LinearLayout bubble, View imageBox, IMCustomRView customView, ImageView imageView, TextView progressView, View maskView, ImageView resendView, final TeamMsg message, int sendStatus, View messageView) {
        String content = message.getContent();

        // Clears listeners, tags and visibility left by whichever message this recycled row showed
        // before. Without this, for example, an old audio click listener would still fire on a
        // text row.
        textView.setOnTouchListener(null);
        textView.setTag(null);
        textView.setVisibility(View.GONE);
        textView.setOnClickListener(null);
        bubble.setVisibility(View.GONE);
        imageBox.setVisibility(View.GONE);
        customView.setVisibility(View.GONE);
        imageView.setTag(null);
        resendView.setTag(null);
        // Invisible rather than gone keeps the resend button's space in the layout; status -1
        // below shows it again.
        resendView.setVisibility(View.INVISIBLE);
        resendView.setOnClickListener(null);

        // The view at index 19 of ids is shared by both sides and starts invisible, not gone,
        // so the row keeps its space.
        View sendingView = ViewFinder.findView(messageView, ids.get(19));
        sendingView.setVisibility(View.INVISIBLE);

        // Status -1 shows the resend button tagged with the row position. Status 1 shows the
        // sending view, but only for own messages.
        if (sendStatus == -1) {
            resendView.setVisibility(View.VISIBLE);
            resendView.setTag(position);
            resendView.setImageResource(ResourceUtil.getResourceId(context, "drawable", "im_btn_style_resend"));
            sendingView.setVisibility(View.INVISIBLE);
        } else if (sendStatus == 1 && !message.isReceived()) {
            sendingView.setVisibility(View.VISIBLE);
        }

        View viewMessageClick = null;
        View viewVoiceAnimation = null;
        // The click area and the audio animation view are found by resource name on the side that
        // matches the message direction.
        if (message.isReceived()) {
            viewMessageClick = ViewFinder.findView(messageView, ResourceUtil.getResourceId(context, "id", "left_content_p"));
            viewVoiceAnimation = ViewFinder.findView(messageView, ResourceUtil.getResourceId(context, "id", "chatting_item_left_audio"));
        } else {
            viewMessageClick = ViewFinder.findView(messageView, ResourceUtil.getResourceId(context, "id", "right_content_p"));
            viewVoiceAnimation = ViewFinder.findView(messageView, ResourceUtil.getResourceId(context, "id", "chatting_item_right_audio"));
        }

        // Reset on every bind; only the Audio case installs a new click listener and shows the
        // animation.
        viewMessageClick.setOnClickListener(null);
        viewVoiceAnimation.setVisibility(View.GONE);

        switch (message.getTeamMsgType()) {
            case Normal:
                bubble.setVisibility(View.VISIBLE);
                // Non-null text goes through the config's emotion rendering with the main-thread
                // handler and gets the shared touch listener. Null content shows an empty text
                // view without the touch listener.
                if (content != null) {
                    config.showEmotions(textView, content, mainHandler);
                    textView.setVisibility(View.VISIBLE);
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    textView.setOnTouchListener(touchListener);
                    return;
                }
                textView.setText("");
                textView.setVisibility(View.VISIBLE);
                return;
            case Audio: {
                long duration = message.getAudioDuration();
                bubble.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                textView.setText("");
                // The duration is shown as a number followed by a double quote character, so 12
                // renders as 12 and a quote mark.
                textView.setText(duration + "\"");
                viewVoiceAnimation.setVisibility(View.VISIBLE);
                // The cast expects the audio view's background in the layout to be an
                // AnimationDrawable.
                AnimationDrawable background = (AnimationDrawable) viewVoiceAnimation.getBackground();
                // keep the animation of the item being played running
                if (-1 != playingPosition && position == playingPosition) {
                    // Restarts the animation when this view is bound to the row that is currently
                    // playing.
                    background.start();
                } else if (background.isRunning()) {
                    // Any other row is stopped and rewound to frame 0, so an animation started on
                    // a recycled view does not carry over to a different message.
                    background.stop();
                    background.selectDrawable(0);
                }
                // The click area and the text share one listener, so a tap on either toggles the
                // same clip.
                AudioClickListener audioClickListener = new AudioClickListener(this, position, background, message);
                viewMessageClick.setOnClickListener(audioClickListener);
                textView.setOnClickListener(audioClickListener);
                return;
            }
            case Photo: {
                // Looks the photo up by file id; a missing bitmap below is treated as not loaded
                // yet.
                ImagePhoto photo = PhotoCache.getInstance().getPhoto(message.getFileId());
                imageBox.setVisibility(View.VISIBLE);
                // Without a bitmap, the row records the message id and its position in itemCache
                // and shows the default image at the full imageMaxWidth by imageMaxHeight size.
                if (photo.getBitmap() == null) {
                    // placeholder until the photo is loaded
                    itemCache.put(message.getMsgId(), position);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = imageMaxWidth;
                    layoutParams.height = imageMaxHeight;
                    imageView.setLayoutParams(layoutParams);
                    imageView.setImageResource(ResourceUtil.getResourceId(context, "drawable", "im_imsdk_default"));
                    return;
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                int width = photo.getWidth();
                int height = photo.getHeight();
                // computeScale sets the display size. For a 400 by 300 photo and a scale of 0.5
                // the box is 200 by 150, and the int cast truncates, so 301 at 0.5 gives 150.
                float scale = computeScale(width, height);
                int scaledWidth = (int) (width * scale);
                int scaledHeight = (int) (height * scale);
                layoutParams.width = scaledWidth;
                layoutParams.height = scaledHeight;
                imageView.setLayoutParams(layoutParams);
                // The thumbnail is requested at the scaled size; if it is null or has no bitmap,
                // the image view is left unchanged.
                ImageThumbnail thumbnail = PhotoCache.getInstance().getThumbnail(message.getFileId(), scaledWidth, scaledHeight);
                if (thumbnail != null && thumbnail.getBitmap() != null) {
                    imageView.setImageBitmap(thumbnail.getBitmap());
                }
                // Photo rows are the only type that reaches updateSendStatus, so only they show
                // the progress text and the mask.
                updateSendStatus(position, progressView, 100, maskView, resendView, sendStatus, sendingView);
                return;
            }
            default:
                // Other message types are only logged; the row keeps the hidden state set at the
                // top, apart from the send-status views.
                Log.e("im", "teamMsg.mTeamMsgType=" + message.getTeamMsgType());
                break;
        }
    }

    /**
     * Status 1 shows the mask and the progress text at 100%. Status -1 hides both and shows the
     * resend button tagged with the position, and status 0 hides both. Any other value leaves all
     * these views as bindContentView set them.
     */
    private void updateSendStatus(int position
            , TextView progressView
            , int percent
            , View maskView
            , ImageView resendView
            , int sendStatus
            , View sendingView) {
        if (sendStatus == 1) {
            progressView.setVisibility(View.VISIBLE);
            maskView.setVisibility(View.VISIBLE);
            progressView.setText(100 + "%");
            return;
        }
        if (sendStatus == -1) {
            progressView.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            // Repeats the resend setup from bindContentView, so a photo row in failed state ends
            // with the same button, tag and hidden sending view.
            resendView.setVisibility(View.VISIBLE);
            resendView.setTag(position);
            resendView.setImageResource(ResourceUtil.getResourceId(context, "drawable", "im_btn_style_resend"));
            sendingView.setVisibility(View.INVISIBLE);
        } else if (sendStatus == 0) {
            progressView.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            return;
        }
    }

}
