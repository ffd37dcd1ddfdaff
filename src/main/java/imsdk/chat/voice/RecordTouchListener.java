/*
 * Runs press-and-hold voice recording from touch events on a BaseChatView's record button. A press
 * stores the button's visible rectangle and the touch point, restyles the button, creates the
 * VoiceRecordDialog on first use, starts recording and shows the dialog. Moves switch the dialog
 * between recording and cancel state depending on whether the finger is inside that rectangle.
 * Release or cancel restores the button and sends or discards through IMMyself.stopRecording. The
 * rectangle is shared across events: it is set on press and cleared after release.
 */
package imsdk.chat.voice;

import am.imsdk.t.DTNotificationCenter;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import imsdk.chat.util.ResourceUtil;
import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;

/**
 * Press-and-hold voice recording: press starts recording, moving shows the recording or cancel
 * state, release sends or discards, and a cancelled touch discards.
 */
final class RecordTouchListener implements View.OnTouchListener {
	/**
	 * Time of the last up or cancel. It starts at 0, so the first touch passes the 500 ms check.
	 */
	private long lastReleaseTime = 0;
	private BaseChatView chatView;
	/**
	 * Latest point in view-local coordinates, updated on down and move. Release tests this stored
	 * point, not the up event's own coordinates.
	 */
	private float touchX;
	private float touchY;
	/**
	 * Non-null only between an accepted press and its release.
	 */
	private Rect visibleRect;

	RecordTouchListener(BaseChatView baseChatView) {
		this.chatView = baseChatView;
	}

	/**
	 * Covers setBackgroundDrawable and Resources.getDrawable(int) below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final boolean onTouch(View view, final MotionEvent event) {
		// 防止按钮在500毫秒之内被重复点击
		if (System.currentTimeMillis() - this.lastReleaseTime < 500) {
			// Returning true claims the event, so a too-early press is swallowed without starting
			// anything.
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.visibleRect = new Rect();
			// getLocalVisibleRect uses the view's own coordinates, as getX/getY do, so contains()
			// compares like with like.
			view.getLocalVisibleRect(this.visibleRect);
			this.touchX = event.getX();
			this.touchY = event.getY();

			// A positive custom image id replaces the text label. Otherwise the label is set to
			// the string resource looked up by name.
			if (this.chatView.mRecordBtnImageResId > 0) {
				this.chatView.mRecordBtn.setImageResource(this.chatView.mRecordBtnImageResId);
			} else {
				this.chatView.mRecordBtn.setText(this.chatView.mActivityReference.get().getString(ResourceUtil.getResourceId(this.chatView.mActivityReference.get(), "string", "str_voice_up")));
			}

			// setBackground exists only from API 16, so older devices take the deprecated call.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				this.chatView.mRecordBtn.setBackgroundDrawable(this.chatView.getResources().getDrawable(ResourceUtil.getResourceId(this.chatView.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg_pressed")));
			} else {
				this.chatView.mRecordBtn.setBackground(this.chatView.getResources().getDrawable(ResourceUtil.getResourceId(this.chatView.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg_pressed")));
			}

			// The dialog is created once and kept on chatView. The default "im_amp" pair is used
			// unless a custom name is set and the number is above 2.
			if (this.chatView.mVoiceRecordDialog == null) {
				if (this.chatView.mRecordingImageName == null || this.chatView.mRecordingImageNums <= 2) {
					this.chatView.mVoiceRecordDialog = new VoiceRecordDialog(this.chatView.mActivityReference.get(), ResourceUtil.getResourceId(this.chatView.mActivityReference.get(), "style", "custom_dialog_transparent"), "im_amp", 3);
				} else {
					this.chatView.mVoiceRecordDialog = new VoiceRecordDialog(this.chatView.mActivityReference.get(), ResourceUtil.getResourceId(this.chatView.mActivityReference.get(), "style", "custom_dialog_transparent"), this.chatView.mRecordingImageName, this.chatView.mRecordingImageNums);
				}
				this.chatView.mVoiceRecordDialog.setChatView(this.chatView);
			}

			// If recording cannot start, the dialog is not shown.
			if (!this.chatView.onStartRecording()) {
				Log.e("im", "!onStartRecording()");
				return false;
			}
			this.chatView.mVoiceRecordDialog.show();

			if (!this.chatView.mVoiceRecordDialog.isShowing()) {
				this.chatView.mVoiceRecordDialog.show();
			}

			// The cancel image is only overridden for a positive id.
			if (this.chatView.mRecordCancelImageResId > 0) {
				this.chatView.mVoiceRecordDialog.setCancelImageResId(this.chatView.mRecordCancelImageResId);
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Set on both up and cancel, which opens the 500 ms window.
			this.lastReleaseTime = System.currentTimeMillis();
			DTNotificationCenter.getInstance().removeAllCallbacksAndMessages();

			if (this.chatView.mRecordBtnImageResId > 0) {
				this.chatView.mRecordBtn.setImageResource(this.chatView.mRecordBtnImageResId);
			} else {
				this.chatView.mRecordBtn.setText(this.chatView.mActivityReference.get().getString(ResourceUtil.getResourceId(this.chatView.mActivityReference.get(), "string", "str_voice_press")));
			}

			// Any id of 0 or more is used as the custom background.
			if (this.chatView.mRecordBtnBackground >= 0) {
				this.chatView.mRecordBtn.setBackgroundResource(this.chatView.mRecordBtnBackground);
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					this.chatView.mRecordBtn.setBackgroundDrawable(this.chatView.getResources().getDrawable(ResourceUtil.getResourceId(this.chatView.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
				} else {
					this.chatView.mRecordBtn.setBackground(this.chatView.getResources().getDrawable(ResourceUtil.getResourceId(this.chatView.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
				}
			}

			// Called before the send decision, which then reads isRecordingCancelled() from the
			// same dialog.
			this.chatView.mVoiceRecordDialog.finishRecording();
			// The recording is sent only if a press started it, the finger was lifted (the gesture
			// was not cancelled), the last touch point is inside the rectangle taken on press, and
			// the dialog was not cancelled. Otherwise it is discarded.
			if ((this.visibleRect == null) || event.getAction() == MotionEvent.ACTION_CANCEL || !this.visibleRect.contains((int) this.touchX, (int) this.touchY) || this.chatView.mVoiceRecordDialog.isRecordingCancelled()) {
				// 放弃表发送
				IMMyself.stopRecording(false, 0, null);
			} else {
				// With a rect of (0,0)-(200,100), a last point of (150,40) sends. After sliding up
				// to (150,-20) the recording is discarded, because contains() needs top <= y <
				// bottom.
				IMMyself.stopRecording(true, 10, new IMMyself.OnActionListener() {
					@Override
					public void onSuccess() {
						// Refreshes the list and scrolls to its last row.
						RecordTouchListener.this.chatView.mAdapter.notifyDataSetChanged();
						RecordTouchListener.this.chatView.mListView.setSelection(RecordTouchListener.this.chatView.mAdapter.getCount() - 1);

						if (RecordTouchListener.this.chatView.mAdapter.getSendMessageListener() != null && RecordTouchListener.this.chatView.mCustomUserID != null) {
							// Only when both a listener and a user id are set, the message at
							// index 0 of that user's local history supplies the ids passed on.
							IMChatMessage message = IMMyselfLocalChatMessageHistory.getChatMessage(RecordTouchListener.this.chatView.mCustomUserID, 0);
							RecordTouchListener.this.chatView.mAdapter.getSendMessageListener().onSendRecordingSuccess(message.getFileId(), message.getMessageId(), RecordTouchListener.this.chatView.mCustomUserID, message.getServerSendTime());
						}
					}

					@Override
					public void onFailure(String msg) {
						// Without a listener, the failure message goes nowhere.
						if (RecordTouchListener.this.chatView.mAdapter.getSendMessageListener() != null) {
							RecordTouchListener.this.chatView.mAdapter.getSendMessageListener().onSendError(msg);
						}
					}
				});
			}

			// Clearing it makes later moves store coordinates only, until the next press sets it
			// again.
			this.visibleRect = null;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			this.touchX = event.getX();
			this.touchY = event.getY();

			// Before an accepted press, nothing else happens.
			if (this.visibleRect != null) {
				if (this.visibleRect.contains((int) this.touchX, (int) this.touchY)) {
					if (this.chatView.mVoiceRecordDialog != null) {
						this.chatView.mVoiceRecordDialog.showRecordingState();
					}
				} else {
					if (this.chatView.mVoiceRecordDialog != null) {
						this.chatView.mVoiceRecordDialog.showCancelState();
					}
				}
			}

		}
		// Every path after the debounce check returns false.
		return false;
	}
}
