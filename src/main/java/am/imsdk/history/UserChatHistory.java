/*
 * Stores one conversation between the owner and one other user as a newest-first list of string
 * keys plus an unread count, persisted as JSON. Keys only name messages. getMessage turns a key
 * into a UserMessage through PrivateMsgManager: the prefix picks the received or sent store, and a
 * plain client send time yields a pending send message. A send adds a client-time key at the
 * front, markSent later replaces it in place with an S_ key, and addMsgIdKey places received
 * messages by server time.
 */
package am.imsdk.history;

import am.imsdk.message.user.PrivateMsgManager;
import am.imsdk.message.user.UserMessage;
import am.imsdk.persist.JsonFileStore;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与某个用户的聊天消息记录
 *
 * 文件名: IUCMH
 */
public class UserChatHistory extends JsonFileStore
{
    public String[] getDirNames()
    {
        // Resolves to root/IUM/<encoded owner UID>/<MD5 of other ID>/IUCMH, so the owner and
        // other-side ID must be set before load or save.
        return new String[]
                { "IUM", DTTool.getEncodedString(uid), DTTool.getMD5String(oppositeCustomUserId) };
    }
    
    public String[] getKeyParts()
    {
        return new String[]
                { "IMUserMsg", uid + "", oppositeCustomUserId };
    }

    public String getFileSuffix()
    {
        return "IUCMH";
    }

    public String getFileBase()
    {
        return "IMUserChatMsgHistory";
    }

    /** 所有者id */
    private long uid;
    
    /** 对方的自定义用户ID */
    private String oppositeCustomUserId = "";
    
    /**
     * 如果消息已发送成功
     *      S_{IMUserMsg:message_id}
     * 如果消息未发送成功
     *      {ClientSendTime}
     * 如果消息已到达
     *      R_{IMUserMsg:message_id}
     * message 为UserMessage对象
     */
    private List msgKeys = new ArrayList();
    
    /** 未读消息数量 */
    private long unreadCount;
    
    
    public final String toJson() throws JSONException
    {
        JSONObject jo = new JSONObject();
        jo.put("mUID", uid);
        jo.put("mOppositeCustomUserID", oppositeCustomUserId);
        jo.put("mUnreadMessageCount", unreadCount);
        jo.put("mAryUserMsgKeys", new JSONArray(msgKeys));
        
        return jo.toString();
    }

    public final void fromJson(JSONObject jo) throws JSONException
    {
        if (jo == null)
        {
            return;
        }
        
        if (jo.has("mUID"))
        {
            this.uid = jo.getLong("mUID");
        }
        if (jo.has("mOppositeCustomUserID"))
        {
            this.oppositeCustomUserId = jo.getString("mOppositeCustomUserID");
        }
        if (jo.has("mUnreadMessageCount"))
        {
            this.unreadCount = jo.getLong("mUnreadMessageCount");
        }
        if (jo.has("mAryUserMsgKeys"))
        {
            JSONArray ja = jo.getJSONArray("mAryUserMsgKeys");
            // An empty array leaves the existing keys in place, and all entries are read back as
            // strings.
            if (ja.length() > 0)
            {
                msgKeys.clear();
                for (int i = 0; i < ja.length(); ++i)
                {
                    msgKeys.add(ja.getString(i));
                }
            }
        }
    }

    public final void reset()
    {
        // delete calls this after the file is removed. The owner and other-side IDs are kept, so
        // the object can be saved again.
        msgKeys.clear();
        unreadCount = 0;
    }
    
    /** 添加未发送消息的key(ClientSendTime) */
    public final void addClientTimeKey(long clientTime)
    {
    	// Inserting at the front keeps the list newest first. The key is the plain decimal time,
    	// so 1700 becomes "1700".
    	msgKeys.add(0, clientTime + "");
    }
    
    /** 添加接收消息的key */
    public final void addMsgIdKey(long msgId)
    {
    	// Keys stay newest first in the server's order (send time, then message id), so a message
    	// stored late (after its file's download) goes behind those the server sent after it.
    	UserMessage msg = PrivateMsgManager.getInstance().getRecvMsg(oppositeCustomUserId, msgId);
    	int i = 0;
    	// The scan walks only R_ or S_ keys and stops at the first client-time key. If the message
    	// isn't found, it stops at once and the key goes to the front. Example: keys R_9 (time
    	// 200), S_7 (time 150), new id 8 at time 180: index 0 is later, index 1 is earlier and
    	// breaks, giving R_9, R_8, S_7.
    	for (; msg != null && i < msgKeys.size() && ((String) msgKeys.get(i)).matches("[RS]_\\d+"); i++)
    	{
    		UserMessage later = getMessage(i);
    		// A key whose message can't be found also breaks the scan. A tie on send time is
    		// broken by message ID. An equal ID doesn't break, so a repeated ID goes after the
    		// existing key and both are kept.
    		if (later == null || later.getServerSendTime() < msg.getServerSendTime()
    				|| (later.getServerSendTime() == msg.getServerSendTime() && later.getMsgId() < msgId))
    		{
    			break;
    		}
    	}
    	msgKeys.add(i, "R_" + msgId);
    }

    /** 发送成功后, 把ClientSendTime key替换为S_ key */
    public final void markSent(UserMessage msg)
    {
        if (msg.getClientSendTime() == 0)
        {
            DTLog.e("userMsg.mClientSendTime == 0");
            return;
        }

        if (msg.getMsgId() == 0)
        {
            DTLog.e("userMsg.mMsgID == 0");
            return;
        }
        
        // 寻到oldKey
        for (int i = 0; i < msgKeys.size(); ++i)
        {
            String oldKey = (String) msgKeys.get(i);
            // Keys are compared as decimal strings, so the message's client time must be the exact
            // value given to addClientTimeKey.
            if (oldKey.equals(msg.getClientSendTime() + ""))
            {
                msgKeys.remove(i);
                // Replacing at the same index keeps the message's place in the list.
                msgKeys.add(i, "S_" + msg.getMsgId());
                return;
            }
        }
        // 在msgKeys找不到key, 直接加入
        msgKeys.add(0, "S_" + msg.getMsgId());
    }
    
    /** 移除ClientSendTime对应的key */
    public final void removeClientTimeKey(long clientSendTime)
    {
        if (clientSendTime == 0)
        {
            DTLog.e("clientSendTime == 0");
            return;
        }

        for(int i = 0; i < msgKeys.size(); i ++)
        {
            String key = (String)msgKeys.get(i);
            if(key.equals(clientSendTime + ""))
            {
                // Only the first matching key is removed.
                msgKeys.remove(i);
                return;
            }
        }
    }
    
    /**
     * 按索引获取消息
     *
     * @param index 消息key的索引
     * 
     * @return 越界或key无效时返回null
     */
    public final UserMessage getMessage(int index)
    {
        if (index < 0 || index >= msgKeys.size())
        {
            DTLog.w("index outvalue index=" + index);
            return null;
        }
        
        String msgKey = (String) msgKeys.get(index);
        if (msgKey.startsWith("R_"))
        {
            // If the rest of the key isn't a decimal number, parseLong throws
            // NumberFormatException, which isn't caught here.
            String msgIdStr = msgKey.substring(2);
            long msgID = Long.parseLong(msgIdStr);
            if (msgID == 0)
            {
                DTLog.e("msgID == 0");
                return null;
            }
            return PrivateMsgManager.getInstance().getRecvMsg(oppositeCustomUserId, msgID);
        }
        else if (msgKey.startsWith("S_"))
        {
            String msgIdStr = msgKey.substring(2);
            long msgID = Long.parseLong(msgIdStr);
            if (msgID == 0)
            {
                DTLog.e("msgID == 0");
                return null;
            }
            return PrivateMsgManager.getInstance().getSentMsg(oppositeCustomUserId, msgID);
        } 
        else 
        {
            long clientSendTime = Long.parseLong(msgKey);
            if (clientSendTime == 0)
            {
                DTLog.e("clientSendTime == 0");
                return null;
            }
            
            // Client-time keys are messages not yet confirmed as sent. PrivateMsgManager is asked
            // for the message by the other-side ID and the client time.
            return PrivateMsgManager.getInstance().createSendMsg(oppositeCustomUserId, clientSendTime);
        }
    }

    /** 新消息通知的key */
    public final String getNewMsgNotificationKey()
    {
        if (oppositeCustomUserId.length() == 0)
        {
            DTLog.e("mOppositeCustomUserID.length() == 0");
            return "";
        }
        
        return "newMsgNotificationKey:" + oppositeCustomUserId;
    }

    public final long getUid()
    {
        return uid;
    }

    public final void setUid(long uid)
    {
        this.uid = uid;
    }

    public final String getOppositeCustomUserId()
    {
        return oppositeCustomUserId;
    }

    public final void setOppositeCustomUserId(String oppositeCustomUserId)
    {
        this.oppositeCustomUserId = oppositeCustomUserId;
    }

    public final List getMsgKeys()
    {
        // Returns the live list, so changes made by callers alter this history directly.
        return msgKeys;
    }

    private void addMsgKeyIfAbsent(String msgKey)
    {
        if (!msgKeys.contains(msgKey))
        {
            msgKeys.add(msgKey);
        }
    }

    public final void setMsgKeys(List msgKeys)
    {
        // Copies the given keys into the existing list instead of keeping the caller's list.
        this.msgKeys.clear();
        this.msgKeys.addAll(msgKeys);
    }

    public final long getUnreadCount()
    {
        return unreadCount;
    }

    public final void setUnreadCount(long unreadCount)
    {
        this.unreadCount = unreadCount;
    }


}
