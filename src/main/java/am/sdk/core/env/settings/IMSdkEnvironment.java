/*
 * Gives the SDK's base directory, which is the root directory AppEnv reports.
 */
package am.sdk.core.env.settings;

import am.client.core.app.env.AppEnv;

public final class IMSdkEnvironment
{
	/** Base directory of the SDK's files. */
	public static String getBaseDirectory()
	{
		return AppEnv.getRootDir();
	}
}
