/*
 * Declares only callback contracts for community requests: image download, topic lists, comment
 * lists for one object or for many, user community info, and single or batch topic info. The class
 * holds no state or logic. Each interface pairs a success method with onFailure(int errorCode,
 * String errMessage), so an implementer must handle both paths. The paged list callbacks also
 * receive isEnd.
 */
package imsdk.data.community;

import android.graphics.Bitmap;

import java.util.List;

//-------------------------------------------------------------
//社区相关API
//-------------------------------------------------------------
public final class IMCommunity
{
    /**
     * 下载图片接口
     */
    public interface onDownloadImageListener
    {
        public void onSuccess(String id, Bitmap bitmap);

        /**
         * The declaration does not fix the scale of progress (fraction or percent), so an
         * implementation should not assume one.
         */
        public void onProgress(double progress);

        public void onFailure(int errorCode, String errMessage);
    }

    /**
     * 话题列表（CMCommInfo），isEnd表示没有下一页
     */
    public interface OnGetDynamicTopicsListener
    {
        public void onSuccess(List<CMCommInfo> topics, boolean isEnd);

        public void onFailure(int errorCode, String errMessage);
    }

    /**
     * 某个对象的评论列表（CMCommInfo）
     */
    public interface OnGetCommInfoListListener
    {
        public void onSuccess(List<CMCommInfo> commInfoList, boolean isEnd);

        public void onFailure(int errorCode, String errMessage);
    }

    /**
     * 多个对象的评论，每个对象一项（CMTopicCommInfo）
     */
    public interface OnGetBatchCommInfoListListener
    {
        /**
         * Unlike the single-object comment list, the batch result carries no isEnd flag, so it is
         * not paged through this callback.
         */
        public void onSuccess(List<CMTopicCommInfo> topicCommInfoList);

        public void onFailure(int errorCode, String errMessage);
    }

    /**
     * 某个用户的社区信息（CMCommInfo）
     */
    public interface OnGetUserInfoListListener
    {
        public void onSuccess(List<CMCommInfo> commInfoList, boolean isEnd);

        public void onFailure(int errorCode, String errMessage);
    }

    /**
     * 多个用户的社区信息（CMCommInfo）
     */
    public interface OnGetBatchUserInfoListListener
    {
        public void onSuccess(List<CMCommInfo> commInfoList, boolean isEnd);

        public void onFailure(int errorCode, String errMessage);
    }

    /**
     * Single-topic lookup delivers one CMCommInfo; the list variant below also has no paging flag.
     */
    public interface OnGetTopicInfoListener
    {
        public void onSuccess(CMCommInfo topic);

        public void onFailure(int errorCode, String errMessage);
    }

    public interface OnGetTopicInfoListListener
    {
        public void onSuccess(List<CMCommInfo> topics);

        public void onFailure(int errorCode, String errMessage);
    }
}
