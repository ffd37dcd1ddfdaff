/*
 * Keep-alive command sent with no parameters; its reply is ignored and an error reply is only
 * logged.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.t.DTLog;

import im.socket.Command;

import org.json.JSONObject;

/**
 * 心跳包
 */
public final class Heartbeat extends Command {

	// 构造函数
	public Heartbeat() {
		super();
		this.cmdType = CommandType.IM_CMD_USER_HELLO.getValue();
	}

	/**
	 * No parameters are added, so the command type alone makes up the request.
	 */
	@Override
	public final void buildParams() {
	}


	@Override
	public final void onRecv(JSONObject recvJsonObject) {
	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {

		DTLog.e("IMCmdUserHeartbeat onRecvError errorCode=" + errorCode
				+ " errorJsonObject=" + errorJsonObject);

	}

}
