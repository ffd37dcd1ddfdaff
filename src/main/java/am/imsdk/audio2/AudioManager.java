/*
 * Process-wide cache of AudioItem objects keyed by string, created lazily with double-checked
 * locking. getAudio loads an item on first request; createAudio picks a free numeric key and
 * caches the item in memory without saving it.
 */
package am.imsdk.audio2;

import am.imsdk.t.DTLog;

import java.util.HashMap;

public final class AudioManager {

	private static volatile AudioManager instance;

	public static AudioManager getInstance() {
		if (instance == null) {
			synchronized (AudioManager.class) {
				if (instance == null) {
					instance = new AudioManager();
				}
			}
		}
		return instance;
	}

	private AudioManager() {}

	private HashMap audiosByKey = new HashMap();


	/**
	 * On a cache miss an item is built, its bytes are loaded if a file exists, and it is cached
	 * even when none does, so later calls skip the disk.
	 */
	public final AudioItem getAudio(String key)
	{
		AudioItem value = (AudioItem)audiosByKey.get(key);

		if (value != null)
		{
			if (!(value instanceof AudioItem))
			{
				DTLog.e("!(audio instanceof IMAudio)");
				return null;
			}
			return value;
		}

		AudioItem result = new AudioItem();
		result.setKey(key);
		result.load();
		audiosByKey.put(key, result);
		return result;
	}

	public final AudioItem createAudio(byte[] data)
	{
		AudioItem result = new AudioItem();

		// find the first numeric key that has no file yet
		for (int i = 0; i < 100000000; i++) {
			String key = String.valueOf(i);
			result.setKey(key);
			if (!result.exists()) {
				break;
			}
		}

		// If every key from "0" to "99999999" already has a file, the loop ends on the last one
		// and the item is returned with no data and is not cached.
		if (!result.exists()) {
			result.setData(data);
			String key = result.getKey();
			audiosByKey.put(key, result);
		}

		return result;
	}

	public final void renameKey(String oldKey, String newKey)
	{
		AudioItem audio = (AudioItem)audiosByKey.get(oldKey);
		if (audio != null)
		{
			audiosByKey.put(oldKey, null);
			audiosByKey.put(newKey, audio);
		}
	}
}
