/*
 * Pairs an object's id and latest-comment time with its comment list, exactly as passed in.
 */
package imsdk.data.community;

import java.util.List;

/**
 * 一个对象（话题或评论）的评论：end_time 为其最新评论的时间（秒，无评论时为0）。
 */
public final class CMTopicCommInfo
{
    private final long topicId;
    private final long endTime;
    private final List<CMCommInfo> comminfoList;

    public CMTopicCommInfo(long topicId, long endTime, List<CMCommInfo> comminfoList)
    {
        this.topicId = topicId;
        this.endTime = endTime;
        // The list is stored by reference, so the caller's later changes show through
        // getComminfoList.
        this.comminfoList = comminfoList;
    }

    public long getTopicId() { return topicId; }

    public long getEnd_time() { return endTime; }

    public List<CMCommInfo> getComminfoList() { return comminfoList; }
}
