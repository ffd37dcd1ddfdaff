/*
 * Base of the community write actions. A subclass builds its parameters in runStep and calls send,
 * which sets the timeout and failure and reply listeners on the command and sends it. A failure
 * goes to onRecvError. A reply goes to onReply first and then nextStep, so onReply has stored the
 * result before the action moves on.
 */
package am.imsdk.community;

import am.imsdk.action.Action;
import am.imsdk.command.CommandType;

import im.socket.Command;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import org.json.JSONObject;

/**
 * A community write: its last step sends one IM_CMD_COMMU_* command, whose reply ends it.
 */
abstract class CommuRequest extends Action {
	CommuRequest() {
		// One step by default; a subclass with upload steps sets stepCount again before starting.
		stepCount = 1;
	}

	@Override
	public void checkParams() {
	}

	/** Reads the result out of the command's reply. */
	void onReply(JSONObject reply) {
	}

	final void send(CommandType type, JSONObject params) {
		// An anonymous Command subclass carries any command type and parameters.
		Command command = new Command() {
		};
		command.cmdType = type.getValue();
		command.params = params;
		send(command);
	}

	final void send(Command command) {
		command.setTimeout(timeoutSeconds);
		command.commonFailedListener = new CommonFailedListener() {
			public void onCommonFailed(CommonErrorInfo errorInfo, long errorCode, JSONObject errorJsonObject) {
				onRecvError(errorInfo, errorCode, errorJsonObject);
			}
		};
		command.recvEndListener = new RecvEndListener() {
			public void onRecvEnd(JSONObject result) {
				onReply(result);
				nextStep();
			}
		};
		command.send();
	}
}
