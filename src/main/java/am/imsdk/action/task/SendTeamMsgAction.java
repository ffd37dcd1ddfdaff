/*
 * A one-step Action that sends a team message over the socket. checkParams validates the message
 * before the step runs, and runStep builds a SendTeamMsg command from it. The command's listeners
 * end the action: a server error goes to onCommonError, and success copies msgid and sendtime onto
 * the message and calls done. Every failed check logs the same warning text and fails as an SDK
 * error.
 */
package am.imsdk.action.task;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.command.message.SendTeamMsg;
import am.imsdk.t.DTLog;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.teammsg.TeamMsg.TeamMsgType;

import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-step send of a team message. On success the server's msgid and sendtime are written back
 * onto message.
 */
public final class SendTeamMsgAction extends Action {
    /**
     * Set by the caller before start; the action writes the server's id and time back into this
     * same object.
     */
    public TeamMsg message;

    public SendTeamMsgAction() {
        super();
        // With a single step, runStep only handles index 1.
        this.stepCount = 1;
    }

    @Override
    public final void checkParams() {
        // Checked first, so the getters in the later checks never run on null.
        if(this.message == null) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // The type must be non-null because it is sent as msgType below.
        if(this.message.getTeamMsgType() == null) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // The team id is sent as toTeamId and must pass the team id check.
        if(!ParamJudge.isTeamIDLegal(this.message.getTeamId())) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // The sender id must pass ParamJudge here before the equality check with the current user
        // below.
        if(!ParamJudge.isCustomUserIDLegal(this.message.getFromCustomUserId())) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // Only messages whose sender is the logged-in user's custom id may be sent.
        if(!this.message.getFromCustomUserId().equals(
                IMMyself.getCustomUserID())) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // Null content becomes empty, so the length check below always has a string.
        if(this.message.getContent() == null) {
            this.message.setContent("");
        }

        // Over 400 characters is rejected. SendFileMessageAction turns longer text into a file
        // text before it calls this action.
        if(this.message.getContent().length() > SendFileMessageAction.MAX_TEXT_LENGTH) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }
        // A zero client send time is rejected.
        if(this.message.getClientSendTime() == 0L) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }
    }

    @Override
    public final void runStep(int stepIndex) {
        switch(stepIndex) {
        case 1: {
            // Checked again at send time. A zero team id fails without sending.
            if(this.message.getTeamId() == 0L) {
                DTLog.w("doneWithIMSDKError!");
                this.failWithSdkError();
                return;
            }

            SendTeamMsg command = new SendTeamMsg();
            command.toTeamId = this.message.getTeamId();
            command.content = this.message.getContent();
            // Sent as is; checkParams has already rejected a null type.
            command.msgType = this.message.getTeamMsgType();

            // Group-event and Custom types are sent with notifications off, and every other type
            // with them on.
            if((this.message.getTeamMsgType() == TeamMsgType.IMSDKGroupInfoUpdate)
                    || (this.message.getTeamMsgType() == TeamMsgType.IMSDKGroupNewUser)
                    || (this.message.getTeamMsgType() == TeamMsgType.IMSDKGroupUserRemoved)
                    || (this.message.getTeamMsgType() == TeamMsgType.IMSDKGroupDeleted)
                    || (this.message.getTeamMsgType() == TeamMsgType.IMSDKGroupQuit)
                    || (this.message.getTeamMsgType() == TeamMsgType.Custom)) {
                command.notifyEnabled = false;
            }
            else {
                command.notifyEnabled = true;
            }

            // Server failures go to onCommonError with the error info only; errorCode and
            // errorJsonObject are not used.
            command.commonFailedListener = new CommonFailedListener() {
                @Override
                public final void onCommonFailed(
                        CommonErrorInfo errorInfo, long errorCode, JSONObject errorJsonObject) {
                    onCommonError(errorInfo);
                }
            };

            command.recvEndListener = new RecvEndListener() {
                @Override
                public final void onRecvEnd(JSONObject recvJson) throws JSONException {
                    // The server-assigned id and time are stored on the caller's message before
                    // done.
                    long msgId = recvJson.getLong("msgid");
                    // Both values are read before either is written, so a missing key makes
                    // getLong throw with the message unchanged and done not called.
                    long sendTime = recvJson.getLong("sendtime");
                    message.setMsgId(msgId);
                    message.setServerSendTime(sendTime);
                    done();
                }
            };

            // send only dispatches the command; the outcome arrives later through the listeners
            // above, so runStep returns before the action ends.
            command.send();
        }
        }
    }
}
