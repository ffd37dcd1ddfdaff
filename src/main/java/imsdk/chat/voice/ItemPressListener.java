/*
 * Callback given the pressed view. BaseChatView's instance hides the keyboard and the emoticon
 * panel.
 */
package imsdk.chat.voice;

import android.view.View;

/**
 * Told when a message bubble is pressed.
 */
public interface ItemPressListener {
	void onPress(View v);
}
