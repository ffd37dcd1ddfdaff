/*
 * Keeps the socket's server addresses as one persisted JSON record held in a singleton.
 * getInstance creates it on first use; init re-creates it, discarding unsaved changes and
 * reloading from storage. Setters turn null into an empty string, and fromJson and reset restore
 * the same empty defaults, so getters never hand out null. Among the JsonFileStore hooks, base and
 * suffix are fixed, and directory and key parts are null.
 */
package am.client.core.config;

import am.imsdk.persist.JsonFileStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted address book of the socket: SIS address, resolved IM address, the IM address list
 * from SIS and the last address that connected. Addresses are "host:port"; getters never return null.
 */
public final class ServerConfig extends JsonFileStore
{
	private static ServerConfig sInstance;

	private String sisAddress = "";
	private String imAddress = "";
	private String currentIMAddress = "";
	private String overrideAddress = "";
	private final List<String> imAddressList = new ArrayList<String>();

	/** (Re)creates the instance and loads the stored addresses. */
	public static synchronized void init()
	{
		// A fresh object replaces the old one before load, so references taken earlier from
		// getInstance keep their old values.
		sInstance = new ServerConfig();
		sInstance.load();
	}

	public static synchronized ServerConfig getInstance()
	{
		if (sInstance == null)
		{
			init();
		}

		return sInstance;
	}

	public String getSisAddress()
	{
		return sisAddress;
	}

	public void setSisAddress(String address)
	{
		sisAddress = address != null ? address : "";
	}

	public String getImAddress()
	{
		return imAddress;
	}

	public void setImAddress(String address)
	{
		imAddress = address != null ? address : "";
	}

	public void setCurrentIMAddress(String address)
	{
		currentIMAddress = address != null ? address : "";
	}

	public String getOverrideAddress()
	{
		return overrideAddress;
	}

	/**
	 * Returns the live list, not a copy: changes made by the caller show up in the next toJson.
	 */
	public List<String> getIMAddressList()
	{
		return imAddressList;
	}

	public void addIMAddress(String address)
	{
		// No null or duplicate check: the same address can be added twice and is then stored
		// twice.
		imAddressList.add(address);
	}

	@Override
	public String[] getDirNames()
	{
		return null;
	}

	@Override
	public String[] getKeyParts()
	{
		return null;
	}

	@Override
	public String getFileSuffix()
	{
		return "ISC";
	}

	@Override
	public String getFileBase()
	{
		return "IMServerConfig";
	}

	@Override
	public String toJson() throws JSONException
	{
		JSONObject json = new JSONObject();

		json.put("sis", sisAddress);
		json.put("im", imAddress);
		json.put("current", currentIMAddress);
		json.put("override", overrideAddress);
		// Stored as a JSON array, which fromJson reads back element by element.
		json.put("list", new JSONArray(imAddressList));
		return json.toString();
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException
	{
		// optString yields "" for a missing key, the same empty default the setters use.
		sisAddress = json.optString("sis");
		imAddress = json.optString("im");
		currentIMAddress = json.optString("current");
		overrideAddress = json.optString("override");
		// Cleared before refilling so that loading twice does not append; a missing "list" leaves
		// it empty.
		imAddressList.clear();

		JSONArray list = json.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++)
		{
			imAddressList.add(list.getString(i));
		}
	}

	@Override
	public void reset()
	{
		sisAddress = "";
		imAddress = "";
		currentIMAddress = "";
		overrideAddress = "";
		imAddressList.clear();
	}
}
