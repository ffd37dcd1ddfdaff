/*
 * Read-only view over one JSON item from the server. Each getter reads its field on demand with
 * JSONObject's opt methods. A missing or unconvertible field therefore gives 0 for numbers and ""
 * for text instead of an exception.
 */
package imsdk.data.community;

import am.imsdk.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社区对象：话题（type 1）或评论/回复（type 2），取自服务器返回的一项。时间单位为秒。
 */
public final class CMCommInfo
{
    private final JSONObject json;

    public CMCommInfo(JSONObject json)
    {
        // The object is kept, not copied, so later changes to it show through the getters.
        this.json = json;
    }

    public long getId() { return json.optLong("id"); }

    public int getType() { return json.optInt("type"); }

    /** 作者UID */
    public long getUid() { return json.optLong("uid"); }

    /** 作者的CustomUserID（查询结果返回前已取得），未知时为"" */
    public String getCustomUserID() { return UserManager.getInstance().getCustomUserID(getUid()); }

    /** 评论所属话题，话题为0 */
    public long getTopicId() { return json.optLong("topic_id"); }

    /** 所回复的评论，直接评论话题时为0 */
    public long getParentId() { return json.optLong("parent_id"); }

    public String getTitle() { return json.optString("title"); }

    public String getContent() { return json.optString("txt"); }

    /** 图片的文件ID，可用于 CommunityApi.downloadImage */
    public List<String> getImages()
    {
        // A new list is built on every call. A missing "images" array gives an empty list.
        List<String> images = new ArrayList<String>();
        JSONArray array = json.optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            images.add(array.optString(i));
        }
        return images;
    }

    public long getCreateTime() { return json.optLong("ctime"); }

    /** 最后编辑或被评论的时间 */
    public long getUpdateTime() { return json.optLong("utime"); }

    public int getStatus() { return json.optInt("status"); }

    /** 投票值之和 */
    public long getVotes() { return json.optLong("votes"); }

    /** 平均评分，无人评分时为0 */
    public double getRating() { return json.optDouble("rating", 0); }
}
