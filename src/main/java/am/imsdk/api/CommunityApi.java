/*
 * Builds and starts community requests: posts, replies, votes, status and rating changes, topic
 * and user-info queries, and image downloads. Each write method checks its arguments, fills a
 * request object, attaches failure and completion listeners that forward to the caller's listener,
 * then calls start(). The query methods do no checking and pass fixed flag combinations to the
 * DynamicTopicsRequest.query overloads. An instance of this class is itself the failure listener
 * for post requests.
 */
package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.action.community.DynamicTopicsRequest;
import am.imsdk.community.ObjectRatingRequest;
import am.imsdk.community.ObjectStatusRequest;
import am.imsdk.community.ObjectVoteRequest;
import am.imsdk.community.PostPublishRequest;
import am.imsdk.community.TopicReplyRequest;
import am.imsdk.action.file.ImageDownloadRequest;
import am.imsdk.media.MediaHelper;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.community.IMCommunity;

import java.util.ArrayList;
import java.util.List;

/**
 * 社区API
 */
public class CommunityApi implements Action.FailedListener
{
    /**
     * Left null by the public constructor, in which case onActionFailed drops the error.
     */
    IMMyself.OnActionResultListener resultListener;
    public CommunityApi()
    {
    }
    /**
     * Private, so only editPost creates listener-carrying instances, one per request.
     */
    private CommunityApi(IMMyself.OnActionResultListener onActionResultListener)
    {
        resultListener = onActionResultListener;
    }
    @Override
    public void onActionFailed(String s)
    {
        if(resultListener != null)
        {
            resultListener.onFailure(s);
        }
    }

    /**
     * Publishing is editPost with an object id of 0, so the request carries postId 0.
     */
    public static void publishPost(String title, String content, ArrayList<Bitmap> bitmaps, IMMyself.OnActionResultListener listener)
    {
        editPost(0, title, content, bitmaps, listener);
    }

    /**
     * Checks run in a fixed order: title length, empty content, content length, then image count.
     * Only the first failure is reported, so a 120-char title with 700-char content reports only
     * the title limit. Apart from null content, each check applies only when a listener is
     * present, so with a null listener the request is sent regardless of those limits.
     */
    public static void editPost(long objectId, String title, String content, ArrayList<Bitmap> bitmaps, final IMMyself.OnActionResultListener listener)
    {
        // A null title passes. Lengths are String.length() counts of UTF-16 chars, so a length of
        // 100 is accepted and 101 is rejected.
        if(title != null && title.length() > 100 && listener != null)
        {
            listener.onFailure("title length limit 100 words");
            return;
        }
        // Empty content is only rejected when there is a listener to report to
        if(content == null || (content.length() == 0 && listener != null))
        {
            if(listener != null)
            {
                listener.onFailure("content is null");
            }
            return;
        }
        // content cannot be null here because the previous branch returned for null.
        if(content.length() > 600 && listener != null)
        {
            listener.onFailure("content length limit 600 words");
            return;
        }
        // A null image list passes, and exactly nine images are accepted.
        if(bitmaps != null && bitmaps.size() > 9 && listener != null)
        {
            listener.onFailure("bitmaps size limit 9");
            return;
        }
        final PostPublishRequest request = new PostPublishRequest();
        request.postId = objectId;
        request.title = title;
        request.content = content;
        request.bitmaps = bitmaps;
        // The timeout scales at 30 seconds per image: three images give 90, a null list gives 30,
        // and an empty non-null list gives 30 * 0 = 0.
        request.timeoutSeconds = bitmaps==null?30:30*bitmaps.size();
        request.failedListener = new CommunityApi(listener);
        // request is final so this callback can read request.resultData once the request
        // completes.
        request.doneEndListener = new Action.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if(listener != null)
                {
                    listener.onSuccess(request.resultData);
                }
            }
        };
        request.start();
    }

    /**
     * A top-level comment is a reply whose parent comment id is 0.
     */
    public static void commentOnTopic(long topicId, String content, final IMMyself.OnActionResultListener listener)
    {
        replyToTopic(0, topicId, content, listener);
    }

    /**
     * Validation mirrors editPost without title or images: topic id 0, then null or empty content,
     * then more than 600 chars. Each is reported only if a listener exists, except null content.
     * On success the listener gets request.resultId.
     */
    public static void replyToTopic(long commentId, long topicId, String content, final IMMyself.OnActionResultListener listener)
    {
        // Zero is used as the missing-topic marker.
        if(topicId == 0 && listener != null)
        {
            listener.onFailure("topicId is null");
            return;
        }
        // Empty content is only rejected when there is a listener to report to
        if(content == null || (content.length() == 0 && listener != null))
        {
            if(listener != null)
            {
                listener.onFailure("content is null");
            }
            return;
        }
        if(content.length() > 600 && listener != null)
        {
            listener.onFailure("content length limit 600 words");
            return;
        }
        final TopicReplyRequest request = new TopicReplyRequest();
        request.topicId = topicId;
        request.parentId = commentId;
        request.content = content;
        // Text-only requests use a fixed 10-second timeout, unlike editPost's per-image timeout.
        request.timeoutSeconds = 10L;
        request.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String s)
            {
                if(listener != null)
                {
                    listener.onFailure(s);
                }
            }
        };
        request.doneEndListener = new Action.DoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                if(listener != null)
                {
                    listener.onSuccess(request.resultId);
                }
            }
        };
        request.start();
    }

    /**
     * voteType goes into the request's voteValue field. Only objectId 0 is rejected, and only when
     * a listener is present.
     */
    public static void voteObject(int objectType, int voteType, long objectId, final IMMyself.OnActionListener listener)
    {
        if(objectId == 0 && listener != null)
        {
            listener.onFailure("object Id is null");
            return;
        }
        ObjectVoteRequest request = new ObjectVoteRequest();
        request.objectId = objectId;
        request.objectType = objectType;
        request.voteValue = voteType;
        request.timeoutSeconds = 10L;
        request.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String s)
            {
                if(listener != null)
                {
                    listener.onFailure(s);
                }
            }
        };
        request.doneEndListener = new Action.DoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                if(listener != null)
                {
                    listener.onSuccess();
                }
            }
        };
        request.start();
    }

    /**
     * Same shape as voteObject but without an object type: objectId 0 is refused, and status is
     * passed through unchanged.
     */
    public static void setObjectStatus(int status, long objectId, final IMMyself.OnActionListener listener)
    {
        if(objectId == 0 && listener != null)
        {
            listener.onFailure("object Id is null");
            return;
        }
        ObjectStatusRequest request = new ObjectStatusRequest();
        request.objectId = objectId;
        request.status = status;
        request.timeoutSeconds = 10L;
        request.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String s)
            {
                if(listener != null)
                {
                    listener.onFailure(s);
                }
            }
        };
        request.doneEndListener = new Action.DoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                if(listener != null)
                {
                    listener.onSuccess();
                }
            }
        };
        request.start();
    }

    /**
     * Completion is reported through an AroundFacade, whose onActionDoneEnd calls
     * listener.onSuccess() when the listener is non-null, matching the inline callbacks used by
     * voteObject.
     */
    public static void setObjectRating(int objectType, long objectId, final int rating, final IMMyself.OnActionListener listener)
    {
        if(objectId == 0 && listener != null)
        {
            listener.onFailure("object Id is null");
            return;
        }
        ObjectRatingRequest request = new ObjectRatingRequest();
        request.objectId = objectId;
        request.objectType = objectType;
        request.rating = rating;
        request.timeoutSeconds = 10L;
        request.failedListener = new Action.FailedListener() {
            @Override
            public void onActionFailed(String s)
            {
                if(listener != null)
                {
                    listener.onFailure(s);
                }
            }
        };
        request.doneEndListener = new AroundFacade(listener);
        request.start();
    }

    private static void queryTopicsByKeywordDefault(int startPosition, String customUserId, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        // Argument order is descending flag, followed-only flag, a number that is 2, 1 or 0 across
        // these methods, a long from MediaHelper.getUIDByCustomID(customUserId), then the start position.
        DynamicTopicsRequest.query(true, false, 2, MediaHelper.getUIDByCustomID(customUserId), startPosition, listener);
    }

    /**
     * Same as queryTopicsByKeywordDefault but with the caller's sort flag instead of true.
     */
    public static void queryTopicsByKeywordWithFilter(boolean isDesc, int startPosition, String customUserId, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        DynamicTopicsRequest.query(isDesc, false, 2, MediaHelper.getUIDByCustomID(customUserId), startPosition, listener);
    }

    public static void queryAllTopics(int startPosition, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        // Without a user, 0L takes the place of the user's UID.
        DynamicTopicsRequest.query(true, false, 2, 0L, startPosition, listener);
    }

    /**
     * The filter variants differ from their base methods only by passing isDesc where the base
     * passes true.
     */
    public static void queryAllTopicsWithFilter(boolean isDesc, int startPosition, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        DynamicTopicsRequest.query(isDesc, false, 2, 0L, startPosition, listener);
    }

    /**
     * Uses 1 as the third argument where queryAllTopics uses 2; otherwise identical.
     */
    public static void queryLatestTopics(int startPosition, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        DynamicTopicsRequest.query(true, false, 1, 0L, startPosition, listener);
    }

    public static void queryLatestTopicsWithFilter(boolean isDesc, int startPosition, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        DynamicTopicsRequest.query(isDesc, false, 1, 0L, startPosition, listener);
    }

    /**
     * Uses 0 as the third argument and the caller's UID from MediaHelper.getUIDByCustomID.
     */
    public static void queryTopicsByKeyword(int startPosition, final String customUserId, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        DynamicTopicsRequest.query(true, false, 0, MediaHelper.getUIDByCustomID(customUserId), startPosition, listener);
    }

    public static void queryTopicsByKeywordLatest(boolean isDesc, int startPosition, final String customUserId, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        DynamicTopicsRequest.query(isDesc, false, 0, MediaHelper.getUIDByCustomID(customUserId), startPosition, listener);
    }

    /**
     * Followed-topic queries set the second flag to true and otherwise mirror the all, latest and
     * keyword queries, with 2, 1 or 0 as the third argument.
     */
    public static void queryFollowedTopics(int startPosition, final IMCommunity.OnGetDynamicTopicsListener listener) {
        DynamicTopicsRequest.query(true, true, 2, 0L, startPosition, listener);
    }

    public static void queryFollowedTopicsByKeyword(int startPosition, String customUserId, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        DynamicTopicsRequest.query(true, true, 2, MediaHelper.getUIDByCustomID(customUserId), startPosition, listener);
    }

    public static void queryFollowedLatestTopics(int startPosition, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        DynamicTopicsRequest.query(true, true, 1, 0L, startPosition, listener);
    }

    public static void queryFollowedTopicsByKeywordLatest(int startPosition, String customUserId, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        DynamicTopicsRequest.query(true, true, 0, MediaHelper.getUIDByCustomID(customUserId), startPosition, listener);
    }

    /**
     * Community queries pass the start position, the type and either a batch id list or a single
     * id to separate DynamicTopicsRequest.query overloads.
     */
    public static void queryBatchCommunityInfo(int startPosition, int communityType, List idList, final IMCommunity.OnGetBatchCommInfoListListener listener)
    {
        DynamicTopicsRequest.query(startPosition, communityType, idList, listener);
    }

    public static void queryCommunityInfoList(int startPosition, int communityType, long communityId, final IMCommunity.OnGetCommInfoListListener listener)
    {
        DynamicTopicsRequest.query(startPosition, communityType, communityId, listener);
    }

    public static void queryBatchUserInfoByType2(int startPosition, List uidList, final IMCommunity.OnGetBatchUserInfoListListener listener)
    {
        // As queryBatchUserInfo with the type fixed at 2.
        DynamicTopicsRequest.query(startPosition, 1, 2, uidList, listener);
    }

    /**
     * The second argument is fixed at 1 here and at 2 in the FromSecond and Second variants; the
     * caller's objectType comes third.
     */
    public static void queryBatchUserInfo(int startPosition, int objectType, List uidList, final IMCommunity.OnGetBatchUserInfoListListener listener)
    {
        DynamicTopicsRequest.query(startPosition, 1, objectType, uidList, listener);
    }

    /**
     * Single-user form of queryBatchUserInfo, passing one user id instead of a list.
     */
    public static void queryUserInfoList(int startPosition, int objectType, long userId, final IMCommunity.OnGetUserInfoListListener listener)
    {
        DynamicTopicsRequest.query(startPosition, 1, objectType, userId, listener);
    }

    public static void queryBatchUserInfoType2Alt(int startPosition, List uidList, final IMCommunity.OnGetBatchUserInfoListListener listener)
    {
        // Same as queryBatchUserInfoByType2 except that the kind is 2.
        DynamicTopicsRequest.query(startPosition, 2, 2, uidList, listener);
    }

    public static void queryBatchUserInfoFromSecond(int startPosition, int objectType, List uidList, final IMCommunity.OnGetBatchUserInfoListListener listener)
    {
        DynamicTopicsRequest.query(startPosition, 2, objectType, uidList, listener);
    }

    public static void queryUserInfoListSecond(int startPosition, int objectType, long userId, final IMCommunity.OnGetUserInfoListListener listener)
    {
        DynamicTopicsRequest.query(startPosition, 2, objectType, userId, listener);
    }
    
    /**
     * List form: passes true, with the list listener in the third slot and null in the fourth.
     */
    public static void queryTopicInfoList(List objectIdList, final IMCommunity.OnGetTopicInfoListListener listener)
    {
        DynamicTopicsRequest.query(true, objectIdList, listener, null);
    }
    /**
     * Single form wraps the id in a one-element list and passes false with the listener in the
     * fourth slot, so both forms share one query overload.
     */
    public static void queryTopicInfo(long objectId, final IMCommunity.OnGetTopicInfoListener listener)
    {
        ArrayList<Long> objectIdList = new ArrayList<Long>();
        objectIdList.add(Long.valueOf(objectId));
        DynamicTopicsRequest.query(false, objectIdList, null, listener);
    }

    // TODO 以下不支持
    private static List firstUnsupportedList() {
        return null;
    }
    private static List secondUnsupportedList() {
        return null;
    }
    private static List thirdUnsupportedList() {
        return null;
    }
    private static List fourthUnsupportedList() {
        return null;
    }
    private static List fifthUnsupportedList() {
        return null;
    }
    private static List sixthUnsupportedList() {
        return null;
    }

    /**
     * A bitmap already held by MediaHelper is returned at once, with progress 100.0 then
     * onSuccess, and no request is started. Otherwise an ImageDownloadRequest of the given size
     * runs for up to 60 seconds. Its failure, progress and completion are routed through
     * ChatHistoryApi (code 1001), FileTransferApi and ImageDownloadCompleteForwarder.
     */
    public static void downloadImage(String resourceId, int width, int height, final IMCommunity.onDownloadImageListener listener)
    {
        Bitmap bitmap = MediaHelper.getBitmap(resourceId);
        if(bitmap != null)
        {
            listener.onProgress(100.0);
            listener.onSuccess(resourceId, bitmap);
            return;
        }
        final ImageDownloadRequest request = new ImageDownloadRequest();
        request.fileId = resourceId;
        request.width = width;
        request.height = height;
        request.timeoutSeconds = 60L;
        request.failedListener = new ChatHistoryApi(listener);
        request.progressListener = new FileTransferApi(listener);
        // The forwarder is given the request itself so it can read request.bitmap when the
        // download finishes.
        request.doneEndListener = new ImageDownloadCompleteForwarder(listener, resourceId, request);
        request.start();
    }
}
