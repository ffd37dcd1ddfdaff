/*
 * Keeps a two-way mapping between numeric uids and custom user ids, persisted as one JSON file,
 * plus an in-memory list of CustomerServiceInfo records that each save to their own file.
 * updateInfo fills a record, saves it, binds its ids and saves the mapping. Lookups try the maps
 * first and fall back to getInfoByUid, which loads and caches records on demand. The maps and list
 * are plain collections with no locking.
 */
package am.imsdk.customerservice;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceManager extends JsonFileStore {

	private HashMap customUserIdByUid = new HashMap();
	private HashMap uidByCustomUserId = new HashMap();
	/**
	 * Records loaded or created so far; searched linearly by getInfoByUid and not written by this
	 * class's toJson.
	 */
	private ArrayList infos = new ArrayList();

	public CustomerServiceManager() {
		// load() runs during construction, so on first use it runs inside getInstance's locked
		// block.
		load();
	}
	
	private static volatile CustomerServiceManager instance;
	

	public static CustomerServiceManager getInstance() {
		if (instance == null) {
			synchronized (CustomerServiceManager.class) {
				if (instance == null) {
					instance = new CustomerServiceManager();
				}
			}
		}
		return instance;
	}
	
	@SuppressWarnings("unused")
	private static void resetInstance()
	{
		synchronized (CustomerServiceManager.class) 
		{
			instance = new CustomerServiceManager();
		}
	}

	@Override
	public final String[] getDirNames() {
		return new String[]{"IPCSI"};
	}
	
	@Override
	public final String[] getKeyParts()
	{
		return new String[]{"IMPrivateCustomerServiceInfo"};
	}
	@Override
	public final String getFileSuffix() {
		return "ICSM";
	}
	@Override
	public final String getFileBase() {
		return "IMCustomerServiceMgr";
	}
	@Override
	public final String toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		JSONObject jsonCustomUserIDs = new JSONObject();
        for(Map.Entry<String, String> entry : ((Map<String, String>)this.customUserIdByUid).entrySet())
        {
            jsonCustomUserIDs.put(entry.getKey(), entry.getValue());
        }
		
		json.put("mMapCustomUserIDs", jsonCustomUserIDs);
		JSONObject jsonUIDs = new JSONObject();
		for(Map.Entry<String, Long> entry : ((Map<String, Long>)this.uidByCustomUserId).entrySet())
        {
            jsonUIDs.put(entry.getKey(), entry.getValue());
        }
		
		json.put("mMapUIDs", jsonUIDs);
		return json.toString();
	}
	
	@Override
	public final void fromJson(JSONObject json) throws JSONException
	{
		if (json == null) {
			return;
		}
		
		// Entries are added to the current maps without clearing them, so reading merges with what
		// is in memory and equal keys are overwritten.
		if (json.has("mMapCustomUserIDs")) {
			JSONObject customUserIDs = json.getJSONObject("mMapCustomUserIDs");
			if (customUserIDs != null)
			{
				if (customUserIDs.length() > 0)
				{
					Iterator iterator = customUserIDs.keys();
					while( iterator.hasNext())
					{
						String key = (String)iterator.next();
						String value = customUserIDs.getString(key);
						this.customUserIdByUid.put(key, value);
					}
				}
			}
		}
		
		if (json.has("mMapUIDs")) {
			JSONObject uids = json.getJSONObject("mMapUIDs");
			if (uids != null)
			{
				if (uids.length() > 0)
				{
					Iterator iterator = uids.keys();
					while( iterator.hasNext())
					{
						String key = (String) iterator.next();
						long value = uids.getLong(key);
						this.uidByCustomUserId.put(key, value);
					}
				}
			}
		}
		
	}
	
	@Override
	public final void reset() {}
	
	public final ArrayList getCustomUserIds()
	{
		ArrayList results = new ArrayList();
		// Returns a new list of the reverse map's keys in HashMap order, which is unspecified;
		// changing it leaves the maps untouched.
		Set set = this.uidByCustomUserId.keySet();
		Iterator iterator = set.iterator();
		while(iterator.hasNext())
		{
			String customUserID = (String)iterator.next();
			results.add(customUserID);
		}
		
		return results;
	}
	
	/**
	 * getInfoByUid returns an object for every uid above zero, loading or creating one. So for
	 * such a uid this path saves that record, binds its ids and returns.
	 */
	public final CustomerServiceInfo updateInfo(JSONObject jsonObject)
	{
		if(jsonObject == null)
		{
			DTLog.e("jsonObject == null");
			return null;
		}
		
		CustomerServiceInfo result = null;
		
		try {
			// A missing or non-numeric "uid" throws here, so result stays null and null is
			// returned below.
			result = getInfoByUid(jsonObject.getLong("uid"));
			
			if(result != null)
			{
				result.setCustomUserId(jsonObject.getString("cid"));
				result.setEmail(jsonObject.getString("email"));
				result.setNickName(jsonObject.getString("nickname"));
				result.setTelephone(jsonObject.getString("tel"));
				result.setVersion(jsonObject.getLong("v"));
				result.setMainPhotoId(jsonObject.getString("fid"));
				// The record file is written first, then the ids are bound in memory, and save()
				// persists the maps because bindCustomUserId writes nothing.
				result.save();
				bindCustomUserId(result.getCustomUserId(), result.getUid());
				save();
				return result;
			}
			
			result = new CustomerServiceInfo();
			result.setUid(jsonObject.getLong("uid"));
			result.setCustomUserId(jsonObject.getString("cid"));
			result.setEmail(jsonObject.getString("email"));
			result.setNickName(jsonObject.getString("nickname"));
			result.setTelephone(jsonObject.getString("tel"));
			result.setVersion(jsonObject.getLong("v"));
			result.setMainPhotoId(jsonObject.getString("fid"));
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("jsonObject.get error! jsonObject=" + jsonObject);
		}
		
		// A new record is kept only with a non-empty custom id and a uid above zero. getUid
		// reports 0 for any negative uid. A record without a readable uid leaves result null.
		if(result == null || result.getCustomUserId().length() == 0)
		{
			DTLog.e("result.getCustomUserID().length() == 0");
			return null;
		}
		
		if(result.getUid() == 0)
		{
			DTLog.e("result.getUID() == 0");
			return null;
		}
		
		result.save();
		
		infos.add(result);
		
		// Both maps are set directly rather than through bindCustomUserId, so any earlier binding
		// for this uid is simply overwritten.
		customUserIdByUid.put(String.valueOf(result.getUid()), result.getCustomUserId());
		uidByCustomUserId.put(result.getCustomUserId(), result.getUid());
		save();
		
		return result;
	}
	
	public final CustomerServiceInfo getInfoByUid(long uid)
	{
		if(uid <= 0)
		{
			DTLog.e("uid <= 0");
			return null;
		}
		
		Iterator iterator = infos.iterator();
		while(iterator.hasNext())
		{
			CustomerServiceInfo info = (CustomerServiceInfo)iterator.next();
			if(info.getUid() == uid)
			{
				return info;
			}
		}
		
		// On a miss a record is created and loaded from its file, and it is cached even if no file
		// exists; a second call for uid 42 returns that same object with only the uid set.
		CustomerServiceInfo result = new CustomerServiceInfo();
		result.setUid(uid);
		result.load();
		infos.add(result);
		
		return result;
	}
	
	public final long getUidByCustomId(String customUserID)
	{
		long result = 0;
		
		if(uidByCustomUserId.get(customUserID) == null)
		{
			return result;
		}
		
		// The stored value is a Long that is turned into text and parsed back, so 42L becomes "42"
		// and then 42.
		String value = String.valueOf(uidByCustomUserId.get(customUserID));
		if(value != null)
		{
			if(value.length() > 0)
			{
				result = Long.parseLong(value);
			}
		}
		
		return result;
	}
	
	
	public final String getCustomUserIdByUid(long uid)
	{
		String result = "";
		String uidString = String.valueOf(uid);
		
		// A map hit is returned only when non-empty; otherwise the record is consulted, which may
		// load and cache it as a side effect.
		result = (String)customUserIdByUid.get(uidString);
		
		if(result != null)
		{
			if(result.length() != 0)
			{
				return result;
			}
		}
		
		CustomerServiceInfo info = getInfoByUid(uid);
		if(info != null)
		{
			if(info.getCustomUserId().length() != 0)
			{
				return info.getCustomUserId();
			}
		}
		
		return "";
	}
	
	
	/**
	 * Rejects an empty id and uid 0. When the uid already maps to another custom id, it is rebound
	 * to customUserID. Nothing is written to disk here.
	 */
	public final void bindCustomUserId(String customUserID, long uid)
	{
		if(customUserID == null || customUserID.length() == 0)
		{
			DTLog.e("customUserID == null || customUserID.length() == 0");
			return;
		}
		
		if(uid == 0)
		{
			DTLog.e("uid == 0");
			return;
		}
		
		String key = String.valueOf(uid);
		
		String value = (String)customUserIdByUid.get(key);
		if(value != null)
		{
			if(value.equals(customUserID))
			{
				DTLog.e("value.equals(customUserID) , value=" + value + " key=" + key);
				return;
			}
			
			// Example: uid 7 is bound to "a", then bind("b", 7) runs. "7" now maps to "b", and the
			// reverse lookup of "a" gives 7, equal to uid, so "b" maps to 7 as well, while the
			// entry from "a" to 7 stays in place.
			customUserIdByUid.put(key, customUserID);
			long tempUID = Long.parseLong(String.valueOf(uidByCustomUserId.get(value)));
			// When the old id pointed to a different uid, only the forward map has changed and no
			// reverse entry is added for customUserID.
			if(tempUID != 0 && tempUID != uid)
			{
				DTLog.e("tempUID != uid");
				return;
			}
			uidByCustomUserId.put(customUserID, uid);
		}
		else
		{
			customUserIdByUid.put(key, customUserID);
			uidByCustomUserId.put(customUserID, uid);
		}
		
	}
	
	public final void removeByUid(long uid)
	{
		if(uid == 0)
		{
			DTLog.e("uid == 0");
			return;
		}
		
		// getInfoByUid adds the record to infos if it was absent, so for a uid above zero the
		// contains check passes and delete() is called, even on a record loaded just for this.
		CustomerServiceInfo info = getInfoByUid(uid);
		if(info != null && infos.contains(info))
		{
			infos.remove(info);
			info.delete();
		}
		
		// Map entries are removed even for a negative uid, which has no record. The maps are not
		// saved here, so save() is needed to persist the removal.
		String key = String.valueOf(uid);
		String value = (String)customUserIdByUid.get(key);
		if(uidByCustomUserId.containsKey(value))
		{
			uidByCustomUserId.remove(value);
		}
		
		if(customUserIdByUid.containsKey(key))
		{
			customUserIdByUid.remove(key);
		}
	}
}
