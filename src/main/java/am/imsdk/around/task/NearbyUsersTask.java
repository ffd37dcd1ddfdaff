/*
 * Loads the next page of nearby users after an earlier search has filled the shared AroundUsers
 * store. checkParams reads the stored mode, refuses 0 and marks the store as Paging. Step 1
 * repeats the nearby query with the stored coordinates and mode, and step 2 fetches profile
 * details for returned users whose cached record lacks them. onFinish appends the new ids only
 * while the store is still Paging, and onFailed puts a Paging store back to Normal so another page
 * can be requested.
 */
package am.imsdk.around.task;

import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;
import am.imsdk.action.Action;
import am.imsdk.audio.AroundUsers;
import am.imsdk.command.around.GetAroundUsers;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import android.text.TextUtils;
import am.imsdk.t.DTLog;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyUsersTask extends Action {
    /**
     * Ids from this page, with the current user put at index 0 if present.
     */
    private ArrayList uids = new ArrayList();
    /**
     * Copied from AroundUsers in checkParams and sent unchanged with the query.
     */
    private int mode;
    /**
     * Profile requests from step 2 that have not yet answered.
     */
    private int pendingRequests = 0;

    public NearbyUsersTask() {
        stepCount = 2;
    }

    @Override
    public final void checkParams() {
        mode = AroundUsers.getInstance().getMode();
        // A stored mode of 0 ends the task as an SDK error before any request is sent.
        if (0 == mode) {
            DTLog.w("doneWithIMSDKError!");
            failWithSdkError();
            return;
        }
        AroundUsers.getInstance().setState(
                IMMyselfAround.State.Paging);
    }

    @Override
    public final void runStep(int step) {
        switch (step) {
            case 1:
                // Uses the coordinates saved by the earlier search, so every page is centred on
                // the same point.
                GetAroundUsers nearbyUsers = new GetAroundUsers();
                nearbyUsers.longitude = AroundUsers.getInstance().getLongitude();
                nearbyUsers.latitude = AroundUsers.getInstance().getLatitude();
                nearbyUsers.mode = mode;
                nearbyUsers.commonFailedListener = new CommonFailedListener() {
                    @Override
                    public final void onCommonFailed(
                            CommonErrorInfo errorInfo, long errorCode, JSONObject errorJson) {
                        onCommonError(errorInfo);
                    }
                };
                // Ids are collected before advancing, so step 2 sees the whole page.
                nearbyUsers.recvEndListener = new RecvEndListener() {
                    @Override
                    public final void onRecvEnd(JSONObject result) throws JSONException {
                        parseUserLocations(result);
                        nextStep();
                    }
                };
                nearbyUsers.send();
                return;

            case 2:
                // check if we should get user's detail
                ArrayList arrayList = new ArrayList();
                // Same selection as the first search: refetch when the custom id is missing, or
                // when both the photo file id and the nickname are missing. uids never holds 0,
                // because parsing stops before adding one.
                for (Object userId : uids) {
                    long uid = (Long) userId;
                    UserInfo userInfo = UserManager.getInstance()
                            .getOrCreateUser(uid);
                    if (userInfo == null
                            || TextUtils.isEmpty(userInfo
                                    .getCustomUserID())
                            || (TextUtils.isEmpty(userInfo
                                    .getMainPhotoFileID()) && TextUtils
                                    .isEmpty(userInfo.getNickname()))) {
                        arrayList.add(uid);
                    }
                }
                if (0 == arrayList.size()) {
                    done();
                    return;
                }

                // get user details
                List userIdsList = partitionList(arrayList,
                        100);
                // Set before any send, so no response can bring it to zero while other requests
                // are still unsent. For example, with three groups it starts at 3, and only the
                // third response to arrive calls done.
                pendingRequests = userIdsList.size();
                for (int i = 0; i < userIdsList.size(); ++i) {
                    List oneRequestUids = (List) userIdsList.get(i);
                    GetUserInfo getUserInfo = new GetUserInfo();
                    getUserInfo.addProperty("cid");
                    getUserInfo.addProperty("baseinfo");
                    getUserInfo.commonFailedListener = new CommonFailedListener() {
                        @Override
                        public final void onCommonFailed(
                                CommonErrorInfo errorInfo, long errorCode,
                                JSONObject errorJson) {
                            onCommonError(errorInfo);
                        }
                    };
                    getUserInfo.recvEndListener = new RecvEndListener() {
                        @Override
                        public final void onRecvEnd(JSONObject result) throws JSONException {
                            // done executes on last response back
                            --pendingRequests;
                            if (pendingRequests <= 0) {
                                done();
                            }
                        }
                    };
                    for (int j = 0; j < oneRequestUids.size(); ++j) {
                        getUserInfo.addUid((Long) oneRequestUids.get(j));
                    }
                    getUserInfo.send();
                }
                return;
        }
    }

    @Override
    public final void onPrepare() {

    }

    @Override
    public final void onFinish() {
        // A store that has left Paging in the meantime is left untouched, and this page is
        // dropped.
        if (AroundUsers.getInstance().getState() == IMMyselfAround.State.Paging) {
            // Appended rather than replaced, so ids from earlier pages stay in the list.
            AroundUsers.getInstance().addUidList(uids);

            // A full page of 28 ids returns the state to Normal; a shorter page sets ReachEnd.
            if (uids.size() >= 28) {
                AroundUsers.getInstance().setState(
                        IMMyselfAround.State.Normal);
            } else {
                AroundUsers.getInstance().setState(
                        IMMyselfAround.State.ReachEnd);
            }

            AroundUsers.getInstance().save();
        }
    }

    @Override
    public final void onFailed(String s) {
        // Going back to Normal lets the next paging call pass; ReachEnd is set only by a
        // successful short page.
        if (AroundUsers.getInstance().getState() == IMMyselfAround.State.Paging) {
            AroundUsers.getInstance().setState(
                    IMMyselfAround.State.Normal);
        }
    }

    private void parseUserLocations(JSONObject result) throws JSONException {
        // Unlike the first search, nothing checks that uids is empty. xpos becomes longitude and
        // ypos latitude, and a uid of 0 stops parsing as a server error.
        JSONArray locations = result.getJSONArray("userlocations");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = (JSONObject) locations.get(i);
            long uid = location.getLong("uid");
            if (uid == 0L) {
                failWithServerError();
                return;
            }

            UserInfo userInfo = UserManager.getInstance()
                    .getOrCreateUser(uid);
            userInfo.setLongitude(location.getDouble("xpos"));
            userInfo.setLatitude(location.getDouble("ypos"));
            userInfo.save();

            if (uid == UserManager.getInstance().getCurrentUID()) {
                uids.add(0, uid);
            } else {
                uids.add(uid);
            }
        }
    }
}
