/*
 * Declares an Android service whose onBind returns null, so clients cannot bind.
 */
package am.imsdk.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SdkService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
