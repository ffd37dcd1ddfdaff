/*
 * Every audio row gets its own listener, but all of them share the adapter's playingPosition and
 * playingAnimation. A click on another row takes both fields over before it starts the new clip.
 * The completion callback clears both fields when the clip ends.
 */
package imsdk.chat.adapter;

import am.imsdk.audio.AudioPlayer;
import am.imsdk.teammsg.TeamMsg;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

/**
 * Toggles audio playback for one row. The adapter's playingPosition is the single playing row,
 * or -1 when none.
 */
final class AudioClickListener implements android.view.View.OnClickListener {

    private MessageListAdapter adapter;

    private final int position;
    private final AnimationDrawable background;
    private final TeamMsg item;

    AudioClickListener(MessageListAdapter adapter, int position, AnimationDrawable background, TeamMsg item) {
        this.adapter = adapter;
        this.position = position;
        this.background = background;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (position == adapter.playingPosition) {
            AudioPlayer.getInstance().stop();
            if (background != null && background.isRunning()) {
                background.stop();
                background.selectDrawable(0);
                adapter.playingAnimation = null;
            }
            adapter.playingPosition = -1;
        } else {
            adapter.playingPosition = position;

            background.start();

            // Stops the previously playing row's animation and rewinds it to frame 0 before this
            // row's drawable replaces it, so only one row animates.
            if (adapter.playingAnimation != null && adapter.playingAnimation.isRunning()) {
                adapter.playingAnimation.stop();
                adapter.playingAnimation.selectDrawable(0);
            }
            adapter.playingAnimation = background;
            // Completion resets the shared state, so a later click on this row starts playback
            // again instead of stopping it.
            AudioPlayer.getInstance().play(item, new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    background.stop();
                    background.selectDrawable(0);
                    adapter.playingAnimation = null;
                    adapter.playingPosition = -1;
                }
            });
        }
    }
}
