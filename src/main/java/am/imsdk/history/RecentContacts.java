/*
 * Holds the current user's recent contacts as two parallel lists, numeric UIDs and custom user
 * IDs, persisted as one JSON file under the user's IUM directory. The constructor loads that file
 * when a user is logged in. resetInstance builds a new instance, so a later login reads its own
 * file. insertCustomUserID checks that the owner still matches the logged-in user, that the lists
 * line up and that the custom ID resolves to a UID somewhere, and only then hands it to the base
 * class's insert.
 */
package am.imsdk.history;

import am.imsdk.audio.BaseUsersMgr;
import am.imsdk.audio.ParamJudge;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.servicenumber.ServiceNumberManager;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 最近联系人
 */
public final class RecentContacts extends BaseUsersMgr
{
    private static volatile RecentContacts instance;

	/** 最近联系人的目录由两部分组成,其一(IUM)缘起不详 */
	public String[] getDirNames()
	{
		// With JsonFileStore's path rules this gives root/IUM/<encoded owner UID>/irc, the same
		// folder that holds the per-conversation history subfolders.
		return new String[]
		{ "IUM", DTTool.getEncodedString(ownerUid) };
	}

	public String[] getKeyParts()
	{
		return new String[]
		{ "IMUserMsg", ownerUid + "" };
	}

	public String getFileSuffix()
	{
		return "irc";
	}

	public String getFileBase()
	{
		return "IMRecentContacts";
	}

	public String toJson() throws JSONException
	{
		JSONObject jo = new JSONObject();
		jo.put("mUID", ownerUid);				
		jo.put("mUIDsList", new JSONArray(uidList));
		jo.put("mCustomUserIDsList", new JSONArray(customUserIDList));	
		return jo.toString();
	}

	public void fromJson(JSONObject jo) throws JSONException
	{
		if(jo == null)	
			return;
		if(jo.has("mUID"))
			ownerUid = jo.getLong("mUID");
		if(jo.has("mUIDsList"))	
		{
			JSONArray uidArray = jo.getJSONArray("mUIDsList");
			// An absent or empty array keeps the current list, so a saved empty list never clears
			// in-memory entries on load.
			if(uidArray!= null && uidArray.length() > 0)
			{
    			uidList.clear();
    			for(int i = 0; i < uidArray.length(); ++i)
    				uidList.add(uidArray.getLong(i));
			}
		}
		if(jo.has("mCustomUserIDsList"))
		{
			JSONArray customUserIDArray = jo.getJSONArray("mCustomUserIDsList");
			if(customUserIDArray != null && customUserIDArray.length() > 0)
			{
    			customUserIDList.clear();
    			for(int i = 0; i < customUserIDArray.length(); ++i)
    				customUserIDList.add(customUserIDArray.getString(i));
			}
		}
	}

	public void reset()
	{
		return;
	}

	public static RecentContacts getInstance()
	{
		if(instance == null)
		{
			synchronized (RecentContacts.class)
			{
				if(instance == null)
					instance = new RecentContacts();
			}
		}
		return instance;
	} 
	
	
	/**
	 * 重置单例
	 */
	public static void resetInstance()
	{
		synchronized (RecentContacts.class)
		{
			instance = new RecentContacts();
		}
	}

	/** 已登录时加载当前用户的最近联系人 */
	public RecentContacts()
	{	
		// A UID of 0 or less means nobody is logged in, so nothing is loaded, and
		// insertCustomUserID rejects inserts while ownerUid is 0.
		if (UserManager.getInstance().getCurrentUID() > 0)
		{
			ownerUid = UserManager.getInstance().getCurrentUID();
			load();
		}
	}
	
	/**
	 * @return 最近联系人变更通知的名称
	 */
	public final static String getChangedAction(){
		return "recentContactsChanged";
	}

    @Override
    public final boolean insertCustomUserID(String customUserID)
    {
        if (this.ownerUid == 0)
        {
            DTLog.e("mUID == 0");
            return false;
        }

        // An instance left over from an earlier login is refused here rather than writing into
        // another user's contacts.
        if (this.ownerUid != UserManager.getInstance().getCurrentUID())
        {
            DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(), mUID=" + this.ownerUid + " IMUsersMgr.getInstance().getMySelfUID()=" + UserManager.getInstance().getCurrentUID());
            return false;
        }

        if (this.uidList == null)
        {
            DTLog.e("mUIDsList == null");
            return false;
        }

        if (this.customUserIDList == null)
        {
            DTLog.e("mCustomUserIDsList == null");
            return false;
        }

        // The two lists are parallel, with one entry per contact, so differing sizes mean they are
        // out of step and nothing is inserted.
        if (this.uidList.size() != this.customUserIDList.size())
        {
            DTLog.e("IMPrivateRecentContacts mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        if (!ParamJudge.isCustomUserIDLegal(customUserID))
        {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)," + "customUserID=" + customUserID);
            return false;
        }
        
        // The UID is looked up in customer service, then service numbers, then known users, and
        // each lookup returns 0 for no match. The result only gates the insert and isn't passed on
        // to it.
        long uid = CustomerServiceManager.getInstance().getUidByCustomId(customUserID);
        if (uid == 0)
        {
            uid = ServiceNumberManager.getInstance().getUid(customUserID);
        }
        
        if (uid == 0)
        {
            uid = UserManager.getInstance().getUIDByCustomID(customUserID);
        }
        
        if (uid == 0)
        {
            DTLog.w("uid == 0 , " + "customUserID=" + customUserID);
            return false;
        }
        
        return super.insertCustomUserID(customUserID);
    }
}
