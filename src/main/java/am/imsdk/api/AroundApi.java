/*
 * Static entry points for the nearby-users search, all reading and writing the shared AroundUsers
 * singleton. A search resets its state to Normal and its mode to 0, then starts a
 * LocationUsersTask whose forwarders report to the caller's listener. loadMoreAround pages on with
 * a NearbyUsersTask until the state is ReachEnd. The getters read the coordinates and id lists
 * currently held in AroundUsers.
 */
package am.imsdk.api;

import am.imsdk.around.task.LocationUsersTask;
import am.imsdk.around.task.NearbyUsersTask;
import am.imsdk.audio.AroundUsers;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;

import android.location.Location;
import android.location.LocationManager;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

public final class AroundApi {
	public static IMMyselfAround.State getAroundState() {
		return AroundUsers.getInstance().getState();
	}
	
	/**
	 * No latitude or longitude is set on the task here, unlike requestAroundAt.
	 */
	public static void requestAround(IMMyselfAround.OnAroundActionListener listener) {
		AroundUsers.getInstance().setState(IMMyselfAround.State.Normal);
		AroundUsers.getInstance().setMode(0);

		LocationUsersTask task = new LocationUsersTask();
		task.failedListener = new AroundFailureForwarder(listener);
		task.doneEndListener = new AroundSuccessForwarder(listener);
		task.timeoutSeconds = 200L;
		task.start();
	}
	
	public static void requestAroundAt(double latitude, double longitude, IMMyselfAround.OnAroundActionListener listener) {
		AroundUsers.getInstance().setState(IMMyselfAround.State.Normal);
		AroundUsers.getInstance().setMode(0);

		LocationUsersTask task = new LocationUsersTask();
		task.latitude = latitude;
		task.longitude = longitude;
		task.failedListener = new AroundDistanceFailureForwarder(listener);
		task.doneEndListener = new AroundDistanceSuccessForwarder(listener);
		task.timeoutSeconds = 200L;
		task.start();
	}
	
	/**
	 * Once the shared state is ReachEnd, the listener gets a failure at once and no task starts;
	 * with a null listener the method just returns.
	 */
	public static void loadMoreAround(IMMyselfAround.OnAroundActionListener listener) {
		if (AroundUsers.getInstance().getState() == IMMyselfAround.State.ReachEnd) {
			if (listener != null) {
				listener.onFailure("Already Reach The End.");
			}
			return;
		}
	
		AroundUsers.getInstance().setState(IMMyselfAround.State.Normal);
		NearbyUsersTask task = new NearbyUsersTask();
		task.failedListener = new AroundLoadMoreFailureForwarder(listener);
		task.doneEndListener = new AroundLoadMoreSuccessForwarder(listener);
		task.timeoutSeconds = 100L;
		task.start();
	}
	
	public static Location getLastLocation() {
		// A coordinate of exactly 0.0 on either axis counts as no stored location, so the method
		// returns null.
		if (AroundUsers.getInstance().getLatitude() == 0 || AroundUsers.getInstance().getLongitude() == 0) {
			return null;
		} else {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(AroundUsers.getInstance().getLatitude());
			location.setLongitude(AroundUsers.getInstance().getLongitude());
			
			return location;
		}
	}
	
	private static ArrayList<String> getCachedAroundUsers() {
		return AroundUsers.getInstance().getUidList();
	}
	
	/**
	 * Out-of-range indexes give an empty string rather than an exception: with three ids, index 3
	 * or -1 returns "".
	 */
	public static String getAroundUserId(int index) {
		ArrayList<String> customUserIDs = AroundUsers.getInstance().getCustomUserIDList();
		if (index < 0 || index >= customUserIDs.size()) {
			return "";
		}
		return String.valueOf(customUserIDs.get(index));
	}
	
	public static ArrayList getAroundUserInfos() {
		ArrayList<String> customUserIDs = AroundUsers.getInstance().getCustomUserIDList();
		ArrayList usersInfo = new ArrayList();
		
		for (String customUserID : customUserIDs) {
			UserInfo userInfo = UserManager.getInstance().getUserByCustomID(customUserID);
			
			// Ids without a UserInfo are logged and skipped, so the result can be shorter than the
			// id list and its positions need not match getAroundUserId.
			if (userInfo == null) {
				DTLog.e("userInfo == null");
				continue;
			}
			
			// The list holds getLocation() results, not UserInfo objects.
			usersInfo.add(userInfo.getLocation());
		}
		
		return usersInfo;
	}
}
