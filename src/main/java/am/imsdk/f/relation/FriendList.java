/*
 * Keeps the current user's friend list as one shared instance on top of BaseUsersMgr, supplying
 * its directory name, key part and file name pieces, and converting the owner UID and its two ID
 * lists to and from JSON. The constructor reads the current UID and calls load() only when that
 * UID is nonzero. resetInstance always replaces the instance, so it rebinds to the UID that is
 * current at that moment.
 */
package am.imsdk.f.relation;

import am.imsdk.audio.BaseUsersMgr;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendList extends BaseUsersMgr {

	/**
	 * Volatile so that a thread passing the unlocked check in getInstance never sees a half-built
	 * list.
	 */
	private static volatile FriendList instance;

	@Override
	public final String[] getDirNames() {
		return new String[] { "IFL" };
	}

	@Override
	public final String[] getKeyParts() {
		return new String[] { "IMFriendsList" };
	}

	@Override
	public final String getFileSuffix() {
		return DTTool.getEncodedString(ownerUid);
	}

	@Override
	public final String getFileBase() {
		// The plain decimal UID, so UID 42 gives "42".
		return String.valueOf(ownerUid);
	}

	@Override
	public final String toJson() throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("mUID", ownerUid);
		jobj.put("mUIDsList", new JSONArray(uidList));
		jobj.put("mCustomUserIDsList", new JSONArray(customUserIDList));
		return jobj.toString();
	}

	@Override
	public final void fromJson(JSONObject res) throws JSONException {
		// Arrays that are absent or empty do not clear the lists, so loading {"mUIDsList":[]}
		// keeps the friends already held.
		if (res == null)
			return;
		if (res.has("mUID"))
			ownerUid = res.getLong("mUID");
		JSONArray jarray;
		if (res.has("mUIDsList")) {
			jarray = res.getJSONArray("mUIDsList");
			if (jarray != null && jarray.length() > 0) {
				uidList.clear();
				for (int i = 0; i < jarray.length(); i++)
					uidList.add(jarray.getLong(i));

			}
		}
		if (res.has("mCustomUserIDsList")) {
			jarray = res.getJSONArray("mCustomUserIDsList");
			if (jarray != null && jarray.length() > 0) {
				customUserIDList.clear();
				for (int i = 0; i < jarray.length(); i++)
					customUserIDList.add(jarray.getString(i));

			}
		}
	}

	@Override
	public final void reset() {
	}

	public FriendList() {
		ownerUid = UserManager.getInstance().getCurrentUID();
		// With no logged-in UID (0), load() is skipped.
		if (ownerUid != 0L)
			load();
	}

	/**
	 * Double-checked locking: the lock is taken only while no instance exists yet.
	 */
	public static FriendList getInstance() {
		if (instance == null)
			synchronized (FriendList.class) {
				if (instance == null)
					instance = new FriendList();
			}
		return instance;
	}

	public static void resetInstance() {
		synchronized (FriendList.class) {
			instance = new FriendList();
		}
	}
}
