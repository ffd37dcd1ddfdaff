/*
 * Exposes the customer service and service number features as static methods. A static block
 * subscribes to two notifications and forwards them to the current initialized or data-changed
 * listener, but only once the session's app info is ready. connectCustomerService validates its
 * input, then runs a ResolveUserAction and answers from the cache. The service number fetches run
 * a ServiceInfoAction and adapt its results. Each asynchronous method reports only through its
 * listener, and every null listener is skipped.
 */
package am.imsdk.api;

import am.client.core.app.env.AppEnv;
import am.imsdk.action.Action;
import am.imsdk.action.ResolveUserAction;
import am.imsdk.service.ServiceInfoAction;
import am.imsdk.audio.ParamJudge;
import am.imsdk.audio.SessionManager;
import am.imsdk.customerservice.CustomerServiceInfo;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.servicenumber.ServiceNumberInfo;
import am.imsdk.servicenumber.ServiceNumberManager;
import android.text.TextUtils;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.customerservice.IMSDKCustomerService;
import imsdk.data.customerservice.IMServiceNumberInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Static front for the customer service module; it is ready once the session's app info is ready.
 */
public final class CustomerServiceApi
{
	/**
	 * Each listener slot holds one listener, and setting a new one replaces the previous.
	 */
	private static IMMyself.OnInitializedListener onInitializedListener;
	private static IMSDK.OnDataChangedListener dataChangedListener;
	
	/**
	 * Starts as an empty string from the static block and takes the text of the most recent early
	 * failure in connectCustomerService.
	 */
	private static String errorMessage;
	
	/**
	 * Runs once at class load, so both observers exist before any listener is set. Each
	 * notification reaches whichever listener is current when it fires.
	 */
	static
	{
		DTNotificationCenter.getInstance().addObserver("CustomerServiceInited",
				new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						// Notifications that arrive before the module is ready are logged and not
						// forwarded.
						if (!CustomerServiceApi.isInitialized())
						{
							DTLog.e("!IMSDKCustomerService2.isInitialized()");
							return;
						}
						
						if (onInitializedListener != null)
							onInitializedListener.onInitialized();
					}
				});
		
		DTNotificationCenter.getInstance().addObserver("CustomerServiceListUpdated",
				new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						if (!CustomerServiceApi.isInitialized())
						{
							DTLog.e("!IMSDKCustomerService2.isInitialized()");
							return;
						}
						
						if (dataChangedListener != null)
							dataChangedListener.onDataChanged();
					}
				});
		
		errorMessage = "";
	}
	
	/**
	 * Readiness comes only from the session's app info flag; this class holds no state of its own
	 * for it.
	 */
	public static boolean isInitialized()
	{
		return SessionManager.getInstance().isAppInfoReady();
	}
	
	public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
	{
		onInitializedListener = listener;
	}
	
	/**
	 * Returns the manager's list as it is, typed as a raw ArrayList.
	 */
	public static ArrayList getServiceList()
	{
		return CustomerServiceManager.getInstance().getCustomUserIds();
	}
	
	/**
	 * Returns null when the ID has no cached uid (0) or no cached info for that uid.
	 */
	public static IMSDKCustomerService.IMCustomerServiceInfo getCustomerServiceInfo(String customUserId)
	{
		// Both lookups run before either check. Because uid 0 is tested first, an unknown ID logs
		// "uid == 0" even when info is also null.
		long uid = CustomerServiceManager.getInstance().getUidByCustomId(customUserId);
		CustomerServiceInfo info = CustomerServiceManager.getInstance().getInfoByUid(uid);
		if (uid == 0)
		{
			DTLog.e("uid == 0");
			return null;
		}
		
		if (info == null)
		{
			DTLog.e("info == null");
			return null;
		}
		
		// Each call wraps the cached info in a new public object.
		return new IMSDKCustomerService.IMCustomerServiceInfo(info);
	}
	
	private static void setDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		dataChangedListener = listener;
	}
	
	/**
	 * Returns the call time in seconds, e.g. 1700000000123 ms gives 1700000000. Readiness is
	 * checked before the ID, so a not-ready module reports that error even for a bad ID.
	 */
	public static long connectCustomerService(final String customUserId, final IMMyself.OnActionResultListener listener)
	{
		final long startTime = System.currentTimeMillis() / 1000;
		
		if (!SessionManager.getInstance().isAppInfoReady())
		{
			errorMessage = "Customer Service Module Not Initialized Yet";
			
			if (listener != null)
			{
				// Posted rather than called directly, so the listener runs after this method has
				// returned.
				AppEnv.postDelayed(0, new Runnable()
				{
					@Override
					public void run()
					{
						listener.onFailure("Customer Service Module Not Initialized Yet");
					}
				});
			}
			
			return startTime;
		}
		
		if (!ParamJudge.isValidCustomUserID(customUserId))
		{
			// Stored in errorMessage and also captured for the posted callback.
			final String reason = errorMessage = ParamJudge.getLastError();
			if (listener != null)
			{
				AppEnv.postDelayed(0, new Runnable()
				{
					@Override
					public void run()
					{
						listener.onFailure(reason);
					}
				});
			}
			
			return startTime;
		}
		
		// The resolve action receives the app key and the custom ID. Its failure end maps to
		// onFailure and its done end maps to onSuccess.
		final ResolveUserAction action = new ResolveUserAction();
		action.appKey = IMMyself.getAppKey();
		action.customUserId = customUserId;
		action.failedEndListener = new Action.FailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String reason)
			{
				if (listener != null)
					listener.onFailure(reason);
			}
		};
		action.doneEndListener = new Action.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				if (listener != null)
				{
					// The info is read from the cache after the resolve finishes and can be null
					// if it is still absent.
					IMSDKCustomerService.IMCustomerServiceInfo info = getCustomerServiceInfo(customUserId);
					listener.onSuccess(info);
				}
			}
		};
		// startTime is returned at once, and the listener fires later from the action.
		action.start();
		
		return startTime;
	}
	
	/**
	 * Looks only at cached data and returns null when nothing is cached for this service ID.
	 */
	public static IMServiceNumberInfo getServiceNumberInfo(String serviceId)
	{
		long uid = ServiceNumberManager.getInstance().getUid(serviceId);
		ServiceNumberInfo infoByUid = ServiceNumberManager.getInstance().getInfo(uid);
		if (infoByUid == null)
		{
			return null;
		}
		
		// Five fields are copied into a new public object, which later cache updates do not
		// change.
		IMServiceNumberInfo info = new IMServiceNumberInfo();
		info.setUid(infoByUid.getUid());
		info.setServiceId(infoByUid.getServiceId());
		info.setServiceName(infoByUid.getServiceName());
		info.setServiceFileID(infoByUid.getServiceFileId());
		info.setServiceDesc(infoByUid.getServiceDesc());
		
		return info;
	}
	
	/**
	 * An empty result is reported as an empty IMServiceNumberInfo, not null; only the first result
	 * is used otherwise.
	 */
	public static void fetchServiceNumberInfo(String serviceId, final IMSDKCustomerService.OnGetServiceNumberInfoListener listener)
	{
		// TextUtils.isEmpty is true for both null and a zero-length ID. This failure is called
		// directly, not posted as in connectCustomerService, so it runs before the method returns.
		if (TextUtils.isEmpty(serviceId))
		{
			if (listener != null)
				listener.onFailure("serviceId is null");
			
			return;
		}
		
		final ServiceInfoAction action = new ServiceInfoAction();
		action.addServiceId(serviceId);
		action.failedEndListener = new Action.FailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String reason)
			{
				if (listener != null)
					listener.onFailure(reason);
			}
		};
		
		action.doneEndListener = new Action.DoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				if (listener != null)
				{
					if (action.serviceInfos.size() > 0)
					{
						// The cast requires that serviceInfos holds IMServiceNumberInfo objects.
						IMServiceNumberInfo info = (IMServiceNumberInfo) action.serviceInfos.get(0);
						listener.onSuccess(info);
					}
					else
					{
						listener.onSuccess(new IMServiceNumberInfo());
					}
				}
			}
		};
		action.start();
	}
	
	/**
	 * A null or empty list fails at once; an empty server result is reported as a new empty list.
	 */
	public static void fetchServiceNumberInfos(List<String> serviceIdList, final IMSDKCustomerService.OnGetBatchServiceNumberInfoListener listener)
	{
		if (serviceIdList == null || serviceIdList.size() == 0)
		{
			if (listener != null)
				listener.onFailure("serviceIdList is null");
			
			return;
		}
		
		final ServiceInfoAction action = new ServiceInfoAction();
		// Each ID is added without a check of its own; only the list as a whole is tested for null
		// or empty.
		for (int i = 0; i < serviceIdList.size(); i++)
		{
			action.addServiceId(serviceIdList.get(i));
		}
		
		action.failedEndListener = new Action.FailedEndListener()
		{
			
			@Override
			public void onActionFailedEnd(String reason)
			{
				if (listener != null)
					listener.onFailure(reason);
				
			}
		};
		action.doneEndListener = new Action.DoneEndListener()
		{
			
			@Override
			public void onActionDoneEnd()
			{
				if (listener != null)
				{
					if (action.serviceInfos.size() > 0)
					{
						// The action's own list is passed to the listener, not a copy.
						listener.onSuccess(action.serviceInfos);
					}
					else
					{
						listener.onSuccess(new ArrayList());
					}
				}
				
			}
			
		};
		action.start();
	}
}
