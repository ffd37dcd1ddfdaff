package im.socket;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports SendFailed for a command that was queued but never written. commonFailedListener, if set,
 * replaces onSendFailed. There is no sender UID check here.
 */
final class SendFailureNotifier implements Runnable {
	private final Command command;

	SendFailureNotifier(DTSocket dTSocket, Command command) {
		this.command = command;
	}

	public final void run() {
		if (command.commonFailedListener != null) {
			try {
				command.commonFailedListener.onCommonFailed(Command.CommonErrorInfo.SendFailed,
						0, new JSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("cmd.mOnCommonFailedListener.onCommonFailed error!");
			}
		} else {
			command.onSendFailed();
		}
	}
}
