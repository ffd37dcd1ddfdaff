/*
 * Shows feedback while a voice message records. show() resets the volume, registers an observer
 * for "volumeUpdated" with DTNotificationCenter, and displays the dialog. showRecordingState and
 * showCancelState switch between the level picture and the cancel picture. finishRecording removes
 * the observers and dismisses the dialog, so each show should end with it.
 */
package imsdk.chat.voice;

import am.imsdk.t.DTNotificationCenter;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import imsdk.chat.util.ResourceUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * The dialog shown while a voice message records: a level picture that follows "volumeUpdated"
 * (0..100) through frames framePrefix1..framePrefixN, or the cancel picture once the finger leaves
 * the button.
 */
final class VoiceRecordDialog extends Dialog {
	private final String framePrefix;
	private final int frameCount;
	private final ImageView image;
	private final TextView hint;
	private int cancelImageResId;
	/**
	 * While this is true, volume updates are stored but do not redraw, so the cancel picture stays
	 * up.
	 */
	private boolean cancelled;
	private int volume;
	private BaseChatView chatView;

	VoiceRecordDialog(Context context, int themeResId, String framePrefix, int frameCount) {
		super(context, themeResId);
		this.framePrefix = framePrefix;
		this.frameCount = frameCount;
		setContentView(ResourceUtil.getResourceId(context, "layout", "im_voice_record_dialog"));
		image = (ImageView) findViewById(ResourceUtil.getResourceId(context, "id", "im_record_image"));
		hint = (TextView) findViewById(ResourceUtil.getResourceId(context, "id", "im_record_hint"));
		// The default cancel picture is looked up by name; setCancelImageResId can replace it.
		cancelImageResId = ResourceUtil.getResourceId(context, "drawable", "im_record_cancel");
	}

	void setChatView(BaseChatView chatView) {
		this.chatView = chatView;
	}

	void setCancelImageResId(int resId) {
		cancelImageResId = resId;
	}

	@Override
	public void show() {
		volume = 0;
		showRecordingState();
		DTNotificationCenter.getInstance().removeObservers("volumeUpdated");
		DTNotificationCenter.getInstance().addObserver("volumeUpdated", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// Payloads that are not numbers are ignored, and the last volume is kept.
				if (data instanceof Number) {
					volume = ((Number) data).intValue();
					if (!cancelled) {
						showRecordingState();
					}
				}
			}
		});
		super.show();
	}

	void showRecordingState() {
		// Resetting the flag means that moving back onto the button brings the level display back.
		cancelled = false;
		// Clamps the volume to 0..100 and maps it to frames 1..frameCount. With 7 frames, 0 gives
		// 1, 50 gives 1 + 350/101 = 4, and 100 gives 1 + 700/101 = 7.
		int frame = 1 + Math.max(0, Math.min(100, volume)) * frameCount / 101;
		// The drawable is looked up by prefix plus number. A missing name resolves to id 0.
		image.setImageResource(ResourceUtil.getResourceId(getContext(), "drawable", framePrefix + frame));
		hint.setText(ResourceUtil.getResourceId(getContext(), "string", "im_voice_hint_cancel"));
	}

	void showCancelState() {
		cancelled = true;
		image.setImageResource(cancelImageResId);
		hint.setText(ResourceUtil.getResourceId(getContext(), "string", "im_voice_hint_release"));
	}

	boolean isRecordingCancelled() {
		return cancelled;
	}

	void finishRecording() {
		DTNotificationCenter.getInstance().removeObservers("volumeUpdated");
		dismiss();
	}
}
