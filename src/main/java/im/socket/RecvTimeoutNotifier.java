package im.socket;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports NoRecv for a command whose reply will no longer be matched. commonFailedListener, if set,
 * replaces onRecvTimeout.
 */
final class RecvTimeoutNotifier implements Runnable {
	private final Command command;
	RecvTimeoutNotifier(DTSocket owner, Command command) {
		this.command = command;
	}

	public final void run() {
		if (command.commonFailedListener != null) {
			try {
				command.commonFailedListener.onCommonFailed(Command.CommonErrorInfo.NoRecv,
						0, new JSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("cmd.mOnCommonFailedListener.onCommonFailed error!");
			}
		} else {
			command.onRecvTimeout();
		}
	}
}
