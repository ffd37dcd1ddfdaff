/*
 * Turns one client request into a framed message. send() fixes the sender uid, send time and
 * sequence ID, lets a subclass fill params, and hands the object to DTSocket, which can then read
 * getBuffer() for the wire bytes. Subclasses override the empty hooks to build params and handle
 * outcomes. Every command in the process shares one sequence counter.
 */
package im.socket;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the IM server. send() stamps the sender uid and the send time, fills params through
 * buildParams, and queues the command. The reply (same type and sequence ID) goes to onRecv and then
 * recvEndListener; failures go to commonFailedListener when it is set, else to onRecvError,
 * onSendFailed or onRecvTimeout.
 */
public abstract class Command {

	public static enum CommonErrorInfo {
		SendFailed, NoRecv, RecvError
	}

	public static interface CommonFailedListener {
		public void onCommonFailed(CommonErrorInfo errorInfo, long errorCode,
				JSONObject errorJsonObject) throws JSONException;
	}

	public static interface RecvEndListener {
		public void onRecvEnd(JSONObject recvEndJsonObject) throws JSONException;
	}

	/** One counter for all commands: 1..65535, never 0, which marks a push. */
	private static int sLastSequenceID = 0;

	public int cmdType;
	public JSONObject params = new JSONObject();
	public CommonFailedListener commonFailedListener;
	public RecvEndListener recvEndListener;

	/**
	 * Ten seconds unless setTimeout changes it before the command is sent.
	 */
	private long timeout = 10;
	private long sendTime = 0;
	private long senderUID = 0;
	private int sequenceID = 0;
	private byte[] buffer = null;

	/**
	 * Synchronized because every command shares the static counter, so two concurrent callers
	 * never receive the same number.
	 */
	private static synchronized int nextSequenceID() {
		// The remainder keeps the value in 1..65535, so it fits the 16-bit header field and is
		// never 0. For example, 65534 becomes 65535, and 65535 becomes 0 + 1 = 1.
		sLastSequenceID = sLastSequenceID % 65535 + 1;
		return sLastSequenceID;
	}

	/** Must run on the main thread; DTSocket drops the command otherwise or when not connected. */
	public void send() {
		// All three stamps are set before buildParams runs, so an override can read getSenderUID,
		// getSendTime and getSequenceID while it fills params.
		senderUID = DTSocket.getInstance().getUid();
		// Integer division drops the milliseconds, so the send time is whole seconds.
		sendTime = System.currentTimeMillis() / 1000;
		sequenceID = nextSequenceID();
		try {
			buildParams();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DTSocket.getInstance().sendCommand(this);
	}

	public void buildParams() throws JSONException {
	}

	public void onRecv(JSONObject recvJsonObject) throws JSONException {
	}

	public void onRecvError(long errorCode, JSONObject errorJsonObject) {
	}

	public void onSendFailed() {
	}

	public void onRecvTimeout() {
	}

	public void onStart() {
	}

	public void onFinish() {
	}

	/** In seconds. */
	public final void setTimeout(long seconds) {
		timeout = seconds;
	}

	public final long getTimeout() {
		return timeout;
	}

	/** In seconds. */
	public final long getSendTime() {
		return sendTime;
	}

	/** The uid this command was sent as. */
	public final long getSenderUID() {
		return senderUID;
	}

	public final int getCmdTypeValue() {
		return cmdType;
	}

	public final int getSequenceID() {
		return sequenceID;
	}

	public final String getJsonString() {
		return params.toString();
	}

	/**
	 * 24-byte big-endian header (length, cmdType, version 1, sequenceID, errorCode 0, uid,
	 * compress 0) followed by the UTF-8 JSON body.
	 */
	public final byte[] getBuffer() {
		// The length field counts the header as well. For example, a 100-byte body gives 24 + 100
		// = 124. The header adds up to 2+2+2+2+4+8+4 = 24 bytes.
		byte[] body = getJsonString().getBytes(Charset.forName("UTF-8"));
		ByteBuffer frame = ByteBuffer.allocate(24 + body.length);
		frame.putShort((short) (24 + body.length)).putShort((short) cmdType).putShort((short) 1)
				.putShort((short) sequenceID).putInt(0).putLong(senderUID).putInt(0).put(body);
		// The frame is kept so that getBufferLength reports the size of the last frame built.
		buffer = frame.array();
		return buffer;
	}

	public final int getBufferLength() {
		// The result is 0 until getBuffer has run at least once.
		return buffer == null ? 0 : buffer.length;
	}
}
