/*
 * Toggles voice playback for one audio row through fields shared on the adapter. A tap on the
 * playing position stops the player and clears that state. A tap on any other row starts this
 * row's animation, stops the previous one and plays the message, and completion clears the state
 * again.
 */
package imsdk.chat.adapter;

import am.imsdk.audio.AudioPlayer;
import am.imsdk.message.user.UserMessage;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

/**
 * playingPosition holds the playing row, -1 for none, and playingAnimation holds that row's
 * drawable.
 */
final class VoicePlayClickListener
  implements View.OnClickListener
{
  private ChatListAdapter adapter;
  private final int position;
  private final AnimationDrawable drawable;
  private final UserMessage message;
  
  VoicePlayClickListener(ChatListAdapter adapter, int position, AnimationDrawable drawable, UserMessage message)
  {
    this.adapter = adapter;
    this.position = position;
    this.drawable = drawable;
    this.message = message;
  }
  
  public final void onClick(View view)
  {
    // Matching is by list position, so after the list changes, a tap on whatever row now sits at
    // that position stops playback.
    if (this.position == this.adapter.playingPosition)
    {
      AudioPlayer.getInstance().stop();
      if ((this.drawable != null) && (this.drawable.isRunning()))
      {
        this.drawable.stop();
        this.drawable.selectDrawable(0);
        this.adapter.playingAnimation = null;
      }
      this.adapter.playingPosition = -1;
      return;
    }
    this.adapter.playingPosition = this.position;
    this.drawable.start();
    if ((this.adapter.playingAnimation != null) && (this.adapter.playingAnimation.isRunning()))
    {
      this.adapter.playingAnimation.stop();
      this.adapter.playingAnimation.selectDrawable(0);
    }
    // Recorded so that a tap on another row, or completion, can stop and reset it.
    this.adapter.playingAnimation = this.drawable;
    AudioPlayer.getInstance().play(this.message, new MediaPlayer.OnCompletionListener()
    {
      public final void onCompletion(MediaPlayer mp)
      {
        // Completion rewinds to frame 0 and clears both shared fields, whichever row holds them by
        // then.
        VoicePlayClickListener.this.drawable.stop();
        VoicePlayClickListener.this.drawable.selectDrawable(0);
        VoicePlayClickListener.this.adapter.playingAnimation = null;
        VoicePlayClickListener.this.adapter.playingPosition = -1;
      }
    });
  }
}
