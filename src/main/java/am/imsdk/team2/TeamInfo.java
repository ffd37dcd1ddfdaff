/*
 * Holds one team's attributes on top of the member lists inherited from BaseUsersMgr and persists
 * them as JSON in the IPTI directory, with file names computed from teamId. The record is filled
 * either from a saved file through fromJson or from a server reply through parseFromServer, which
 * only applies when the reply names the teamId already set. TeamType converts between the server's
 * numeric codes and the enum names used in saved files.
 */
package am.imsdk.team2;

import am.imsdk.audio.BaseUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamInfo extends BaseUsersMgr
{	
	/**
	 * Server codes map to constants through codeMap. fromCode returns Default, and logs, for an
	 * unknown code.
	 */
	public static enum TeamType
	{
		Default(0),
		Group(1);
		
		private final int code;
		private static final SparseArray<TeamType> codeMap = new SparseArray<TeamType>();
		
		/**
		 * Runs after both constants exist, so values() is complete; a later constant reusing a
		 * code would replace the earlier one in codeMap.
		 */
		static
		{
			for (TeamType type : values())
			{
				codeMap.put(type.code, type);
			}
		}
		
		private TeamType(int code)
		{
			this.code = code;
		}
		
		public final int getCode()
		{
			return code;
		}
		
		public static TeamType fromCode(int code)
		{
			TeamType type = codeMap.get(code);
		
			if (type == null)
			{
				DTLog.e("type == null");
				return Default;
			}
			
			return type;
		}
	}
	
	private long teamId;
	
	/**
	 * These defaults hold until fromJson or parseFromServer assigns the fields: Default type,
	 * empty strings, and zero ids and count.
	 */
	private TeamType teamType = TeamType.Default;
	
	private String teamName = "";
	
	private long founderUid;
	
	private long teamOwnerUid;
	
	private String coreInfo = "";
	
	private String exInfo = "";
	
	private long maxCount;

	@Override
	public final String[] getDirNames()
	{
		return new String[] {"IPTI"};
	}
	
	@Override
	public final String[] getKeyParts()
	{
		return new String[] {"IMPrivateTeamInfo"};
	}
	
	@Override
	public final String getFileSuffix()
	{
		// The suffix varies with teamId through DTTool.getEncodedString, while the base below is
		// the plain decimal teamId, e.g. 5 gives "5".
		return DTTool.getEncodedString(teamId);
	}
	
	@Override
	public final String getFileBase()
	{
		return teamId + "";
	}

	@Override
	public final String toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		
		json.put("mTeamID", teamId);
		// The type is stored by name, not by server code, so fromJson reads it back with valueOf;
		// a name matching no constant makes valueOf throw IllegalArgumentException.
		json.put("mTeamType", teamType.name());
		json.put("mTeamName", teamName);
		json.put("mFounderUID", founderUid);
		json.put("mOwnerUID", teamOwnerUid);
		json.put("mCoreInfo",  coreInfo);
		json.put("mExInfo", exInfo);
		json.put("mMaxCount", maxCount);
		// mUID holds the inherited ownerUid, which is separate from mOwnerUID (teamOwnerUid).
		json.put("mUID", ownerUid);
		json.put("mUIDsList", new JSONArray(uidList));
		
		// 将列表转换为数组
		json.put("mCustomUserIDsList", new JSONArray(customUserIDList));
		
		return json.toString();
	}

	@Override
	public final void fromJson(JSONObject json) throws JSONException
	{
		if (json == null)
		{
			return;
		}
		
		// Each field is taken only when its key is present, so missing keys keep the current
		// values.
		if (json.has("mTeamID"))
		{
			teamId = json.getLong("mTeamID");
		}
		
		if (json.has("mTeamType"))
		{
			teamType = TeamType.valueOf(json.getString("mTeamType"));
		}
		
		if (json.has("mTeamName"))
		{
			teamName = json.getString("mTeamName");
		}
		
		if (json.has("mFounderUID"))
		{
			founderUid = json.getLong("mFounderUID");
		}
		
		if (json.has("mOwnerUID"))
		{
			teamOwnerUid = json.getLong("mOwnerUID");
		}
		
		if (json.has("mCoreInfo"))
		{
			coreInfo = json.getString("mCoreInfo");
		}
		
		if (json.has("mExInfo"))
		{
			exInfo = json.getString("mExInfo");
		}
		
		if (json.has("mMaxCount"))
		{
			maxCount = json.getLong("mMaxCount");
		}
		
		if (json.has("mUID"))
		{
			ownerUid = json.getLong("mUID");
		}
		
		{
			JSONArray ary = null;
			
			if (json.has("mUIDsList"))
			{
				ary = json.getJSONArray("mUIDsList");
			}
			
			// A missing or empty stored array leaves the current list untouched; only a non-empty
			// array clears and refills it, in stored order.
			if (ary != null && ary.length() > 0)
			{
				uidList.clear();
				
				for (int i = 0; i < ary.length(); i++)
				{
					uidList.add(ary.getLong(i));
				}
			}
		}
		
		{
			JSONArray ary = null;
			
			if (json.has("mCustomUserIDsList"))
			{
				ary = json.getJSONArray("mCustomUserIDsList");
			}
			
			if (ary != null && ary.length() > 0)
			{
				customUserIDList.clear();
				
				for (int i = 0; i < ary.length(); i++)
				{
					customUserIDList.add(ary.getString(i));
				}
			}
		}
	}

	@Override
	public final void reset()
	{
		// do nothing here!
	}
	
	/**
	 * teamId must already be set through setTeamId and must equal the server's teamid, or nothing
	 * changes. A missing teamid, teamtype, teamname, uid or maxcount throws JSONException, and
	 * fields assigned before that stay changed.
	 */
	public final void parseFromServer(JSONObject json) throws JSONException
	{
		if (teamId == 0)
		{
			DTLog.e("mTeamID == 0");
			return;
		}
		
		long serverTeamId = json.getLong("teamid");
		
		if (serverTeamId == 0)
		{
			DTLog.e("teamID == 0");
			return;
		}
		
		if (serverTeamId != teamId)
		{
			DTLog.e("teamID != mTeamID");
			return;
		}
		
		// Server codes go through fromCode, e.g. teamtype 1 gives Group and an unknown code such
		// as 9 gives Default.
		this.teamType = TeamType.fromCode(json.getInt("teamtype"));
		
		this.teamName = json.getString("teamname");
		
		this.founderUid = json.getLong("uid");
		
		// On a zero founder, type, name and founderUid are already set, but teamOwnerUid,
		// coreInfo, exInfo and maxCount keep their old values.
		if (founderUid == 0)
		{
			DTLog.e("mFounderUID == 0");
			return;
		}
		
		// The owner is reset to the founder on every server parse; the inherited ownerUid is not
		// touched here.
		this.teamOwnerUid = this.founderUid;
		
		// coreinfo 以 Base64 传输
		{
			if (json.has("coreinfo"))
			{
				String coreInfo = json.getString("coreinfo");
				
				// Only non-empty coreinfo goes through DTTool's Base64 decoding; an empty string
				// is stored as is.
				if(coreInfo.length() > 0)
				{
					this.coreInfo =  DTTool.getBase64DecodedString(coreInfo);
				}
				else
				{
					this.coreInfo = coreInfo;
				}
			}
		}
		
		if (json.has("exinfo"))
		{
			String exInfo = json.getString("exinfo");
			
			// An empty exinfo from the server keeps the previous value, whereas an empty coreinfo
			// overwrites it.
			if(exInfo.length() > 0) 
			{
				this.exInfo = exInfo;
			}
		}
		
		this.maxCount = json.getLong("maxcount");
		
		// maxCount is assigned before this check, so a zero is kept and only logged.
		if (maxCount == 0)
		{
			DTLog.e("mMaxCount == 0");
			return;
		}
	}

	public final long getTeamId()
	{
		return teamId;
	}

	public final void setTeamId(long teamId)
	{
		this.teamId = teamId;
	}

	public final TeamType getTeamType()
	{
		return teamType;
	}

	public final void setTeamType(TeamType teamType)
	{
		this.teamType = teamType;
	}

	public final String getTeamName()
	{
		return teamName;
	}

	public final void setTeamName(String teamName)
	{
		this.teamName = teamName;
	}

	public final long getFounderUid()
	{
		return founderUid;
	}

	public final void setFounderUid(long founderUid)
	{
		this.founderUid = founderUid;
	}

	public final long getTeamOwnerUid()
	{
		return teamOwnerUid;
	}

	public final void setTeamOwnerUid(long teamOwnerUid)
	{
		this.teamOwnerUid = teamOwnerUid;
	}

	private String getCoreInfo()
	{
		return coreInfo;
	}

	public final void setCoreInfo(String coreInfo)
	{
		this.coreInfo = coreInfo;
	}

	public final String getExInfo()
	{
		return exInfo;
	}

	public final void setExInfo(String exInfo)
	{
		this.exInfo = exInfo;
	}

	public final long getMaxCount()
	{
		return maxCount;
	}

	public final void setMaxCount(long maxCount)
	{
		this.maxCount = maxCount;
	}
}
