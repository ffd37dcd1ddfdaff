/*
 * Keeps a process-wide registry of service numbers: two maps that translate between a uid and its
 * custom user id (the service id), plus an in-memory list of ServiceNumberInfo objects used as a
 * cache. Server JSON enters through parseInfo, which saves the info under its own uid-based file
 * and records both directions of the mapping before saving the manager. getInfo fills the cache
 * lazily through load(), and getCustomUserId can fill the maps from a cached info. Only the two
 * maps go into toJson; the infos share the ISNI directory but use their uid as file base.
 */
package am.imsdk.servicenumber;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTLog;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNumberManager extends JsonFileStore
{
	// 用户标识 -> 自定义标识
	private HashMap customUserIds = new HashMap();
	// 自定义标识 -> 用户标识
	private HashMap uids = new HashMap();

	/**
	 * Cache searched linearly by uid; getInfo adds to it and updateInfo replaces entries in it.
	 */
	private ArrayList infos = new ArrayList();
	
	private static volatile ServiceNumberManager instance;

	public static ServiceNumberManager getInstance()
	{
		if (instance == null)
		{
			synchronized (ServiceNumberManager.class)
			{
				if (instance == null)
				{
					instance = new ServiceNumberManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Swaps in an empty manager; callers that kept the old instance still see its maps.
	 */
	private static void resetInstance()
	{
		synchronized (ServiceNumberManager.class)
		{
			instance = new ServiceNumberManager();
		}
	}

	@Override
	public final String[] getDirNames()
	{
		String[] dirNames = { "ISNI" };
		return dirNames;
	}

	@Override
	public final String[] getKeyParts()
	{
		String[] keyParts = { "IMServiceNumberInfo" };
		return keyParts;
	}

	@Override
	public final String getFileSuffix()
	{
		return "ISNM";
	}

	@Override
	public final String getFileBase()
	{
		return "IMServiceNumberMgr";
	}
	
	@Override
	public final String toJson() throws JSONException
	{	
		JSONObject json = new JSONObject();
		
		{
			JSONObject tempJson = new JSONObject();
			
			// Values in customUserIds are written as strings and those in uids as longs, matching
			// the getString and getLong reads in fromJson.
			for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) customUserIds.entrySet()))
			{
				tempJson.put(entry.getKey(), entry.getValue());
			}
			
			json.put("mMapCustomUserIDs", tempJson);
		}
		
		{
			JSONObject tempJson = new JSONObject();
			
			for (Map.Entry<String, Long> entry : ((Set<Map.Entry<String, Long>>) uids.entrySet()))
			{
				tempJson.put(entry.getKey(), entry.getValue());
			}
			
			json.put("mMapUIDs", tempJson);
		}
		
		return json.toString();
	}

	@Override
	public final void fromJson(JSONObject json) throws JSONException
	{
		if (json == null)
		{
			return;
		}
		
		// Loaded entries are merged into the current maps without clearing them, so a key in the
		// file overwrites the in-memory one and other in-memory keys survive.
		if (json.has("mMapCustomUserIDs"))
		{
			JSONObject tempJson = json.getJSONObject("mMapCustomUserIDs");
			
			if (tempJson != null && tempJson.length() > 0)
			{
				for (@SuppressWarnings("unchecked")
				Iterator<String> it = tempJson.keys(); it.hasNext();)
				{
					String key = it.next();
					customUserIds.put(key, tempJson.getString(key));
				}
			}
		}
		
		if (json.has("mMapUIDs"))
		{
			JSONObject tempJson = json.getJSONObject("mMapUIDs");
			
			if (tempJson != null && tempJson.length() > 0)
			{
				for (@SuppressWarnings("unchecked")
				Iterator<String> it = tempJson.keys(); it.hasNext();)
				{
					String key = it.next();
					uids.put(key, tempJson.getLong(key));
				}
			}
		}
	}

	@Override
	public final void reset()
	{

	}

	// 遍历映射表收集服务号信息，并移除取不到信息的映射
	private ArrayList collectInfos()
	{
		// Unresolved entries are gathered here and removed after the loop, because removing from
		// uids while iterating its key set would throw ConcurrentModificationException.
		Map map = new HashMap();
		
		for (String customUserID : (Set<String>) uids.keySet())
		{
			ServiceNumberInfo info = getInfo((Long) uids.get(customUserID));
			
			if (info != null)
			{
				infos.add(info);
			}
			else
			{
				map.put(customUserID, uids.get(customUserID));
			}
		}
		
		if (map.size() > 0)
		{
			for (String customUserID : (Set<String>) map.keySet())
			{
				uids.remove(customUserID);
				// customUserIds is keyed by the decimal uid, e.g. Long 1001 becomes "1001", the
				// same form as uid + "" used elsewhere.
				customUserIds.remove(String.valueOf(map.get(customUserID)));
			}
		}
		
		return infos;
	}

	// 从JSON解析服务号信息，保存并登记映射
	private ServiceNumberInfo parseInfo(JSONObject jsonObject)
	{
		if (jsonObject == null)
		{
			DTLog.w("jsonObject == null");
			return null;
		}
		
		ServiceNumberInfo info = null;
		
		try
		{
			info = new ServiceNumberInfo();
			
			// Server keys map as uid to uid, snname to name, cid to service id, fid to file id and
			// desc to description; an absent key leaves that field at its default.
			if (jsonObject.has("uid"))
			{
				info.setUid(jsonObject.getLong("uid"));
			}
			
			if (jsonObject.has("snname"))
			{
				info.setServiceName(jsonObject.getString("snname"));
			}
			
			if (jsonObject.has("cid"))
			{
				info.setServiceId(jsonObject.getString("cid"));
			}
			
			if (jsonObject.has("fid"))
			{
				info.setServiceFileId(jsonObject.getString("fid"));
			}
			
			if (jsonObject.has("desc"))
			{
				info.setServiceDesc(jsonObject.getString("desc"));
			}
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			DTLog.e("jsonObject.get error! jsonObject=" + jsonObject);
		}
		
		// The info is written to its own file first; the manager's map file is written by save()
		// only after both maps are updated.
		info.save();
		infos.add(info);
		// getUid returns the uid, so this key matches the uid + "" lookups elsewhere.
		customUserIds.put(info.getUid() + "", info.getServiceId());
		uids.put(info.getServiceId(), info.getUid());
		save();

		return info;
	}

	/**
	 * Replaces the cached info with the same uid, or appends when none matches; no file is written
	 * and the maps are not touched.
	 */
	public final void updateInfo(ServiceNumberInfo newInfo)
	{
		for (ServiceNumberInfo info : ((ArrayList<ServiceNumberInfo>) infos))
		{
			// Breaking right after remove is required, because the for-each would throw if it went
			// on.
			if (info.getUid() == newInfo.getUid())
			{
				infos.remove(info);
				break;
			}
		}

		infos.add(newInfo);
	}
	
	// 内存中没有时新建并从本地加载
	public final ServiceNumberInfo getInfo(long uid)
	{
		if (uid <= 0)
		{
			DTLog.e("uid <= 0");
			return null;
		}
		
		for (ServiceNumberInfo info : ((ArrayList<ServiceNumberInfo>) infos))
		{
			if (info.getUid() == uid)
			{
				return info;
			}
		}
	
		// On a cache miss a new info keyed by uid is loaded and cached, so later calls for the
		// same uid return this same object.
		ServiceNumberInfo info = new ServiceNumberInfo();
		info.setUid(uid);
		info.load();
		infos.add(info);
		return info;
	}
	
	// 根据自定义标识获取用户标识
	public final long getUid(String customUserId)
	{
		// Returns 0 when customUserId has no entry. The stored value is a Long, so its decimal
		// text parses back, e.g. 1001 -> "1001" -> 1001.
		long uid = 0;
		String str;
		
		if (uids.get(customUserId) != null)
		{
			str = String.valueOf(uids.get(customUserId));
			
			if (str != null && str.length() > 0)
			{
				uid = Long.parseLong(str);
			}
		}
		
		return uid;
	}
	
	public final String getCustomUserId(long uid)
	{
		String uidKey = uid + "";
		String customUserId = (String) customUserIds.get(uidKey);
			
		// With no mapped id, the info's service id is used and recorded in both maps without
		// saving. Example: uid 7 unmapped, info service id "abc": "7" -> "abc" and "abc" -> 7 are
		// stored and "abc" is returned.
		if (customUserId == null || customUserId.length() == 0)
		{
			ServiceNumberInfo info = getInfo(uid);
			
			if (info != null && !TextUtils.isEmpty(info.getServiceId()))
			{
				customUserId = info.getServiceId();
				customUserIds.put(uidKey, customUserId);
				uids.put(customUserId, uid);
			}
			else
			{
				return "";
			}
		}
		else
		{
			// Even with a mapped id, "" is returned when the info for uid has an empty service id;
			// otherwise the mapped id is returned, not the info's.
			ServiceNumberInfo info = getInfo(uid);
			if (info == null || TextUtils.isEmpty(info.getServiceId()))
			{
				return "";
			}
		}
		
		return customUserId;
	}
			
	public final void bindCustomUserId(String customUserId, long uid)
	{
		// Negative uids pass these checks, while getInfo needs a positive one; both maps are
		// overwritten in memory and not saved.
		if (customUserId == null || customUserId.length() == 0)
		{
			DTLog.e("customUserID == null || customUserID.length() == 0");
			return;
		}
		
		if (uid == 0)
		{
			DTLog.e("uid == 0");
			return;
		}
		
		customUserIds.put(uid + "", customUserId);
		uids.put(customUserId, uid);
	}

	private void removeInfo(long uid)
	{
		if (uid == 0)
		{
			DTLog.e("uid == 0");
			return;
		}
		
		ServiceNumberInfo info = getInfo(uid);

		if (info != null)
		{
			info.delete();
		}

		for (ServiceNumberInfo cached : ((ArrayList<ServiceNumberInfo>) infos))
		{
			if (cached.getUid() == uid)
			{
				infos.remove(cached);
				break;
			}
		}

		String uidKey = uid + "";
		String customUserId = (String) customUserIds.get(uidKey);

		// The reverse entry is found through the uid's mapped id before the forward entry is
		// removed; the manager file is not saved here.
		if (uids.containsKey(customUserId))
		{
			uids.remove(customUserId);
		}

		if (customUserIds.containsKey(uidKey))
		{
			customUserIds.remove(uidKey);
		}
	}
}
