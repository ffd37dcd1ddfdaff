package im.socket;

import am.client.core.app.env.AppEnv;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

final class SendFailureHandler implements Runnable {
	final DTSocket owner;
	private final Command command;
	/** The send thread that failed; the handler is created on it. */
	private final Thread sendThread = Thread.currentThread();
	SendFailureHandler(DTSocket owner, Command command) {
		this.owner = owner;
		this.command = command;
	}

	/**
	 * Runs on the main thread after SendIMSDK fails. Commands from another user are ignored.
	 * Otherwise commonFailedListener, if set, receives SendFailed instead of onSendFailed being called.
	 */
	public final void run() {
		if (command.getSenderUID() != owner.mUID) {
			return;
		}

		if (command.commonFailedListener != null) {
			try {
				command.commonFailedListener.onCommonFailed(
						Command.CommonErrorInfo.SendFailed, 0, new JSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("finalCmd.mOnCommonFailedListener.onCommonFailed error!");
				return;
			}
		} else {
			command.onSendFailed();
		}

		synchronized (owner.mLock) {
			if (owner.mSendThread == null || owner.mSendThread.isCanceled()
					|| owner.mSendThread != sendThread) {
				return;
			}
			if (owner.mSendThread != sendThread) {
				return;
			}
			if (owner.mSendThread.isCanceled()) {
				return;
			}

			AppEnv.getMainHandler().post(new Runnable() {
				public void run() {
					owner.reconnect();
				}
			});
		}
	}
}
