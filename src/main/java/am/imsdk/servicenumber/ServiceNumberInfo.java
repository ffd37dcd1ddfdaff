/*
 * Holds one service number's uid, service id, name, file id and description and persists them as
 * JSON through JsonFileStore. The directory and key parts are fixed, while the file base and
 * suffix are computed from uid at call time, so they follow any change to uid. toJson and fromJson
 * use the same m-prefixed keys, so a written record reads back into the same fields.
 */
package am.imsdk.servicenumber;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceNumberInfo extends JsonFileStore
{
	private long uid;

	private String serviceId;

	private String serviceName;

	private String serviceFileId;

	private String serviceDesc;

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
		// The suffix varies with uid through DTTool.getEncodedString, alongside the plain decimal
		// base below.
		return DTTool.getEncodedString(uid);
	}

	@Override
	public final String getFileBase()
	{
		// Decimal form of uid, e.g. uid 42 gives "42"; with uid still unset the base is "0".
		return uid + "";
	}

	@Override
	public final String toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		// org.json drops a key whose value is null, so a null string field is not written and
		// fromJson then leaves that field as it was.
		json.put("mUID", uid);
		json.put("mServiceId", serviceId);
		json.put("mServiceName", serviceName);
		json.put("mServiceFileID", serviceFileId);
		json.put("mServiceDesc", serviceDesc);
		return json.toString();
	}

	@Override
	public final void fromJson(JSONObject json) throws JSONException
	{
		if (json == null)
		{
			return;
		}

		// Each key is applied only when present, so fields absent from the JSON keep their current
		// values instead of being cleared.
		if (json.has("mUID"))
		{
			uid = json.getLong("mUID");
		}

		if (json.has("mServiceId"))
		{
			serviceId = json.getString("mServiceId");
		}

		if (json.has("mServiceName"))
		{
			serviceName = json.getString("mServiceName");
		}

		if (json.has("mServiceFileID"))
		{
			serviceFileId = json.getString("mServiceFileID");
		}

		if (json.has("mServiceDesc"))
		{
			serviceDesc = json.getString("mServiceDesc");
		}
	}

	@Override
	public final void reset()
	{

	}

	public final long getUid()
	{
		return uid;
	}

	public final void setUid(long value)
	{
		uid = value;
	}

	public final String getServiceId()
	{
		return serviceId;
	}

	public final void setServiceId(String value)
	{
		serviceId = value;
	}

	public final String getServiceName()
	{
		return serviceName;
	}

	public final void setServiceName(String value)
	{
		serviceName = value;
	}

	public final String getServiceFileId()
	{
		return serviceFileId;
	}

	public final void setServiceFileId(String value)
	{
		serviceFileId = value;
	}

	public final String getServiceDesc()
	{
		return serviceDesc;
	}

	public final void setServiceDesc(String value)
	{
		serviceDesc = value;
	}
	
}
