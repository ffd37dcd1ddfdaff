/*
 * Reads device facts from Android system services. Every lookup is guarded against null, so a
 * missing service or value gives the empty default instead of an exception.
 */
package app.persist.json;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/** Device facts sent to the SIS or logged; a null context gives "" / false. */
public final class DeviceInfo
{
	public static String getDeviceId(Context context)
	{
		// The ANDROID_ID value from secure settings.
		String id = context == null ? null
				: Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** MCC+MNC of the SIM operator, e.g. "46001"; "" if unknown. */
	public static String getOperatorCode(Context context)
	{
		TelephonyManager tm = context == null ? null
				: (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String code = tm == null ? null : tm.getSimOperator();
		return code == null ? "" : code;
	}

	/** Name of the active network type (e.g. "WIFI", "MOBILE"), or "none". */
	public static String getNetworkType(Context context)
	{
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? "none" : info.getTypeName();
	}

	public static boolean isNetworkAvailable(Context context)
	{
		NetworkInfo info = getActiveNetwork(context);
		// An active network that is still connecting counts as unavailable.
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetwork(Context context)
	{
		ConnectivityManager cm = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and it needs the
		// ACCESS_NETWORK_STATE permission.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
