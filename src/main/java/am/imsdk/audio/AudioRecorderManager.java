/*
 * Records AMR voice clips from the microphone on Android and can send each clip to one user or one
 * group. A singleton manager keeps a list of recorders. Each start stops the audio player, stops
 * any earlier recorder without sending, and adds the new recorder only if it started. While a
 * recorder runs, a main-handler task reports a 0–100 volume level every 200 ms as a
 * "volumeUpdated" notification and adds 200 to the clip duration. When stop asks to send, the
 * recorder polls every 300 ms until the file loads, sends it, and reports the outcome through
 * RecordCallback.
 */
package am.imsdk.audio;

import am.client.core.app.env.AppEnv;
import am.imsdk.audio2.AudioItem;
import am.imsdk.audio2.AudioManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.media.MediaRecorder;
import android.os.Build;

import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class AudioRecorderManager {

	/**
	 * Raw list of AudioRecorder objects; the start methods clear it before adding one, and
	 * stopRecording expects exactly one entry.
	 */
	private ArrayList recorders;
	
	
	/**
	 * Passed to stop; this class calls onSuccess or onFailure from the send result and onTimeout
	 * when the recorded file never loads.
	 */
	public static interface RecordCallback {
		public void onSuccess();
		public void onFailure();
		public void onCancel();
		public void onTimeout();
	}
	
	
	/**
	 * One recording session; isSending is true while a send is pending and isOver marks the
	 * session as finished, so each send outcome reaches the listener at most once.
	 */
	static final class AudioRecorder {
		
		private AudioItem audioFile;
		private MediaRecorder mediaRecorder;
		/**
		 * Approximate length in milliseconds, counted in 200 ms steps by volumeUpdateTask and
		 * passed to the send call.
		 */
		private long duration;
		boolean isOver;  //是否走完了所有流程，无论成功或失败
		boolean isSending; // 是否正在发送消息
		private String toCustomUserId;
		private String toGroupId;
		private boolean needSend;
		/**
		 * Counts failed load attempts in checkFileReadyTask and is never reset, so the retry limit
		 * covers the whole session.
		 */
		private int readTryTimes; // audio读取尝试次数
		RecordCallback listener;
		private long elapsedTime;
		/**
		 * Replaced only by a positive value given to stop; also sets the file polling limit and is
		 * passed to the send call.
		 */
		private long maxDuration = 10; //录制允许的最大时长

		public AudioRecorder() {
			this.isOver = false;
			this.isSending = false;
		}
		
		/**
		 * The volume task is queued before recording starts; if startRecording fails, the task
		 * finds a null recorder and stops rescheduling.
		 */
		private boolean startToUser(String customUserId) {
			if (!ParamJudge.isCustomUserIDLegal(customUserId)) {
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(toCustomUserID) , toCustomUserID="+customUserId);
				return false;
			}
			
			AppEnv.getMainHandler().postDelayed(volumeUpdateTask, 200);
			this.toCustomUserId = customUserId;
			
			return this.startRecording();
		}
		
		private boolean startToGroup(String groupId) {
			if (!ParamJudge.isGroupIDLegal(groupId)) {
				DTLog.e("!IMParamJudge.isGroupIDLegal(toGroupID), toGroupID="+groupId);
				return false;
			}
			
			AppEnv.getMainHandler().postDelayed(volumeUpdateTask, 200);
			this.toGroupId = groupId;
			
			return this.startRecording();
		}

		/**
		 * Needs a legal target and no existing MediaRecorder, then records microphone input as
		 * AMR_NB into a newly created audio file.
		 */
		private boolean startRecording() {
			if (!ParamJudge.isCustomUserIDLegal(this.toCustomUserId) && !ParamJudge.isGroupIDLegal(this.toGroupId)) {
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(mToCustomUserID) && !IMParamJudge.isGroupIDLegal(mToGroupID)"
						+ " , mToCustomUserID="+this.toCustomUserId+" mToGroupID="+this.toGroupId);
				return false;
			}
			
			// Refuses a second start on the same session, which would otherwise replace a recorder
			// that is still running.
			if (this.mediaRecorder != null) {
				DTLog.e("mMediaRecorder != null");
				return false;
			}

			this.mediaRecorder = new MediaRecorder();
			this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			
			// API levels above 9 use the AMR_NB output format; older levels use RAW_AMR.
			if (Build.VERSION.SDK_INT > 9) {
				this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			} else {
				this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			}
			
			this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			
			this.audioFile = AudioManager.getInstance().createAudio(null);
			this.mediaRecorder.setOutputFile(this.audioFile.getFilePath());
			this.mediaRecorder.setOnErrorListener(null);
			
			// If prepare fails, the recorder is released and nulled so the volume task stops, and
			// false is returned.
			try {
				this.mediaRecorder.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				DTLog.e("mMediaRecorder.prepare error!");
				this.mediaRecorder.release();
				this.mediaRecorder = null;

				return false;
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("mMediaRecorder.prepare error!");
				this.mediaRecorder.release();
				this.mediaRecorder = null;

				return false;
			}
			
			this.mediaRecorder.start();
			
			return true;
		}

		/**
		 * A maxDuration of 0 or less keeps the current value, which defaults to 10. If the output
		 * file is missing, or the MediaRecorder fails to stop, it is released and this returns false.
		 */
		public final boolean stop(boolean needSend, long maxDuration, RecordCallback listener, long elapsedMillis) {
			// The listener is stored before the checks so that later send and timeout callbacks
			// use it.
			this.listener = listener;
			if (maxDuration > 0) {
				this.maxDuration = maxDuration;
			}
			
			if (!this.audioFile.exists()) {
				DTLog.e("!mAudio.isLocalFileExist()");
				this.mediaRecorder.release();
				this.mediaRecorder = null;
				return false;
			}

			this.needSend = needSend;

			try {
				this.mediaRecorder.stop();
				this.mediaRecorder.release();
				this.mediaRecorder = null;
				
				// Without sending, the session ends here; setting isOver makes any later
				// sendIfNeeded call return at once.
				if (!this.needSend) {
					this.isOver = true;
					return true;
				}
				
				// Sending does not start here; checkFileReadyTask first retries loading the file
				// every 300 ms.
				AppEnv.getMainHandler().postDelayed(this.checkFileReadyTask, 300);
			} catch (Exception e) {
				// stop() throws when nothing was recorded yet; nothing is sent then.
				this.mediaRecorder.release();
				this.mediaRecorder = null;
				return false;
			}

			return true;
		}
		
		private Runnable checkFileReadyTask = new Runnable() {

			@Override
			public void run() {
				// 先echo出audio的信息，确定audio信息是完整的
				if (!audioFile.load()) {
					readTryTimes++;
					
					// Integer arithmetic: with the default of 10 the limit is 33, so the 34th
					// failed load, about 10 s after stop, fires onTimeout; with 1 the limit is 3.
					long maxCount = maxDuration > 0 ? maxDuration * 10 / 3 : 3;
					if (readTryTimes > maxCount) {
						DTLog.e("mAudioReadTryTimes > maxCount , mAudioReadTryTimes="+readTryTimes+" maxCount="+maxCount);

						if (listener != null) {
							listener.onTimeout();
						}

						return;
					}

					AppEnv.getMainHandler().postDelayed(checkFileReadyTask, 300);
					
					return;
				}

				// The file loaded, so control passes to sendIfNeeded.
				sendIfNeeded();
			}
			
		};
		
		/**
		 * Skips the send if one is already pending, the session is over, or sending was not
		 * requested; a legal user id wins over a group id.
		 */
		private void sendIfNeeded() {
			if (this.isSending || this.isOver) {
				DTLog.e("mIsSendingMsg || mIsOver");
				return;
			}
			
			if (!this.needSend) {
				DTLog.e("!mNeedSend");
				return;
			}
			
			if (ParamJudge.isCustomUserIDLegal(this.toCustomUserId)) {
				this.sendToUser();
			} else if (ParamJudge.isGroupIDLegal(this.toGroupId)) {
				this.sendToGroup();
			} else {
				DTLog.e("!IMParamJudge.isGroupIDLegal(mToGroupID),mToGroupID="+this.toGroupId);
			}
		}
		
		/**
		 * Sets isSending before the call so its callbacks are accepted; each callback ends the
		 * session and notifies the listener only once, ignoring a result that arrives after
		 * isOver.
		 */
		private void sendToUser() {
			audioFile.load();
			isSending = true;
			
			IMMyself.sendAudio(audioFile.getData(), toCustomUserId, duration, "AMR_NB", maxDuration, new IMMyself.OnActionProgressListener() {
				
				@Override
				public void onSuccess() {
					if (isOver) {
						DTLog.e("mIsOver");
						return;
					}
					
					if (!isSending) {
						DTLog.e("!mIsSendingMsg");
						return;
					}
					
					isSending = false;
					isOver = true;
					
					if (listener != null) {
						listener.onSuccess();
					}
				}
				
				@Override
				public void onProgress(double progress) {
				}
				
				@Override
				public void onFailure(String data) {
					if (isOver) {
						DTLog.e("mIsOver");
						return;
					}
					
					if (!isSending) {
						DTLog.e("!mIsSendingMsg");
						return;
					}
					
					isSending = false;
					isOver = true;
					
					if (listener != null) {
						listener.onFailure();
					}
				}
			});
		}
		
		/**
		 * Mirrors sendToUser but sends through the group API with the group id.
		 */
		private void sendToGroup() {
			audioFile.load();
			isSending = true;
			
			IMMyselfGroup.sendAudio(audioFile.getData(), toGroupId, duration, "AMR_NB", maxDuration, new IMMyself.OnActionProgressListener() {
				
				@Override
				public void onSuccess() {
					if (isOver) {
						DTLog.e("mIsOver");
						return;
					}
					
					if (!isSending) {
						DTLog.e("!mIsSendingMsg");
						return;
					}
					
					isSending = false;
					isOver = true;
					
					if (listener != null) {
						listener.onSuccess();
					}
				}
				
				@Override
				public void onProgress(double progress) {
				}
				
				@Override
				public void onFailure(String data) {
					if (isOver) {
						DTLog.e("mIsOver");
						return;
					}
					
					if (!isSending) {
						DTLog.e("!mIsSendingMsg");
						return;
					}
					
					isSending = false;
					isOver = true;
					
					if (listener != null) {
						listener.onFailure();
					}
				}
			});
		}
		
		/**
		 * Converts the peak amplitude to 20·log10; for example, 1000 gives 60, and any amplitude
		 * of 1 or less gives 0. Values above 100 are capped.
		 */
		private Runnable volumeUpdateTask = new Runnable() {
			
			@Override
			public void run() {
				// Once stop or a failed start nulls the recorder, the task stops rescheduling
				// itself, which ends both volume reports and duration counting.
				if (mediaRecorder == null) {
					return;
				}
				
				double maxAmplitude = mediaRecorder.getMaxAmplitude();
				double volumeLevel = (maxAmplitude > 1) ? 20 * Math.log10(maxAmplitude) : 0;
				int value = (int)volumeLevel > 100 ? 100 : (int)volumeLevel;
				
				DTNotificationCenter.getInstance().postNotification("volumeUpdated", Integer.valueOf(value));
				
				AppEnv.getMainHandler().postDelayed(volumeUpdateTask, 200);
				// A tick runs every 200 ms from the start, so stopping after 2.1 s leaves duration
				// at 2000 (ten ticks).
				duration += 200;
			}
		};
	}
	
	
	/**
	 * On failure the list stays empty, so a following stopRecording returns false.
	 */
	public final boolean startRecordingToUser(String toCustomUserID) {
		AudioPlayer.getInstance().stop();
		
		if (this.recorders.size() > 0) {
			DTLog.d("mAryAudioRecorders.size() > 0");
			
			for (Iterator iterator = this.recorders.iterator(); iterator.hasNext();) {
				AudioRecorder audioRecorder = (AudioRecorder) iterator.next();
				// Stops without sending, without a listener, and keeps the recorder's own
				// maxDuration.
				audioRecorder.stop(false, 0, null, 0);
			}
		}
		
		this.recorders.clear();
		
		AudioRecorder audioRecorder = new AudioRecorder();
		
		if (!audioRecorder.startToUser(toCustomUserID)) {
			DTLog.e("!audioRecorder.startRecordingToUser(toCustomUserID) , toCustomUserID="+toCustomUserID);
			return false;
		}

		this.recorders.add(audioRecorder);
		
		return true;
	}

	public final boolean startRecordingToGroup(String toGroupID) {
		AudioPlayer.getInstance().stop();
		
		if (this.recorders.size() > 0) {
			DTLog.d("mAryAudioRecorders.size() > 0");
			
			for (Iterator iterator = this.recorders.iterator(); iterator.hasNext();) {
				AudioRecorder audioRecorder = (AudioRecorder) iterator.next();
				audioRecorder.stop(false, 0, null, 0);
			}
		}
		
		this.recorders.clear();
		
		AudioRecorder audioRecorder = new AudioRecorder();
		
		if (!audioRecorder.startToGroup(toGroupID)) {
			DTLog.e("!audioRecorder.startRecordingToGroup(toGroupID) , toGroupID="+toGroupID);
			return false;
		}

		this.recorders.add(audioRecorder);
		
		return true;
	}

	/**
	 * Older recorders are stopped without sending; only the newest gets the caller's arguments,
	 * and the list is cleared whether or not its stop succeeds.
	 */
	public final boolean stopRecording(boolean needSend, long maxDuration, RecordCallback listener, long elapsedMillis) {
		if (this.recorders.size() > 1) {
			DTLog.e("mAryAudioRecorders.size() > 1");
			
			for (int i = 0; i < this.recorders.size() - 1; i++) {
				Object object = this.recorders.get(i);
				
				if (!(object instanceof AudioRecorder)) {
					DTLog.e("!(audioRecorder instanceof IMAudioRecorder)");
					return false;
				}
				
				AudioRecorder audioRecorder = (AudioRecorder)object;
				
				audioRecorder.stop(false, 0, null, 0);
			}
			
			// Removes entries from the front so the newest recorder ends up at index 0.
			while (this.recorders.size() > 1) {
				this.recorders.remove(0);
			}
		}
		
		// An empty list, after a failed start or a second stop, returns false.
		if (this.recorders.size() != 1) {
			DTLog.e("mAryAudioRecorders.size() != 1");
			return false;
		}
		
		Object object = this.recorders.get(0);
		
		if (!(object instanceof AudioRecorder)) {
			DTLog.e("!(audioRecorder instanceof IMAudioRecorder)");
			return false;
		}
		
		AudioRecorder audioRecorder = (AudioRecorder)object;
		
		boolean isStoppedRecording = audioRecorder.stop(needSend, maxDuration, listener, elapsedMillis);
		
		this.recorders.clear();

		return isStoppedRecording;
	}
	
	// ----------------------------- AudioRecorderManager 单例化相关 start ----------------------------------- //
	
	private AudioRecorderManager() {
		this.recorders = new ArrayList();
	}
	
	//volatile 关键字的主要作用就是保证变量的内存可见性，同时禁止指令重排 
	private static volatile AudioRecorderManager instance;
	
	/**
	 * Double-checked locking on the volatile field creates the instance only once, even when
	 * several threads call this at the same time.
	 */
	public static AudioRecorderManager getInstance() {
		if (instance == null) {
			synchronized (AudioRecorderManager.class) {
				if (instance == null) {
					instance = new AudioRecorderManager();
				}
			}
		}

		return instance;
	}
	
	// ----------------------------- AudioRecorderManager 单例化相关 ended ----------------------------------- //
}
