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
	private long lastReleaseTime = 0;
	private BaseChatView chatInput;
	private float downX;
	private float downY;
	private Rect visibleRect;

	RecordTouchListener(BaseChatView baseChatView) {
		this.chatInput = baseChatView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final boolean onTouch(View view, final MotionEvent event) {
		// 防止按钮在500毫秒之内被重复点击
		if (System.currentTimeMillis() - this.lastReleaseTime < 500) {
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.visibleRect = new Rect();
			view.getLocalVisibleRect(this.visibleRect);
			this.downX = event.getX();
			this.downY = event.getY();

			if (this.chatInput.mRecordBtnImageResId > 0) {
				this.chatInput.mRecordBtn.setImageResource(this.chatInput.mRecordBtnImageResId);
			} else {
				this.chatInput.mRecordBtn.setText(this.chatInput.mActivityReference.get().getString(ResourceUtil.getResourceId(this.chatInput.mActivityReference.get(), "string", "str_voice_up")));
			}

			// setBackground exists only from API 16. Older versions need the deprecated call.
			if (android.os.Build.VERSION.SDK_INT < 16) {
				this.chatInput.mRecordBtn.setBackgroundDrawable(this.chatInput.getResources().getDrawable(ResourceUtil.getResourceId(this.chatInput.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg_pressed")));
			} else {
				this.chatInput.mRecordBtn.setBackground(this.chatInput.getResources().getDrawable(ResourceUtil.getResourceId(this.chatInput.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg_pressed")));
			}

			// The dialog is created once and reused for later presses.
			if (this.chatInput.mVoiceRecordDialog == null) {
				// Falls back to the built-in "im_amp" image set with 3 frames when no custom name
				// is set or it has fewer than 3 frames.
				if (this.chatInput.mRecordingImageName == null || this.chatInput.mRecordingImageNums <= 2) {
					this.chatInput.mVoiceRecordDialog = new VoiceRecordDialog(this.chatInput.mActivityReference.get(), ResourceUtil.getResourceId(this.chatInput.mActivityReference.get(), "style", "custom_dialog_transparent"), "im_amp", 3);
				} else {
					this.chatInput.mVoiceRecordDialog = new VoiceRecordDialog(this.chatInput.mActivityReference.get(), ResourceUtil.getResourceId(this.chatInput.mActivityReference.get(), "style", "custom_dialog_transparent"), this.chatInput.mRecordingImageName, this.chatInput.mRecordingImageNums);
				}
				this.chatInput.mVoiceRecordDialog.setChatView(this.chatInput);
			}

			if (!this.chatInput.onStartRecording()) {
				Log.e("im", "!onStartRecording()");
				return false;
			}
			this.chatInput.mVoiceRecordDialog.show();

			if (!this.chatInput.mVoiceRecordDialog.isShowing()) {
				this.chatInput.mVoiceRecordDialog.show();
			}

			if (this.chatInput.mRecordCancleImageResId > 0) {
				this.chatInput.mVoiceRecordDialog.setCancelImageResId(this.chatInput.mRecordCancleImageResId);
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			this.lastReleaseTime = System.currentTimeMillis();
			DTNotificationCenter.getInstance().removeAllCallbacksAndMessages();

			if (this.chatInput.mRecordBtnImageResId > 0) {
				this.chatInput.mRecordBtn.setImageResource(this.chatInput.mRecordBtnImageResId);
			} else {
				this.chatInput.mRecordBtn.setText(this.chatInput.mActivityReference.get().getString(ResourceUtil.getResourceId(this.chatInput.mActivityReference.get(), "string", "str_voice_press")));
			}

			if (this.chatInput.mRecordBtnBackground >= 0) {
				this.chatInput.mRecordBtn.setBackgroundResource(this.chatInput.mRecordBtnBackground);
			} else {
				if (android.os.Build.VERSION.SDK_INT < 16) {
					this.chatInput.mRecordBtn.setBackgroundDrawable(this.chatInput.getResources().getDrawable(ResourceUtil.getResourceId(this.chatInput.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
				} else {
					this.chatInput.mRecordBtn.setBackground(this.chatInput.getResources().getDrawable(ResourceUtil.getResourceId(this.chatInput.mActivityReference.get(), "drawable", "im_chatting_send_btn_bg")));
				}
			}

			this.chatInput.mVoiceRecordDialog.finishRecording();
			// The recording is sent only if a press started it, the finger was lifted (the gesture
			// was not cancelled), the last touch point is inside the rectangle taken on press, and
			// the dialog was not cancelled. Otherwise it is discarded.
			if ((this.visibleRect == null) || event.getAction() == MotionEvent.ACTION_CANCEL || !this.visibleRect.contains((int) this.downX, (int) this.downY) || this.chatInput.mVoiceRecordDialog.isRecordingCancelled()) {
				// 放弃表发送
				IMMyself.stopRecording(false, 0, null);
			} else {
				IMMyself.stopRecording(true, 10, new IMMyself.OnActionListener() {
					@Override
					public void onSuccess() {
						RecordTouchListener.this.chatInput.mAdapter.notifyDataSetChanged();
						RecordTouchListener.this.chatInput.mListView.setSelection(RecordTouchListener.this.chatInput.mAdapter.getCount() - 1);

						if (RecordTouchListener.this.chatInput.mAdapter.getSendMessageListener() != null && RecordTouchListener.this.chatInput.mCustomUserID != null) {
							// Index 0 is taken to be the recording just sent to this user.
							IMChatMessage message = IMMyselfLocalChatMessageHistory.getChatMessage(RecordTouchListener.this.chatInput.mCustomUserID, 0);
							RecordTouchListener.this.chatInput.mAdapter.getSendMessageListener().onSendRecordingSuccess(message.getFileId(), message.getMessageId(), RecordTouchListener.this.chatInput.mCustomUserID, message.getServerSendTime());
						}
					}

					@Override
					public void onFailure(String msg) {
						if (RecordTouchListener.this.chatInput.mAdapter.getSendMessageListener() != null) {
							RecordTouchListener.this.chatInput.mAdapter.getSendMessageListener().onSendError(msg);
						}
					}
				});
			}

			// Clearing the rectangle stops later moves from toggling the dialog until the next
			// press. It also makes a release without a press discard the recording.
			this.visibleRect = null;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// These are overwritten on every move, so the release check uses where the finger last
			// was, not where it first pressed.
			this.downX = event.getX();
			this.downY = event.getY();

			if (this.visibleRect != null) {
				if (this.visibleRect.contains((int) this.downX, (int) this.downY)) {
					if (this.chatInput.mVoiceRecordDialog != null) {
						this.chatInput.mVoiceRecordDialog.showRecordingState();
					}
				} else {
					if (this.chatInput.mVoiceRecordDialog != null) {
						this.chatInput.mVoiceRecordDialog.showCancelState();
					}
				}
			}

		}
		return false;
	}
}
