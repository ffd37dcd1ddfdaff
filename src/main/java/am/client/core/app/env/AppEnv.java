/*
 * Holds the SDK's process-wide state in statics. The Android context, once set, decides the file
 * root and whether the asset properties can be read. A lazily created handler on the main looper
 * runs the delayed and posted work. getProperties rebuilds its result from both sources on every
 * call, so a changed system property takes effect on the next lookup.
 */
package am.client.core.app.env;

import app.persist.json.DeviceInfo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * Process-wide environment of the SDK: context, data root, main-thread handler and settings.
 * Delays are in seconds.
 */
public final class AppEnv
{
	private static Context sContext;
	private static String sAppName;
	private static Handler sHandler;

	public static Context getContext()
	{
		return sContext;
	}

	public static void setContext(Context context)
	{
		sContext = context;
	}

	/** Only recorded: the data root does not depend on it, so both init paths share one root. */
	public static void setAppName(String appName)
	{
		sAppName = appName;
	}

	/** Root of all SDK files: <filesDir>/imsdk (a temp dir before setContext). */
	public static String getRootDir()
	{
		// Before setContext the root is "imsdk" under the JVM temp dir; after it, under the app's
		// files dir, so files written before and after setContext land in different places.
		File parent = sContext != null ? sContext.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
		return new File(parent, "imsdk").getAbsolutePath();
	}

	public static String getDataDir()
	{
		return getRootDir();
	}

	/** The assets file imsdk.properties, overlaid by Java system properties named imsdk.* (prefix stripped). */
	public static Properties getProperties()
	{
		Properties properties = new Properties();

		if (sContext != null)
		{
			try
			{
				InputStream in = sContext.getAssets().open("imsdk.properties");
				try
				{
					properties.load(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				// no assets file
			}
		}

		// Applied after the asset file, so a system property imsdk.file_url replaces file_url from
		// the asset; substring(6) drops the six characters of "imsdk.".
		for (String name : System.getProperties().stringPropertyNames())
		{
			if (name.startsWith("imsdk."))
			{
				properties.setProperty(name.substring(6), System.getProperty(name));
			}
		}

		return properties;
	}

	/**
	 * synchronized so that concurrent first calls create only one Handler.
	 */
	public static synchronized Handler getMainHandler()
	{
		if (sHandler == null)
		{
			sHandler = new Handler(Looper.getMainLooper());
		}

		return sHandler;
	}

	public static void postDelayed(long seconds, Runnable runnable)
	{
		// Seconds to milliseconds: 3 becomes 3000.
		getMainHandler().postDelayed(runnable, seconds * 1000);
	}

	public static void removeCallbacks(Runnable runnable)
	{
		getMainHandler().removeCallbacks(runnable);
	}

	public static boolean isUIThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static boolean isNetworkAvailable()
	{
		return DeviceInfo.isNetworkAvailable(sContext);
	}
}
