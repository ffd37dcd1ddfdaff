/*
 * Serves cached custom user info and per-user change notifications from static state. A single
 * observer, registered at class load, receives "CustomUserInfoUpdated" with a custom ID and calls
 * every live listener stored for that ID in listenerMap. Listeners are added and removed through
 * weak references. getUserInfo and getCustomUserInfo read the UserManager cache synchronously.
 * syncUserInfo and the two existence checks start actions that answer through their listeners. An
 * illegal ID is reported either through errorMessage or through the listener, depending on the
 * method.
 */
package am.imsdk.api;

import am.client.core.app.env.AppEnv;
import am.imsdk.action.Action;
import am.imsdk.action.ExtraInfoAction;
import am.imsdk.service.CidCheckAction;
import am.imsdk.audio.ParamJudge;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.customuserinfo.IMUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Static registry of data-changed listeners keyed by custom user ID; all state is static and
 * shared by every caller.
 */
public final class UserCustomUserInfoManager
{
	// custom user ID -> list of weak references to data changed listeners
	private static HashMap listenerMap = new HashMap();
	/**
	 * Only a failed addDataChangedListener sets this, so getLastError returns null until one has
	 * failed.
	 */
	private static String errorMessage;
	
	/**
	 * Registered once, at class load, so listeners added later are still reached by this single
	 * observer.
	 */
	static
	{
		DTNotificationCenter.getInstance().addObserver("CustomUserInfoUpdated",
				new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						// The notification payload must be the custom user ID whose info changed;
						// anything else is logged and dropped.
						if(!(data instanceof String))
						{
							DTLog.e("!(data instanceof String)");
							return;
						}
						
						String customUserID = (String) data;
						
						if(!ParamJudge.isCustomUserIDLegal(customUserID))
						{
							DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
							return;
						}
						
						// Example: after listeners A and then B are added for one ID, a
						// notification for that ID calls A and then B, in the order they were
						// added.
						ArrayList list = (ArrayList) listenerMap.get(customUserID);
						
						// When nothing is registered for this ID, the notification is ignored.
						if(list == null)
						{
							return;
						}
						
						if(list.size() == 0)
						{
							return;
						}
						
						// Listeners are held weakly, so a listener the caller no longer references
						// may have been collected; those entries are skipped.
						Iterator iterator = list.iterator();
						while(iterator.hasNext())
						{
							WeakReference reference = (WeakReference) iterator.next();
							if(reference.get() != null)
							{
								((IMSDK.OnDataChangedListener) reference.get()).onDataChanged();
							}
							
						}
						
					}
				});
	}
	
	/**
	 * Builds a new IMUser snapshot from cached data on each call; it does not follow later
	 * updates. Returns null for an illegal ID or an ID with no known uid (0).
	 */
	public static IMUser getUserInfo(String customUserId)
	{
		if(!ParamJudge.isCustomUserIDLegal(customUserId))
		{
			return null;
		}
		
		long uid = UserManager.getInstance().getUIDByCustomID(customUserId);
		if(uid == 0)
		{
			return null;
		}
		
		// Only location, main photo file ID and nickname are copied. Extra info is read separately
		// through getCustomUserInfo.
		UserInfo info = UserManager.getInstance().getOrCreateUser(uid);
		if(info == null)
		{
			return null;
		}
		
		IMUser user = new IMUser();
		user.setCustomUserID(customUserId);
		user.setLatitude(info.getLocation().getLatitude());
		user.setLongitude(info.getLocation().getLongitude());
		user.setMainPhotoFileID(info.getMainPhotoFileID());
		user.setNickname(info.getNickname());
		
		return user;
	}
	
	/**
	 * Holds the listener only weakly, so the caller must keep its own reference for callbacks to
	 * continue.
	 */
	public static void addDataChangedListener(String customUserId, IMSDK.OnDataChangedListener listener)
	{
		// An illegal ID records the reason in errorMessage and returns without registering. No
		// exception or callback signals this failure.
		if(!ParamJudge.isCustomUserIDLegal(customUserId))
		{
			errorMessage = ParamJudge.getLastError();
			return;
		}
		
		ArrayList list = (ArrayList) listenerMap.get(customUserId);
		// The per-ID list is created on the first registration and stays in the map even after
		// removals empty it.
		if(list == null)
		{
			list = new ArrayList();
			listenerMap.put(customUserId, list);
		}
		
		// skip listeners that are already registered
		Iterator iterator = list.iterator();
		while(iterator.hasNext())
		{
			WeakReference reference = (WeakReference) iterator.next();
			// Matching is by identity, so one listener object is registered at most once per
			// custom user ID.
			if(reference.get() == listener)
			{
				return;
			}
		}
		
		list.add(new WeakReference(listener));
	}
	
	/**
	 * Removes the listener from every custom user ID it was registered under, at most once per ID.
	 */
	public static void removeDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		// Every ID's list is scanned, because nothing records which IDs a listener was added
		// under.
		Iterator iter = listenerMap.entrySet().iterator(); 
		while (iter.hasNext()) 
		{ 
			Map.Entry entry = (Map.Entry) iter.next(); 

			ArrayList list = (ArrayList) entry.getValue();
			Iterator iterator = list.iterator();
			while(iterator.hasNext())
			{
				WeakReference reference = (WeakReference) iterator.next();
				if(reference.get() == listener)
				{
					list.remove(reference);
					// Breaking right after the removal keeps this iterator from being advanced
					// over a list that was just modified.
					break;
				}
			}
			
		} 
	}
	
	/**
	 * Returns "" rather than null when the ID is illegal or unknown.
	 */
	public static String getCustomUserInfo(String customUserId)
	{
		if(!ParamJudge.isCustomUserIDLegal(customUserId))
		{
			return "";
		}
		
		long uid = UserManager.getInstance().getUIDByCustomID(customUserId);
		if(uid == 0)
		{
			return "";
		}
		
		UserInfo info = UserManager.getInstance().getOrCreateUser(uid);
		if(info == null)
		{
			return "";
		}
		
		// Returns the cached user's extra info as it is.
		return info.getExInfo();
	}
	
	public static long syncUserInfo(final String customUserId, final IMMyself.OnActionListener listener)
	{
		// Seconds, not milliseconds: 1700000000123 ms becomes 1700000000.
		final long cTime = System.currentTimeMillis() / 1000;
		
		// ParamJudge's last error is read when the posted runnable runs, not at the moment this
		// check failed.
		if(!ParamJudge.isCustomUserIDLegal(customUserId))
		{
			// This failure is posted instead of called directly, so the listener runs after this
			// method has returned.
			AppEnv.postDelayed(0, new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null)
						listener.onFailure(ParamJudge.getLastError());
				}
			});
			
			return cTime;
		}
		
		// ExtraInfoAction is given only the custom ID, and its success is reported as onSuccess
		// with no data.
		ExtraInfoAction action = new ExtraInfoAction();
		action.customUserId = customUserId;
		
		action.failedListener = new Action.FailedListener()
		{
			
			@Override
			public void onActionFailed(String reason)
			{
				if(listener != null)
					listener.onFailure(reason);
			}
		};
		
		action.doneEndListener = new Action.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				if(listener != null)
					listener.onSuccess();

			}
		};
		action.start();
		
		return cTime;
	}
	
	/**
	 * Reports the ID found by the server, or onSuccess(null) when none exists; the request times
	 * out after 20 seconds.
	 */
	public static void checkCustomUserIdExist(final String customUserID, final IMMyself.OnCheckCIDExistActionListener listener)
	{
		// Unlike syncUserInfo, an illegal ID fails synchronously here, before this method returns.
		if(!ParamJudge.isCustomUserIDLegal(customUserID))
		{
			if(listener != null)
				listener.onFailure(ParamJudge.getLastError());
			
			return;
		}
		
		final CidCheckAction action = new CidCheckAction();
		action.addCid(customUserID);
		action.timeoutSeconds = 20;
		action.failedListener = new Action.FailedListener()
		{
			
			@Override
			public void onActionFailed(String reason)
			{
				if(listener != null)
					listener.onFailure(reason);
				
			}
		};
		action.doneEndListener = new Action.DoneEndListener()
		{
			
			@Override
			public void onActionDoneEnd()
			{
				if(listener != null)
				{
					// An empty result is reported as success with null, not as a failure.
					if(action.existingCids.size() == 0)
					{
						listener.onSuccess(null);
						return;
					}
					
					// Only the first returned ID is passed on.
					listener.onSuccess((String)action.existingCids.get(0));
				}
			}
			
		};
		action.start();
	}
	
	/**
	 * A single illegal ID fails the whole batch before any request starts; a null or empty list
	 * fails with "params is null".
	 */
	public static void checkCustomUserIdsExist(final List<String> customUserIdList, final IMMyself.OnBatchCheckCIDExistActionListener listener)
	{
		if(customUserIdList == null || customUserIdList.size() == 0)
		{
			if(listener != null)
				listener.onFailure("params is null");
			
			return;
		}
		
		// The action is built while the IDs are checked. Example: if the third ID is illegal, the
		// first two have already been added, but the action is never started.
		final CidCheckAction action = new CidCheckAction();
		for(int i = 0; i < customUserIdList.size(); i++)
		{
			if(!ParamJudge.isCustomUserIDLegal(customUserIdList.get(i)))
			{
				if(listener != null)
					listener.onFailure(ParamJudge.getLastError());
				
				return;
			}
			
			action.addCid(customUserIdList.get(i));
		}
		
		// No timeoutSeconds is set here, unlike the 20 seconds of the single-ID check.
		action.failedListener = new Action.FailedListener()
		{
			
			@Override
			public void onActionFailed(String reason)
			{
				if(listener != null)
					listener.onFailure(reason);
			}
		};
		action.doneEndListener = new Action.DoneEndListener()
		{
			
			@Override
			public void onActionDoneEnd()
			{
				if(listener != null)
				{
					// The listener receives the action's existingCids list object itself, not a
					// new list.
					listener.onSuccess(action.existingCids);
				}
				
			}
			
		};
		action.start();
	}
	
	/**
	 * Returns the reason from the most recent failed addDataChangedListener. Later successful
	 * calls do not clear it.
	 */
	public static String getLastError()
	{
		return errorMessage;
	}
}
