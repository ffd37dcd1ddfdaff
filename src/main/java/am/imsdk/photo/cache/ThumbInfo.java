/*
 * Stores, for each fileId, which thumbnail sizes have been saved, as JSON with "mFileID" and an
 * "mMapThumbExist" object whose keys have the form "width_height". ImageThumbnail loads this
 * record, adds a key and saves it after writing a thumbnail, and reads it to find a larger size to
 * scale from. getThumbMap returns the live map, so callers change it in place before calling save.
 */
package am.imsdk.photo.cache;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTTool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThumbInfo extends JsonFileStore {
	private String fileId = "";
	private HashMap thumbMap = new HashMap();

	@Override
	public final String[] getDirNames() {
		return new String[] { "II" };
	}

	@Override
	public final String[] getKeyParts() {
		return new String[] { "IMImage" };
	}

	@Override
	public final String getFileSuffix() {
		// The "_ti" ending keeps this record's suffix apart from the photo and thumbnail suffixes
		// for the same fileId.
		return DTTool.getMD5String(fileId) + "_" + "ti";
	}

	@Override
	public final String getFileBase() {
		return fileId + "thumbinfo.txt";
	}

	@Override
	@SuppressWarnings("unchecked")
	public final String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("mFileID", fileId);

		JSONObject thumbsJson = new JSONObject();
		// Each key and value is copied as stored; ImageThumbnail only ever puts true.
		for (Map.Entry entry : (Set<Map.Entry>) thumbMap.entrySet()) {
			thumbsJson.put((String) entry.getKey(), entry.getValue());
		}
		json.put("mMapThumbExist", thumbsJson);

		return json.toString();
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void fromJson(final JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			return;
		}

		if (jsonObj.has("mFileID")) {
			fileId = jsonObj.getString("mFileID");
		}

		// Without "mMapThumbExist" the map is left unchanged. Entries are added to the existing
		// map, never cleared, so a fresh instance shows only what was loaded.
		if (!jsonObj.has("mMapThumbExist")) {
			return;
		}
		JSONObject thumbsJson = jsonObj.getJSONObject("mMapThumbExist");
		if (thumbsJson != null && thumbsJson.length() > 0) {
			Iterator<String> iterator = (thumbsJson.keys());
			while (iterator.hasNext()) {
				String key = iterator.next();
				// getBoolean throws JSONException if a value cannot be read as a boolean.
				thumbMap.put(key, thumbsJson.getBoolean(key));
			}
		}
	}

	@Override
	public final void reset() {
	}

	@SuppressWarnings("unused")
	private String getFileId() {
		return fileId;
	}

	public final void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public final HashMap getThumbMap() {
		return thumbMap;
	}
}
