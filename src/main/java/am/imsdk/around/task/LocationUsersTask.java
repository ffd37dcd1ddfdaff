/*
 * Finds users near the device in three steps run by the Action base class. It gets a latitude and
 * longitude, asks the server for users around that point, then fetches profile details for any
 * returned user whose cached record lacks them. checkParams runs first: it requires a logged-in
 * session and an app context, and marks the shared AroundUsers store as Updating. Step 1 gets a
 * fix from the system location service unless coordinates were preset, step 2 falls back to cached
 * fixes and sends the nearby query, and step 3 sends batched profile queries. onFinish replaces
 * the AroundUsers contents with the collected ids and the coordinates used.
 */
package am.imsdk.around.task;

import am.client.core.app.env.AppEnv;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;
import am.imsdk.action.Action;
import am.imsdk.audio.AroundUsers;
import am.imsdk.audio.SessionManager;
import am.imsdk.command.around.GetAroundUsers;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import android.text.TextUtils;
import am.imsdk.t.DTLog;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationUsersTask extends Action {
    /**
     * Callers may set both coordinates before running; when both are nonzero, the location lookup
     * is skipped. A value of exactly 0 in either one counts as unset, so then both are looked up
     * again.
     */
    public double latitude;
    public double longitude;
    /**
     * User ids from the nearby response, in response order except that the current user, if
     * present, is put at index 0; read by step 3 and onFinish.
     */
    private ArrayList uids = new ArrayList();
    /**
     * Profile requests from step 3 that have not yet answered.
     */
    private int pendingRequests = 0;
    /**
     * Obtained in checkParams only when a coordinate is unset, and steps 1 and 2 touch it only in
     * that same case.
     */
    private LocationManager locationManager;
    private Location lastLocation;

    public LocationUsersTask() {
        // The three steps are locate, query nearby users, and fetch missing profile details.
        stepCount = 3;
    }

    @Override
    public final void checkParams() {
        if (SessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
            DTLog.w("doneWithIMSDKError!");
            failWithSdkError();
            return;
        } else if (AppEnv.getContext() == null) {
            DTLog.w("doneWithIMSDKError!");
            failWithSdkError();
            return;
        } else {
            // The location service is needed only when coordinates must be looked up; a preset
            // pair needs none.
            if (0 == latitude || 0 == longitude) {
                // get location
                locationManager = (LocationManager) AppEnv.getContext().getSystemService(
                        Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    DTLog.w("doneWithIMSDKError!");
                    failWithSdkError();
                    return;
                }
            }

            // change updating state
            AroundUsers.getInstance().setState(
                    IMMyselfAround.State.Updating);
            return;
        }
    }

    @Override
    public final void runStep(int step) {
        switch (step) {
            case 1: {
                // if we already get location information
                if (0 != latitude && 0 != longitude) {
                    nextStep();
                    return;
                }

                // get location info through system api
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setAltitudeRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);
                String provider = locationManager.getBestProvider(criteria,
                        true);
                // With no matching enabled provider, the choice falls back to the full provider
                // list: GPS when it is both listed and switched on in system settings, else
                // network, else whatever is listed first.
                if (provider == null) {
                    List providers = locationManager.getAllProviders();
                    if (providers != null) {
                        for (int i = 0; i < providers.size(); i++) {
                            DTLog.ii("provider[" + i + "]=" + providers.get(i));
                        }

                        boolean gpsProviderEnable = isLocationProviderEnabled(AppEnv.getContext());
                        if (gpsProviderEnable
                                && providers.contains(LocationManager.GPS_PROVIDER)) {
                            provider = LocationManager.GPS_PROVIDER;
                        } else if (providers
                                .contains(LocationManager.NETWORK_PROVIDER)) {
                            provider = LocationManager.NETWORK_PROVIDER;
                        } else if (providers.size() > 0) {
                            provider = (String) providers.get(0);
                        }
                    }
                }

                DTLog.ii("provider=" + provider);
                lastLocation = locationManager.getLastKnownLocation(provider);

                long interval = 2000;
                // Only the first fix matters: the listener unregisters itself, stores the
                // coordinates and advances. The getStep check keeps it from advancing a second
                // time if the timeout has already moved the task past step 1.
                final LocationListener listener = new LocationListener() {
                    public final void onStatusChanged(String s, int i,
                            Bundle bundle) {
                        DTLog.ii("onStatusChanged");
                    }

                    public final void onProviderEnabled(String s) {
                        DTLog.ii("onProviderEnabled");
                    }

                    public final void onProviderDisabled(String s) {
                        DTLog.ii("onProviderDisabled");
                    }

                    public final void onLocationChanged(Location result) {
                        // remove listening
                        locationManager.removeUpdates(this);
                        if (result != null) {
                            latitude = result.getLatitude();
                            longitude = result.getLongitude();
                            DTLog.ii("mLatitude=" + latitude + " mLongitude="
                                    + longitude);
                        }

                        if (getStep() == 1) {
                            nextStep();
                        }
                    }
                };
                // Update interval is in milliseconds, 2000 for non-network providers and 3000 for
                // the network provider; a minimum distance of 0 means any movement qualifies.
                if (!provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    interval = 2000;
                    locationManager.requestLocationUpdates(provider, interval,
                            0, listener);
                } else {
                    interval = 3000;
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, interval, 0,
                            listener);
                }

                // add timeout
                AppEnv.postDelayed(10L, new Runnable() {
                    @Override
                    public final void run() {
                        // Timeout path: if no fix has arrived and the task is still in step 1,
                        // stop listening and advance with whatever coordinates are set, so step 2
                        // can try cached locations. If the listener already advanced, this does
                        // nothing.
                        if (getStep() == 1) {
                            locationManager.removeUpdates(listener);
                            nextStep();
                        }
                    }
                });

                return;
            }

            case 2: {
                DTLog.d("Step2");
                // if we get location from step1, then we already has latitude
                // and longtitude
                if (0 == latitude || 0 == longitude) {
                    // if we lose location something wrong, so we get location
                    // again
                    lastLocation = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastLocation != null) {
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                    }

                    // second timelast location
                    if (0 == latitude || 0 == longitude) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }

                    // Last resort: walk the enabled providers and take the first one with a cached
                    // fix. Because lastLocation is null on entry, the first non-null location
                    // meets the condition and ends the loop.
                    if (null == lastLocation) {
                        List list = locationManager.getProviders(true);
                        Iterator it = list.iterator();

                        while (it.hasNext()) {
                            String provider = (String) it.next();
                            Location location = locationManager
                                    .getLastKnownLocation(provider);
                            if (location == null) {
                                continue;
                            }

                            if (lastLocation == null
                                    || location.getAccuracy() < lastLocation
                                            .getAccuracy()) {
                                lastLocation = location;
                                break;
                            }
                        }

                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }

                    // Fails only when no provider had any cached fix; the nearby query is then
                    // never sent.
                    if (null == lastLocation) {
                        fail("无法获取经纬度信息");
                        return;
                    }
                }

                // This query is sent with mode 0, and NearbyUsersTask refuses to page when it
                // reads a mode of 0 from AroundUsers.
                GetAroundUsers nearbyUsers = new GetAroundUsers();
                nearbyUsers.longitude = longitude;
                nearbyUsers.latitude = latitude;
                nearbyUsers.mode = 0;
                nearbyUsers.commonFailedListener = new CommonFailedListener() {
                    @Override
                    public final void onCommonFailed(
                            CommonErrorInfo errorInfo, long errorCode, JSONObject errorJson) {
                        onCommonError(errorInfo);
                    }
                };
                // Ids are collected before advancing, so step 3 sees the full list.
                nearbyUsers.recvEndListener = new RecvEndListener() {
                    @Override
                    public final void onRecvEnd(JSONObject result) throws JSONException {
                        parseUserLocations(result);
                        nextStep();
                    }
                };
                nearbyUsers.send();
                return;
            }

            case 3: {
                // check if we should get user's detail
                ArrayList arrayList = new ArrayList();
                // Step 3 picks ids whose cached user lacks a custom id, or lacks both a photo file
                // id and a nickname; an id of 0 is logged and skipped. Example: a user with a
                // nickname but no photo is not refetched, while one with neither is.
                for (Object userId : uids) {
                    long uid = (Long) userId;
                    if (0 == uid) {
                        DTLog.e("uid == 0");
                        continue;
                    }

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
                // When every user is already complete, the task finishes without sending any
                // request.
                if (0 == arrayList.size()) {
                    done();
                    return;
                }

                // get user details
                List userIdsList = partitionList(arrayList, 100);
                // The counter is set before any send. Each sublist from partitionList becomes one
                // request, and done runs after the last response.
                pendingRequests = userIdsList.size();
                for (int i = 0; i < userIdsList.size(); ++i) {
                    List oneRequestUids = (List) userIdsList.get(i);
                    GetUserInfo getUserInfo = new GetUserInfo();
                    // Each request asks for the cid and baseinfo properties of its group of ids.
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
    }

    @Override
    public final void onPrepare() {

    }

    @Override
    public final void onFinish() {
        // clear old data
        AroundUsers.getInstance().clear();
        // Ids are added in the collected order, so the current user, when present, comes first in
        // AroundUsers.
        for (Object user : uids) {
            long uid = (Long) user;
            AroundUsers.getInstance().addUid(uid);
        }

        // A full page of 28 ids leaves more to page through; a shorter page is the end.
        AroundUsers.getInstance().setState(uids.size() >= 28 ? IMMyselfAround.State.Normal : IMMyselfAround.State.ReachEnd);
        // The query coordinates are saved here, and NearbyUsersTask reads them back so later pages
        // use the same point.
        AroundUsers.getInstance().setLatitude(latitude);
        AroundUsers.getInstance().setLongitude(longitude);
        AroundUsers.getInstance().save();
    }

    @Override
    public final void onFailed(String s) {
    }

    /**
     * Turns the nearby response into uids and caches each user's position, storing xpos as
     * longitude and ypos as latitude. It refuses to run when uids already holds ids, so a repeated
     * response cannot append a second copy. A uid of 0 in any entry is a server error and stops
     * parsing, keeping the ids read before it.
     */
    private void parseUserLocations(JSONObject result) throws JSONException {
        if (0 != uids.size()) {
            DTLog.w("doneWithIMSDKError!");
            failWithSdkError();
            return;
        }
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

    /**
     * Checks whether GPS is switched on in the secure system settings; used only in the step 1
     * provider fallback.
     */
    private static boolean isLocationProviderEnabled(Context context) {
        return Settings.Secure.isLocationProviderEnabled(
                context.getContentResolver(),
                LocationManager.GPS_PROVIDER);
    }
}
