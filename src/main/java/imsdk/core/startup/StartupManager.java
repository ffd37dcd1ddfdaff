/*
 * Starts SdkService at most once per process. The flag is read and set under the class lock.
 */
package imsdk.core.startup;

import am.imsdk.api.SdkService;
import am.imsdk.t.DTLog;

import android.content.Context;
import android.content.Intent;

/** Starts the SDK's service once per process. */
public final class StartupManager
{
	private static boolean sStarted;

	public static synchronized boolean isStarted()
	{
		return sStarted;
	}

	public static synchronized void start(Context context)
	{
		// A null context is ignored and leaves the flag unset.
		if (sStarted || context == null)
		{
			return;
		}

		try
		{
			context.startService(new Intent(context, SdkService.class));
			// The flag is set only after startService returns without throwing, so a failed start
			// can be retried by a later call.
			sStarted = true;
		}
		catch (RuntimeException e)
		{
			// e.g. background-start limits (API 26+)
			DTLog.w("startService failed: " + e);
		}
	}
}
