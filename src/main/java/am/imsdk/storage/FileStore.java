/*
 * Builds paths under the app's root directory and reads and writes whole files as UTF-8. JSON
 * helpers serve a cache that maps topic ids to their latest comment time. updateTopicEndTime only
 * changes the object in memory; nothing reaches disk until writeString is called.
 */
package am.imsdk.storage;

import am.client.core.app.env.AppEnv;
import am.common.io.file.util.FileBytes;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain files under AppEnv.getRootDir().
 */
public final class FileStore {
	/** {"CMM","CMMCOLT"} gives root/CMM/CMMCOLT. */
	public static String getPath(String[] parts) {
		StringBuilder path = new StringBuilder(AppEnv.getRootDir());
		for (String part : parts) {
			// An empty array gives the root itself.
			path.append(File.separator).append(part);
		}
		return path.toString();
	}

	public static boolean exists(String path) {
		// False for directories as well as for missing paths.
		return new File(path).isFile();
	}

	/** null when missing or not a JSON object. */
	public static JSONObject readJson(String path) {
		byte[] bytes = FileBytes.readBytes(path);
		try {
			return bytes == null ? null : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The cache maps topic ids (as text) to the time of their latest comment. Returns the cache
	 * with the topic's time set to endTime, or null when the topic isn't cached or its time is
	 * already endTime.
	 */
	public static JSONObject updateTopicEndTime(JSONObject cached, long topicId, long endTime) {
		String key = String.valueOf(topicId);
		// A topic not yet cached is never added here. With {"7":100} and topic 7, time 100 gives
		// null and time 120 gives {"7":120}.
		if (cached == null || !cached.has(key) || cached.optLong(key) == endTime) {
			return null;
		}
		try {
			// put changes the passed object and returns that same object.
			return cached.put(key, endTime);
		} catch (JSONException e) {
			return null;
		}
	}

	public static void writeString(String path, String text) {
		FileBytes.writeBytes(text.getBytes(StandardCharsets.UTF_8), path);
	}
}
