/*
 * Keeps named lists of java.util.Observer in one shared instance, and registration and removal are
 * synchronized. Posting copies a name's list under the lock. It then calls each observer's update
 * with a null Observable and the posted data, always on the main thread.
 */
package am.imsdk.t;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * Name → observers. A notification posted on the main thread is delivered at once; one posted on
 * another thread is queued to the main thread.
 */
public final class DTNotificationCenter
{
	private static final DTNotificationCenter sInstance = new DTNotificationCenter();

	private final Map<String, List<Observer>> observers = new HashMap<String, List<Observer>>();
	/**
	 * Bound to the main looper, so queued posts run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static DTNotificationCenter getInstance()
	{
		return sInstance;
	}

	public synchronized void addObserver(String name, Observer observer)
	{
		List<Observer> list = observers.get(name);

		if (list == null)
		{
			list = new ArrayList<Observer>();
			observers.put(name, list);
		}

		// The same observer added twice is called twice per post.
		list.add(observer);
	}

	public synchronized void removeObservers(String name)
	{
		observers.remove(name);
	}

	/** Takes out one observer, and the name once it has none left. */
	public synchronized void removeObserver(String name, Observer observer)
	{
		List<Observer> list = observers.get(name);

		if (list != null && list.remove(observer) && list.isEmpty())
		{
			observers.remove(name);
		}
	}

	public void postNotification(String name)
	{
		postNotification(name, null);
	}

	public void postNotification(final String name, final Object data)
	{
		// Off the main thread, the call re-posts itself and returns, so observers never run on the
		// posting thread.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					postNotification(name, data);
				}
			});
			return;
		}

		List<Observer> copy;
		synchronized (this)
		{
			List<Observer> list = observers.get(name);
			if (list == null)
			{
				return;
			}
			// Copying under the lock lets observers add or remove observers during delivery
			// without a ConcurrentModificationException.
			copy = new ArrayList<Observer>(list);
		}

		for (Observer observer : copy)
		{
			observer.update(null, data);
		}
	}

	/** Drops notifications queued from other threads and not yet delivered; observers stay. */
	public void removeAllCallbacksAndMessages()
	{
		handler.removeCallbacksAndMessages(null);
	}
}
