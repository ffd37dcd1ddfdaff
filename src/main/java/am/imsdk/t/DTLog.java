/*
 * Sends every message to android.util.Log under the IMSDK tag, with null written as the text null.
 * The "always logged" variants and the two-part warning forward to the plain methods.
 */
package am.imsdk.t;

import android.util.Log;

/** Thin android.util.Log wrapper with one tag; null messages are logged as "null". */
public final class DTLog
{
	private static final String TAG = "IMSDK";

	public static void d(String msg)
	{
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg)
	{
		Log.e(TAG, String.valueOf(msg));
	}

	public static void i(String msg)
	{
		Log.i(TAG, String.valueOf(msg));
	}

	/** Info that is always logged. */
	public static void ii(String msg)
	{
		i(msg);
	}

	public static void w(String msg)
	{
		Log.w(TAG, String.valueOf(msg));
	}

	public static void w(String msg, String more)
	{
		// The two parts are joined with no separator.
		w(msg + more);
	}

	/** Warning that is always logged. */
	public static void wi(String msg)
	{
		w(msg);
	}
}
