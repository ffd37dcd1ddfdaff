/*
 * Static access to the nearby-users feature: update and nextPage start requests through
 * AroundFacade and report to an OnAroundActionListener, while the getters read the AroundUsers
 * singleton's custom user ID list, state and stored coordinates. Getters take no listener and
 * return whatever AroundUsers holds at call time.
 */
package imsdk.data.around;

import am.imsdk.api.AroundFacade;
import am.imsdk.audio.AroundUsers;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;

import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

//四个状态支持
//normal state.
//updating.
//paging.
//have reached to the end of listed location
public final class IMMyselfAround
{
	public enum State
	{
		Normal(0),
		Updating(1),
		Paging(2),
		ReachEnd(3);

		private final int value;
		private State(int value)
		{
			this.value = value;
		}

		public final int getValue()
		{
			return value;
		}
	}

	public static State getState(){
		return AroundUsers.getInstance().getState();
	}

	public static void update(OnAroundActionListener listener)
	{
		AroundFacade.requestAround(listener);
	}

	public static void update(double latitude, double longitude, OnAroundActionListener listener)
	{
		AroundFacade.requestAroundAt(latitude,longitude,listener);
	}

	public static void nextPage(OnAroundActionListener listener)
	{
		AroundFacade.loadMoreAround(listener);
	}

	public static ArrayList getAllUsers()
	{
		return AroundUsers.getInstance().getCustomUserIDList();
	}

	public static int getUsersCount(){
		return AroundUsers.getInstance().getCustomUserIDList().size();
	}

	public static String getUser(int index)
	{
		ArrayList cids = AroundUsers.getInstance().getCustomUserIDList();

		// An out-of-range index yields "" rather than throwing; for example, index 3 on a
		// three-entry list fails the >= size check.
		if (index < 0 || index >= cids.size()){
			return "";
		}

		return String.valueOf(cids.get(index));
	}

	public static ArrayList getAllUserLocations()
	{
		ArrayList cids = AroundUsers.getInstance().getCustomUserIDList();
		ArrayList userLocations = new ArrayList();

		// Users missing from UserManager are logged and skipped, so this list can be shorter than
		// getUsersCount.
		for (String cid : (ArrayList<String>)cids){
			UserInfo userInfo = UserManager.getInstance().getUserByCustomID(cid);

			if (userInfo == null){
				DTLog.e("userInfo == null");
				continue;
			}

			userLocations.add(userInfo.getLocation());
		}

		return userLocations;
	}

	//获取本机内部最后记录的地理位置信息
	public static Location getLastKnownLocation()
	{
		// Both coordinates must be nonzero, so a stored point with latitude or longitude exactly 0
		// counts as unknown and gives null; the returned Location is always tagged GPS_PROVIDER.
		if (AroundUsers.getInstance().getLatitude() != 0 && AroundUsers.getInstance().getLongitude() != 0){
			Location location = new Location(LocationManager.GPS_PROVIDER);

			location.setLatitude(AroundUsers.getInstance().getLatitude());
			location.setLongitude(AroundUsers.getInstance().getLongitude());

			return location;
		} else{
			return null;
		}
	}

	public interface OnAroundActionListener{
		public void onSuccess(ArrayList uids);
		public void onFailure(String error);
	}
}
