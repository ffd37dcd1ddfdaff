/*
 * Persists one system message sent to a user as its own JSON file, holding the target UID, the
 * message ID and the message's server send time and content. Each record lives in the target
 * user's ISMR folder, and fromJson fills the preset IMSystemMessage in place.
 */
package am.imsdk.history;

import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTTool;

import imsdk.data.IMSystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

/** 系统消息记录
 * 
 * 目录: ISMR/${DTTool.getEncodedString(toUid)}/
 * 文件名: DTTool.getEncodedString(systemMsgId)
 * */
public final class SystemMsgRecord extends JsonFileStore
{
    /** 目标用户*/
    private long toUid;
    /** 系统消息id*/
    private long systemMsgId;
    /** 系统消息*/
    private IMSystemMessage message = new IMSystemMessage();
    
	public String[] getDirNames()
	{
        return new String[]
        { "ISMR", DTTool.getEncodedString(toUid)};
	}

	public String[] getKeyParts()
	{
        return new String[]
        { "IMSystemMsgRecord", toUid + "" };
	}

	public String getFileSuffix()
	{
		// JsonFileStore appends this suffix to the directory path, so it becomes the file name and
		// gives each message ID its own file. getFileBase is only checked for null there.
		return DTTool.getEncodedString(systemMsgId);
	}

	public String getFileBase()
	{
		return systemMsgId + "";
	}

	public String toJson() throws JSONException
	{
        JSONObject jo = new JSONObject();
        jo.put("touid", toUid);
        jo.put("systemmsgid", systemMsgId);
        // Only the send time and content of the message are saved, so after load any other
        // IMSystemMessage field keeps its default.
        jo.put("sendtime", message.mServerSendTime);
        jo.put("msgcontent", message.mContent);
        return jo.toString();
	}

	public void fromJson(JSONObject jo) throws JSONException
	{
        if(jo == null) 
            return;
       
        if(jo.has("touid"))
        {
            toUid = jo.getLong("touid");
        }
        
        if(jo.has("systemmsgid"))
        {
            systemMsgId = jo.getLong("systemmsgid");
        }
        
        if(jo.has("sendtime"))
        {
            message.mServerSendTime = jo.getLong("sendtime");
        }
        
        if(jo.has("msgcontent"))
        {
            message.mContent = jo.getString("msgcontent");
        }
        
	}

	public void reset() {
		
		return;
		
	}

    public final long getToUid()
    {
        return toUid;
    }

    private void setToUid(long uid)
    {
        this.toUid = uid;
    }

    public final long getSystemMsgId()
    {
        return systemMsgId;
    }

    private void setSystemMsgId(long systemMsgId)
    {
        this.systemMsgId = systemMsgId;
    }

    public final IMSystemMessage getMessage()
    {
        return message;
    }

    private void setMessage(IMSystemMessage message)
    {
        this.message = message;
    }
}
