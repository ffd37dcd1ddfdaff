/*
 * Keeps a conversation's custom messages with the same keys, JSON and folder as UserChatHistory,
 * but in a file named IUCUMH. That file sits beside the regular IUCMH file of the same
 * conversation.
 */
package am.imsdk.history;

import am.imsdk.t.DTTool;

/**
 * 与某个用户的自定义消息记录
 *
 * 文件名: IUCUMH
 */
public final class UserCustomHistory extends UserChatHistory
{
    public final String[] getDirNames()
    {
        return new String[]
            {
                "IUM", DTTool.getEncodedString(this.getUid()), DTTool.getMD5String(this.getOppositeCustomUserId())
            };
    }

    public final String[] getKeyParts()
    {
        return new String[]
                { 
                    "IMUserMsg", this.getUid() + "", this.getOppositeCustomUserId()
                };
    }

    public final String getFileSuffix()
    {
        return "IUCUMH";
    }

    public final String getFileBase()
    {
        return "IMUserCustomMsgHistory";
    }


 

}
