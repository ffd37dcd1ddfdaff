/*
 * Processes an incoming team message JSON in two steps and a finish hook. checkParams reads
 * fromuid into fromUid and rejects a null JSON, a preset message, or a fromuid that is missing or
 * zero. Step 1 hands that uid to fetchCustomUserId. Step 2 parses the JSON through TeamMsgManager
 * into message and checks the sender's custom ID. onFinish compares the JSON's frombv with the
 * cached base info version and may request fresh user info.
 */
package am.imsdk.action.task;

import am.imsdk.action.Action;
import am.imsdk.audio.ParamJudge;
import am.imsdk.t.DTLog;
import am.imsdk.teammsg.TeamMsg;
import am.imsdk.teammsg.TeamMsgManager;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;

import imsdk.data.customuserinfo.IMSDKUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a received team message. It resolves the sender's custom id, then parses the message,
 * then may refresh the sender's profile in onFinish.
 */
public final class TeamMsgRecvAction extends Action {
    public JSONObject recvJson;
    public TeamMsg message;
    /**
     * Read once in checkParams and reused by step 1 and onFinish, so both work with the same
     * sender.
     */
    private long fromUid;

    public TeamMsgRecvAction() {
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
        // message must start null because step 2 fills it from recvJson.
        if(this.message != null) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        try {
            // getLong throws JSONException when fromuid is absent or not numeric, and that path
            // fails the action.
            this.fromUid = this.recvJson.getLong("fromuid");
        }
        catch(JSONException e) {
            e.printStackTrace();
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }

        // A zero fromuid is rejected before any step runs.
        if(fromUid == 0L) {
            DTLog.w("doneWithIMSDKError!");
            this.failWithSdkError();
            return;
        }
    }

    @Override
    public final void runStep(int stepIndex) {
        switch(stepIndex) {
        case 1: {
            // Runs before step 2, which checks the sender's custom id on the parsed message.
            this.fetchCustomUserId(fromUid);
            break;
        }
        case 2: {
            this.message = TeamMsgManager.getInstance()
                    .parseRecvMsg(this.recvJson);
            // A message that cannot be parsed still completes without error here.
            if(this.message == null) {
                // message stays null here, so anything that reads it after done must allow for
                // null.
                this.done();
                return;
            }

            if(!ParamJudge.isCustomUserIDLegal(this.message
                    .getFromCustomUserId())) {
                DTLog.w("doneWithIMSDKError!");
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
        // frombv stays 0 when it is missing or not a number, and 0 skips the refresh below.
        long bv = 0L;
        try {
            bv = recvJson.getLong("frombv");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        // Uids whose low four bits are 6 or 8 are skipped. For example 0x26 & 0xF = 6.
        if(((fromUid & 0x000000000000000fL) != 6L)
                && ((fromUid & 0x000000000000000fL) != 8L)) {
            // Example: fromUid 0x27 has low bits 7, so the lookup runs. With frombv 5 and a cached
            // version 3 a refresh is requested; with frombv 3 none is.
            String cid = UserManager.getInstance().getCustomUserID(fromUid);
            UserInfo user = UserManager.getInstance().getOrCreateUser(
                    fromUid);

            DTLog.i("===正在更新用户信息，cid:" + cid + " bv:" + bv
                    + " baseinfov:" + user.getBaseInfoVersion());

            // Refresh only when cid is known, bv is non-zero and bv differs from the cached base
            // info version.
            if((cid != null) && (bv != 0L)
                    && user.getBaseInfoVersion() != bv) {
                // The null listener means the result of this request is not reported back to this
                // action.
                IMSDKUser.requestUserInfo(cid, null);
            }
        }
    }
}
