/*
 * SDK-wide setup and metadata: init passes context and appName to ConnectionManager, then
 * registers its connectivity and screen receivers on the same context, and getApplicationContext
 * reads the context back from ConnectionManager. Version values are constants, and getLastError
 * exposes the last message recorded by ParamJudge.
 */
package imsdk.data;

import am.imsdk.api.ConnectionManager;
import am.imsdk.audio.ParamJudge;

import android.content.Context;

//-------------------------------------------------------------
//IMSDK相关API
//-------------------------------------------------------------
public final class IMSDK
{
	public static void init(Context context,final String appName)
	{
		ConnectionManager.initialize(context,appName);
		ConnectionManager.registerConnectivityReceiver(context);
		ConnectionManager.registerScreenReceiver(context);
	}

	public static Context getApplicationContext(){
		return ConnectionManager.getContext();
	}

	//----------------------------------
	//取SDK的相关信息（如SDK版本）
	//----------------------------------

	public static int getVersionCode()
	{
		// Numeric form of getVersionName, 139 for 1.3.9; change both together.
		return 139;
	}

	public static String getVersionName()
	{
		return "1.3.9";
	}

	public static String getVersionDesc()
	{
		return "";
	}

	//----------------------------------
	//错误信息
	//----------------------------------
	public static String getLastError()
	{
		return ParamJudge.getLastError();
	}

	public interface OnDataChangedListener{
		public void onDataChanged();
	}

	public interface OnActionProgressListener{
		public void onSuccess();
		public void onProgress(double percent);
		public void onFailure(String error);
	}
}
