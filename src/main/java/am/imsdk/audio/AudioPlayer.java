/*
 * Plays the audio of a user or team audio message through one shared MediaPlayer. play checks the
 * message type, file ID and local audio item. It then stops and releases any current player,
 * builds a new one, prepares it asynchronously and starts it once prepared. The player and
 * completionListener fields are shared by play, stop and both callbacks. Each callback checks that
 * it came from the current player, so a stale player cannot act on the new one. getAudioDuration
 * turns the message's millisecond duration into whole seconds, with a minimum of 1 second.
 */
package am.imsdk.audio;

import am.imsdk.audio2.AudioItem;
import am.imsdk.audio2.AudioManager;
import am.imsdk.message.base.BaseMessage;
import am.imsdk.message.user.UserMessage;
import am.imsdk.t.DTLog;
import am.imsdk.teammsg.TeamMsg;

import android.media.MediaPlayer;

import java.io.IOException;

import org.json.JSONException;

public final class AudioPlayer {
	private static volatile AudioPlayer instance;

	private AudioPlayer() {
	}

	public static AudioPlayer getInstance() {
		if (instance == null) {
			synchronized (AudioPlayer.class) {
				if (instance == null)
					instance = new AudioPlayer();
			}
		}

		return instance;
	}

	/**
	 * Set on every play call that passes the message checks, even if later checks then return
	 * false.
	 */
	private AudioItem audio;

	private MediaPlayer player;

	private MediaPlayer.OnCompletionListener completionListener;

	/**
	 * Returns true once asynchronous preparation has begun, not when sound starts or ends. A
	 * failure before that point returns false and never calls the listener.
	 */
	public boolean play(final BaseMessage baseMsg, MediaPlayer.OnCompletionListener listener) {
		if (baseMsg instanceof UserMessage) {
			UserMessage userMsg = (UserMessage) baseMsg;
			if (userMsg.getUserMsgType() != UserMessage.UserMsgType.Audio) {
				DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio"
						+ ",userMsg.mUserMsgType=" + userMsg.getUserMsgType());
				return false;
			}
		} else if ((baseMsg instanceof TeamMsg)) {
			TeamMsg teamMsg = (TeamMsg) baseMsg;
			if (teamMsg.getTeamMsgType() != TeamMsg.TeamMsgType.Audio) {
				DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Audio");
				return false;
			}
		} else {
			DTLog.e("!(baseMsg instanceof IMTeamMsg)");
			return false;
		}

		String fileID = baseMsg.getFileId();
		if (!ParamJudge.isFileIDLegal(fileID)) {
			DTLog.e("!IMParamJudge.isFileIDLegal(fileID)");
			return false;
		}
		audio = AudioManager.getInstance().getAudio(fileID);

		if (audio == null) {
			DTLog.e("mAudio == null");
			return false;
		}

		if (audio.getData() == null) {
			DTLog.e("mAudio.mBuffer == null");
			return false;
		}

		if (!audio.exists()) {
			DTLog.e("!mAudio.isLocalFileExist()");
			return false;
		}

		if (audio.getData().length == 0) {
			DTLog.e("mAudio.mBuffer.length == 0");
			return false;
		}

		// Stops any current playback first, so only one player exists at a time. stop throws
		// IllegalStateException in some player states; that error is ignored so release still
		// runs.
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
			}
			player.release();
			player = null;
		}

		player = new MediaPlayer();
		// Kept in a field so that stop can clear it and stopped playback never reaches the caller.
		completionListener = listener;

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (player != mp)
					return;
				if (completionListener != null) {
					completionListener.onCompletion(player);
				}
				// The caller's listener runs before release, so it gets a player that is still
				// usable. Clearing both fields afterwards lets the next play call start clean.
				player.release();
				player = null;
				completionListener = null;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				if (player != mp) {
					DTLog.e("mMediaPlayer != mp");
					return;
				}
				player.start();
			}
		});

		try {
			player.setDataSource(audio.getFilePath());
			// Returns at once; start is called only from the onPrepared callback above.
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			DTLog.e("mMediaPlayer.setDataSource error! dataSource=" + audio.getFilePath());
			// The new player is released and play returns false; neither callback will fire for
			// it.
			player.release();
			return false;
		} catch (SecurityException e) {
			e.printStackTrace();
			DTLog.e("mMediaPlayer.setDataSource error! dataSource=" + audio.getFilePath());
			player.release();
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			DTLog.e("mMediaPlayer.setDataSource error! dataSource=" + audio.getFilePath());
			player.release();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			DTLog.e("mMediaPlayer.setDataSource error! dataSource=" + audio.getFilePath());
			player.release();
			return false;
		}

		return true;
	}

	/**
	 * Also clears completionListener, so a stopped message never reports completion.
	 */
	public void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
			}
			player.release();
			player = null;
			completionListener = null;
		}
	}

	/**
	 * 根据 IMBaseMsg 获取语音时长（秒）。
	 * 返回0表示不是语音消息或内容为空。
	 */
	private static long getAudioDuration(BaseMessage baseMsg) {
		long audioDuration;

		if (baseMsg instanceof UserMessage) {
			UserMessage userMsg = (UserMessage) baseMsg;

			if (userMsg.getUserMsgType() != UserMessage.UserMsgType.Audio) {
				DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio"
						+ " , userMsg.mUserMsgType=" + userMsg.getUserMsgType());
				return 0;
			}
		} else if ((baseMsg instanceof TeamMsg)) {
			TeamMsg teamMsg = (TeamMsg) baseMsg;

			if (teamMsg.getTeamMsgType() != TeamMsg.TeamMsgType.Audio) {
				DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Audio"
						+ " , teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
				return 0;
			}
		} else {
			DTLog.e("!(baseMsg instanceof IMTeamMsg)");
			return 0;
		}

		if ((baseMsg.getContent() == null) || (baseMsg.getContent().length() == 0)) {
			DTLog.e("baseMsg.mContent is null");
			return 0;
		}

		try {
			audioDuration = baseMsg.getExtraData().getLong("durationInMilliseconds");
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("baseMsg.getExtraData().getLong error!"
					+ " baseMsg.getExtraData()=" + baseMsg.getExtraData());
			audioDuration = 0;
		}

		// Integer division drops the remainder: 2500 ms gives 2, and 400 ms gives 0, which the
		// next step raises to 1. A missing or non-numeric duration key also ends up as 1 second.
		audioDuration /= 1000;

		if (audioDuration == 0) {
			audioDuration = 1;
		}

		return audioDuration;
	}
}
