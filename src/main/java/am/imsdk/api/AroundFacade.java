/*
 * Serves two roles: an instance is a task completion listener that calls onSuccess() on an
 * optional action listener, and the static methods are the nearby-users API over the AroundUsers
 * singleton. CommunityApi uses the instance form to finish a rating request. The static methods
 * change shared AroundUsers state before starting a task, so each new search or page request
 * replaces the state left by the previous one.
 */
package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.around.task.LocationUsersTask;
import am.imsdk.around.task.NearbyUsersTask;
import am.imsdk.audio.AroundUsers;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;

import android.location.Location;
import android.location.LocationManager;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

public class AroundFacade implements Action.DoneEndListener {
	/**
	 * Null when built with the public no-argument constructor, in which case completion is
	 * silently ignored.
	 */
	private final IMMyself.OnActionListener listener;
	
	AroundFacade(IMMyself.OnActionListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void onActionDoneEnd() {
		if (listener != null) {
			listener.onSuccess();
		}
	}
	
	public AroundFacade() {
		this.listener = null;
	}
	
	public static IMMyselfAround.State getAroundState() {
		return AroundUsers.getInstance().getState();
	}
	
	/**
	 * 请求开始一次地理位置搜索。
	 */
	public static void requestAround(IMMyselfAround.OnAroundActionListener listener) {
		// Resetting to Normal here lets loadMoreAround run again after an earlier search reached
		// the end.
		AroundUsers.getInstance().setState(IMMyselfAround.State.Normal);
		// The success forwarders later set the mode to the received page size.
		AroundUsers.getInstance().setMode(0);

		LocationUsersTask task = new LocationUsersTask();
		task.failedListener = new AroundFailureForwarder(listener);
		task.doneEndListener = new AroundSuccessForwarder(listener);
		task.timeoutSeconds = 200L;
		task.start();
	}
	
	/**
	 * 请求开始一次地址搜索。
	 */
	public static void requestAroundAt(double latitude, double longitude, IMMyselfAround.OnAroundActionListener listener) {
		// Same reset as requestAround, but the task is given explicit coordinates and the distance
		// forwarders.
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
	 * 请求发起一次获取更多地理位置搜索的请求。
	 * 
	 * @param listener 用于回调返回值。
	 */
	public static void loadMoreAround(IMMyselfAround.OnAroundActionListener listener) {
		// The ReachEnd check runs before the state reset, so reaching the end blocks further pages
		// until a new search resets the state.
		if (AroundUsers.getInstance().getState() == IMMyselfAround.State.ReachEnd) {
			if (listener != null) {
				listener.onFailure("Already Reach The End.");
			}
			return;
		}
	
		// NearbyUsersTask gets half the 200-second timeout of the initial search.
		AroundUsers.getInstance().setState(IMMyselfAround.State.Normal);
		NearbyUsersTask task = new NearbyUsersTask();
		task.failedListener = new AroundLoadMoreFailureForwarder(listener);
		task.doneEndListener = new AroundLoadMoreSuccessForwarder(listener);
		task.timeoutSeconds = 100L;
		task.start();
	}
	
	/**
	 * 获取上次搜索的位置的Location对象。
	 * 
	 * @return Location对象。
	 */
	public static Location getLastLocation() {
		// Zero on either coordinate is taken as no previous search, so a point on the equator or
		// the prime meridian also returns null.
		if (AroundUsers.getInstance().getLatitude() == 0 || AroundUsers.getInstance().getLongitude() == 0) {
			return null;
		} else {
			// The stored coordinates are wrapped in a GPS-provider Location; no other fields are
			// set.
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(AroundUsers.getInstance().getLatitude());
			location.setLongitude(AroundUsers.getInstance().getLongitude());
			
			return location;
		}
	}
	
	/**
	 * 返回当前缓存的地理位置用户列表
	 */
	private static ArrayList<String> getCachedAroundUsers() {
		return AroundUsers.getInstance().getUidList();
	}
	
	/**
	 * 根据索引获取对应的用户ID。
	 * 
	 * @param index 索引。
	 * 
	 * @return 用户ID。
	 */
	public static String getAroundUserId(int index) {
		ArrayList<String> customUserIDs = AroundUsers.getInstance().getCustomUserIDList();
		// Negative or too-large indexes return an empty string instead of reaching get().
		if (index < 0 || index >= customUserIDs.size()) {
			return "";
		}
		return String.valueOf(customUserIDs.get(index));
	}
	
	/**
	 * 获取全部用户的用户信息。
	 * 
	 * @return 全部用户的用户信息。
	 */
	public static ArrayList getAroundUserInfos() {
		ArrayList<String> customUserIDs = AroundUsers.getInstance().getCustomUserIDList();
		ArrayList usersInfo = new ArrayList();
		
		// Ids without a UserInfo are logged and skipped, so positions need not match
		// getAroundUserId. The list holds getLocation() results.
		for (String customUserID : customUserIDs) {
			UserInfo userInfo = UserManager.getInstance().getUserByCustomID(customUserID);
			
			if (userInfo == null) {
				DTLog.e("userInfo == null");
				continue;
			}
			
			usersInfo.add(userInfo.getLocation());
		}
		
		return usersInfo;
	}
}
