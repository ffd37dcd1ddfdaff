/*
 * Delivers one server push to its handler on the main thread, passing the already parsed
 * JSONObject. A positive error code goes to onPushError and any other value to onPush. A
 * JSONException thrown by the handler is logged and not rethrown.
 */
package im.socket;

import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

final class PushTask implements Runnable {
	private DTSocket owner;
	private final BasePushHandler handler;
	private final String json;
	private final long errorCode;
	private final JSONObject object;

	PushTask(DTSocket owner, BasePushHandler handler, String json,
			long errorCode, JSONObject object) {
		this.handler = handler;
		this.json = json;
		this.errorCode = errorCode;
		this.object = object;
	}

	public final void run() {
		DTLog.d("OnRecv Push:" + handler.getClass().getSimpleName());
		DTLog.d("OnRecv Push:" + json);
		try {
			if (errorCode > 0) {
				handler.onPushError(errorCode, object);
			} else {
				handler.onPush(object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e(e.getMessage() + " cmdPush.onRecv error!");
		}
	}
}
