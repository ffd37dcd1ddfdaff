/*
 * Delivers one matched server reply to its command on the main thread. A reply is dropped if the
 * holder has no command or the command's sender UID no longer equals the socket's current UID. A
 * positive errorCode goes to commonFailedListener as RecvError or, when that listener is unset, to
 * onRecvError. Otherwise onRecv runs, followed by recvEndListener when it is set.
 */
package im.socket;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

final class CommandResultTask implements Runnable {
	private DTSocket owner;
	private final DTSocket.ResultHolder holder;

	CommandResultTask(DTSocket owner, DTSocket.ResultHolder resultHolder) {
		this.owner = owner;
		this.holder = resultHolder;
	}

	public final void run() {
		if (holder.command == null) {
			DTLog.e("perform.mCmdObj == null");
			return;
		}

		DTLog.d("OnRecv: " + holder.command.getClass().getSimpleName());
		if (holder.command.getSenderUID() != owner.mUID) {
			DTLog.e("perform.mCmdObj.getSenderUID() != mUID");
			return;
		}

		JSONObject jsonObject = null;
		// A null or empty body gives a null JSONObject. A body that is not valid JSON drops the
		// reply with no callback.
		if (holder.json != null && holder.json.length() > 0) {
			try {
				jsonObject = new JSONObject(holder.json);
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("perform.mJson can't change JSONObject, perform.mJson="
						+ holder.json);
				return;
			}
		}

		try {
			if (holder.errorCode > 0) {
				DTLog.d("DTSocket RecvError:" + holder.errorCode + " "
						+ holder.command.getClass().getSimpleName());
				if (holder.command.commonFailedListener != null) {
					holder.command.commonFailedListener.onCommonFailed(
							Command.CommonErrorInfo.RecvError, holder.errorCode, jsonObject);
				} else {
					holder.command.onRecvError(holder.errorCode, jsonObject);
				}
			} else {
				holder.command.onRecv(jsonObject);
				if (holder.command.recvEndListener == null) {
					return;
				}
				holder.command.recvEndListener.onRecvEnd(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("perform.mCmdObj.mOnCommonFailedListener.onCommonFailed error!");
		}
	}
}
