/*
 * Processes an incoming private message JSON in two steps and a finish hook. checkParams reads
 * fromuid into fromUid and rejects a null JSON, a preset userMsg, or a fromuid that is missing or
 * zero. Step 1 hands that uid to fetchCustomUserId. Step 2 parses the JSON through
 * PrivateMsgManager into userMsg and checks the sender's custom ID. onFinish may request fresh
 * user info when frombv differs from the cached base info version.
 */
package am.imsdk.action.task;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.message.user.PrivateMsgManager;
import am.imsdk.message.user.UserMessage;
import am.imsdk.t.DTLog;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;

import imsdk.data.customuserinfo.IMSDKUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Private-message counterpart of TeamMsgRecvAction. It resolves the sender's custom id, parses
 * the message, then may refresh the sender's profile in onFinish.
 */
public final class UserMsgRecvAction extends Action {
    public JSONObject recvJson;
    public UserMessage userMsg;
    /**
     * Set only in checkParams and shared by step 1 and onFinish.
     */
    private long fromUid;

    public UserMsgRecvAction() {
        super();
        this.stepCount = 2;
    }

    @Override
    public final void checkParams() {
        if(this.recvJson == null) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // userMsg must start null because step 2 fills it from recvJson.
        if(this.userMsg != null) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        try {
            // A missing or non-numeric fromuid makes getLong throw, which fails the action before
            // any step.
            this.fromUid = this.recvJson.getLong("fromuid");
        }
        catch(JSONException e) {
            e.printStackTrace();
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        if(this.fromUid == 0L) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }
    }

    @Override
    public final void runStep(int stepIndex) {
        switch(stepIndex) {
        case 1: {
            DTLog.d("===mFromUID:" + this.fromUid);
            // Must run before step 2, which checks the sender's custom id on the parsed message.
            this.fetchCustomUserId(this.fromUid);
            break;
        }
        case 2: {
            // The parsed message replaces the null userMsg that checkParams required.
            this.userMsg = PrivateMsgManager
                                .getInstance().parseRecvMsg(this.recvJson);
            // Unlike the team-message path, a message that cannot be parsed fails the action.
            if(null == this.userMsg) {
                DTLog.w("doneWithIMSDKError! mUserMsg == null,mRecvJsonObject:"
                        + this.recvJson);
                this.failWithSdkError();
                return;
            }

            if(!ParamJudge.isCustomUserIDLegal(this.userMsg
                    .getFromCustomUserId())) {
                // The log adds ParamJudge's last error so the reason for rejecting the ID is
                // recorded.
                DTLog.w("doneWithIMSDKError! " + ParamJudge.getLastError());
                this.failWithSdkError();
                return;
            }

            this.done();
        }
        }
    }

    @Override
    public final void onFinish() {
        super.onFinish();
        long bv = 0L;
        try {
            // The has() check skips getLong when frombv is absent. bv then stays 0 and no refresh
            // follows.
            if(this.recvJson.has("frombv") == true)
                bv = this.recvJson.getLong("frombv");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        // Low four bits of 6 or 8 skip the refresh. For example 0x38 & 0xF = 8.
        if(((fromUid & 0x000000000000000fL) != 6L)
                && ((fromUid & 0x000000000000000fL) != 8L)) {
            // cid is null when no custom ID is cached for this uid, and the request below is then
            // skipped.
            String cid = UserManager.getInstance().getCustomUserID(fromUid);
            UserInfo user = UserManager.getInstance().getOrCreateUser(fromUid);
            // A null user skips both the log and the refresh. The team-message path reads the user
            // without this check.
            if(user != null) {
                DTLog.i("===正在更新用户信息，cid:" + cid + " bv:" + bv
                        + " baseinfov:" + user.getBaseInfoVersion());

                // Refresh only for a known cid and a non-zero bv that differs from the cached
                // version.
                if((cid != null) && (bv != 0L)
                        && user.getBaseInfoVersion() != bv) {
                    // Example: fromUid 0x45 (low bits 5) with frombv 9 and a cached version 9 logs
                    // but sends no request; frombv 10 would send one.
                    IMSDKUser.requestUserInfo(cid, null);
                }
            }
        }
    }
}
