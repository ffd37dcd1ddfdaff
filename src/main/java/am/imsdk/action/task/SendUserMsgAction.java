/*
 * Validates an outgoing user message, then sends it to a server uid in two steps. checkParams
 * rejects a missing message, an illegal recipient or sender ID, a sender other than the logged-in
 * user, content over the text limit and a zero send time, each with failWithSdkError and an early
 * return. Step 1 hands the recipient ID to resolveUid. Step 2 reads the uid back from the customer
 * service, service number and user managers and sends a SendUserMsg. The server reply writes its
 * message id and send time into the same userMsg object the caller supplied.
 */
package am.imsdk.action.task;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.command.message.SendUserMsg;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.message.user.UserMessage;
import am.imsdk.message.user.UserMessage.UserMsgType;
import am.imsdk.servicenumber.ServiceNumberManager;
import am.imsdk.t.DTLog;
import am.imsdk.user.UserManager;

import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-step send of a user message. Step 1 resolves a uid for the recipient, and step 2 sends to that
 * uid.
 */
public final class SendUserMsgAction extends Action {
    /**
     * The caller sets this before the action starts. checkParams may replace null content with an
     * empty string, and the reply handler fills in the message id and server send time.
     */
    public UserMessage userMsg;

    public SendUserMsgAction() {
        super();
        // Two steps, one for each case in runStep.
        this.stepCount = 2;
    }

    @Override
    public final void checkParams() {
        if(this.userMsg == null) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // The recipient is resolved to the target uid in both steps, so it must pass the custom id
        // check.
        if(!ParamJudge.isCustomUserIDLegal(this.userMsg.getToCustomUserId())) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // The legality check comes before the equals comparison below, so equals is reached only
        // for a sender ID that passed it.
        if(!ParamJudge.isCustomUserIDLegal(this.userMsg.getFromCustomUserId())) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // The sender must be the logged-in user's custom id.
        if(!this.userMsg.getFromCustomUserId().equals(
                IMMyself.getCustomUserID())) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // Null content becomes empty, so the 400-character check always has a string.
        if(this.userMsg.getContent() == null) {
            this.userMsg.setContent("");
        }

        if(this.userMsg.getContent().length() > MessageSendTask.textLimit) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // A zero client send time is rejected.
        if(this.userMsg.getClientSendTime() == 0L) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }
    }

    @Override
    public final void runStep(int stepIndex) {
        switch(stepIndex) {
        case 1: {
            // Step 2 reads the uid from the managers below, so this lookup must come first.
            this.resolveUid(this.userMsg.getToCustomUserId());
            // Step 1 calls neither done nor a failure method; it only starts the recipient lookup.
            break;
        }
        case 2: {
            // Lookup order is customer service, then service number, then plain user. The first
            // non-zero uid wins.
            long uid = CustomerServiceManager.getInstance().getUidByCustomId(
                                     this.userMsg.getToCustomUserId());
            if(uid == 0L) {
                uid = ServiceNumberManager.getInstance().getUid(
                                   this.userMsg.getToCustomUserId());
            }
            if(uid == 0L) {
                uid = UserManager.getInstance().getUIDByCustomID(
                        userMsg.getToCustomUserId());
            }
            // Zero from all three sources fails without sending.
            if(uid == 0L) {
                DTLog.w("doneWithIMSDKError!");
                this.failWithSdkError();
                return;
            }

			SendUserMsg command = new SendUserMsg();
            // The command is addressed by the resolved numeric uid, not by the custom ID.
            command.toUid = uid;
            command.content = this.userMsg.getContent();
            // The type is sent as the message type and also decides notifyEnabled below.
            command.userMsgType = this.userMsg.getUserMsgType();

            // Example: an IMSDKBlacklist message is sent with notifyEnabled false, and every other
            // type is sent with true.
            if(this.userMsg.getUserMsgType() == UserMsgType.IMSDKBlacklist) {
                /* =>IMSDK BLACKLIST */
                command.notifyEnabled = false;
            }
            else {
                /* =>USER & SERVICE NUMBER & CUSTOMER SERVICE */
                command.notifyEnabled = true;
            }

            // A server-side failure goes to the action's onCommonError with only the error info.
            // The error code and JSON payload are ignored.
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
                    // The server-assigned id and time are stored on userMsg before done.
                    long msgId = recvJson.getLong("msgid");
                    // Both values are read before either is written, so a missing or non-numeric
                    // msgid or sendtime throws JSONException out of onRecvEnd. In that case
                    // userMsg is left unchanged and done is never reached.
                    long sendTime = recvJson.getLong("sendtime");
                    userMsg.setMsgId(msgId);
                    userMsg.setServerSendTime(sendTime);
                    done();
                }
            };

            // Nothing follows send. The action completes from inside the two listeners set above.
            command.send();
        }
        }
    }
}
