/*
 * Fetches the "exinfo" property of the user named by customUserId in two steps. Step 1 passes
 * customUserId to resolveUid. Step 2 reads the uid that UserManager now maps to that id and sends
 * a GetUserInfo command for it. A command failure is handed to onCommonError, and any reply ends
 * the action with done. checkParams fails the action with an SDK error when customUserId is not
 * legal.
 */
package am.imsdk.action;

import am.imsdk.audio.ParamJudge;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.t.DTLog;
import am.imsdk.user.UserManager;

import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import org.json.JSONObject;

/**
 * Two-step action: step 1 resolves a uid for customUserId, step 2 requests the "exinfo" property for that
 * uid.
 */
public final class ExtraInfoAction extends Action {
    public String customUserId;
    private long uid;

    public ExtraInfoAction() {
        super();
        // Two steps, matching the two cases handled in runStep.
        this.stepCount = 2;
    }

    @Override
    public final void checkParams() {
        if(!ParamJudge.isCustomUserIDLegal(this.customUserId)) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }
    }

    @Override
    public final void runStep(int stepIndex) {
        switch(stepIndex) {
        case 1: {
            this.resolveUid(this.customUserId);
            break;
        }
        case 2: {
            // The uid is looked up again by customUserId here rather than carried over from step
            // 1.
            this.uid = UserManager
                    .getInstance().getUIDByCustomID(this.customUserId);
            // Zero means customUserId did not resolve to a uid, and no request is sent.
            if(this.uid == 0L) {
                DTLog.w("doneWithIMSDKError!");
                this.failWithSdkError();
                return;
            }

            GetUserInfo command = new GetUserInfo();
            command.addUid(this.uid);
            command.addProperty("exinfo");
            command.commonFailedListener = new CommonFailedListener() {
                @Override
                public final void onCommonFailed(
                        CommonErrorInfo errorInfo, long errorCode, JSONObject errorJsonObject) {
                    onCommonError(errorInfo);
                }
            };
            command.recvEndListener = new RecvEndListener() {
                @Override
                public final void onRecvEnd(JSONObject recvJson) {
                    // The reply JSON is not read; receiving it is enough to finish.
                    done();
                }
            };
            command.send();
        }
        }
    }
}
