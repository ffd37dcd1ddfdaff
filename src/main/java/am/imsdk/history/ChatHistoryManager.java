/*
 * Keeps one in-memory cache of per-conversation history objects, keyed by the other side's custom
 * user ID, with separate lists for regular and custom messages. A lookup scans the matching list.
 * On a miss it builds a history for the current user from UserManager, loads it from its file and
 * caches it, so later calls for that ID share the same object. recreateChat swaps a cached regular
 * history for a freshly loaded one. The process-wide instance comes from getInstance, and
 * resetInstance replaces it, dropping every cached history.
 */
package am.imsdk.history;

import am.imsdk.user.UserManager;

import java.util.ArrayList;

/** 聊天记录管理
 */
public final class ChatHistoryManager
{
    /** 用户聊天记录 */
    private ArrayList<UserChatHistory> userChats = new ArrayList<UserChatHistory>();
    /** 自定义用户聊天记录 */
    private ArrayList<UserCustomHistory> customChats = new ArrayList<UserCustomHistory>();

    /**
     * volatile so the double-checked read in getInstance never sees a half-built instance from
     * another thread.
     */
    private static volatile ChatHistoryManager instance;
    
    private ChatHistoryManager()
    {
        
    }
    
    public static ChatHistoryManager getInstance()
    {
        if(instance == null)
        {
            synchronized (ChatHistoryManager.class)
            {
                if(instance == null)
                    instance = new ChatHistoryManager();
            }
        }
        return instance;
    } 
    
    /**
     * 重置单例
     */
    public static void resetInstance()
    {
        synchronized (ChatHistoryManager.class)
        {
            // The replacement is unconditional, and callers that still hold the old instance keep
            // its old caches.
            instance = new ChatHistoryManager();
        }
    }

    /** 按customUserID获取与某人的聊天记录, 没有则创建并加载 */
    public final UserChatHistory getChatHistory(String customUserID)
    {
        for (UserChatHistory chat : userChats)
        {
            if (chat.getOppositeCustomUserId().equals(customUserID))
            {
                return chat;
            }
        }
        
        {
            UserChatHistory chat = new UserChatHistory();
            // The owner and other-side IDs must be set before load, because the file's directory
            // is built from them.
            chat.setUid(UserManager.getInstance().getCurrentUID());
            chat.setOppositeCustomUserId(customUserID);
            // 尝试从文件加载
            chat.load();
            
            this.userChats.add(chat);
            return chat;
        }
    }
    
    public final UserChatHistory recreateChat(String customUserID)
    {
        for (int i = 0; i < this.userChats.size(); ++i)
        {
            UserChatHistory chat = this.userChats.get(i);
            
            if (chat.getOppositeCustomUserId().equals(customUserID))
            {
                // Only the first cached entry for this ID is dropped. The replacement below is
                // loaded from the file again, so keys held only in the old object's memory are not
                // carried over.
                this.userChats.remove(i);
                break;
            }
        }
        
        {
            UserChatHistory chat = new UserChatHistory();
            chat.setUid(UserManager.getInstance().getCurrentUID());
            chat.setOppositeCustomUserId(customUserID);
            // 尝试从文件加载
            chat.load();
            
            this.userChats.add(chat);
            return chat;
        }
    }
    
    
    /** 按customUserID获取与某个自定义用户的聊天记录, 没有则创建并加载 */
    public final UserCustomHistory getCustomChatHistory(String customUserID)
    {
        for (UserCustomHistory chat : customChats)
        {
            if (chat.getOppositeCustomUserId().equals(customUserID))
            {
                return chat;
            }
        }
        
        {
            UserCustomHistory chat = new UserCustomHistory();
            chat.setUid(UserManager.getInstance().getCurrentUID());
            chat.setOppositeCustomUserId(customUserID);
            chat.load();

            customChats.add(chat);
            return chat;
        }
    }

}
