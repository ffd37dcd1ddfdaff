/*
 * A subclass handles one kind of server push, identified by cmdType. onPush gets the body, and
 * onPushError, which does nothing unless overridden, gets an error code with its body.
 */
package im.socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for one server push (sequence ID 0). A new instance is made for each push and called on
 * the main thread with the parsed body, {} when the body is empty.
 */
public abstract class BasePushHandler {
	public int cmdType;

	public abstract void onPush(JSONObject json) throws JSONException;

	public void onPushError(long errorCode, JSONObject json) throws JSONException {
	}
}
