/*
 * Delivers a finished image download to its listener, pairing the requested image id with the
 * bitmap read from the request at completion time. Its static methods look up users by custom id:
 * they validate the ids with ParamJudge, then start a GetUidAction whose forwarders report to the
 * caller's listener.
 */
package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.action.file.ImageDownloadRequest;
import am.imsdk.command.user2.GetUidAction;
import am.imsdk.audio.ParamJudge;

import imsdk.data.IMMyself;
import imsdk.data.community.IMCommunity;

import java.util.ArrayList;
import java.util.List;

public class ImageDownloadCompleteForwarder implements Action.DoneEndListener
{


    private final IMCommunity.onDownloadImageListener listener;
    private final String imageId;
    /**
     * Must be the same request that was started, because onActionDoneEnd reads its bitmap field
     * after the download ends.
     */
    private final ImageDownloadRequest request;
    ImageDownloadCompleteForwarder(IMCommunity.onDownloadImageListener listener, String imageId, ImageDownloadRequest request)
    {
        this.listener = listener;
        this.imageId = imageId;
        this.request = request;
    }

    @Override
    public final void onActionDoneEnd()
    {
        listener.onSuccess(imageId, request.bitmap);
    }

    public ImageDownloadCompleteForwarder()
    {
        this.listener = null;
        this.imageId = null;
        this.request = null;
    }

    /**
     * An illegal id is reported with ParamJudge's message. The single id is wrapped in a
     * one-element list so the same action serves one user or many.
     */
    public static void fetchUserInfo(String customUserID, final IMMyself.OnActionListener listener) {
        if (!ParamJudge.isCustomUserIDLegal(customUserID)) {
            if (null != listener) {
                String message = ParamJudge.getLastError();
                listener.onFailure(message);
                return;
            }
        }

        List<String> cids = new ArrayList<String>();
        cids.add(customUserID);

        GetUidAction command = new GetUidAction();
        command.timeoutSeconds = 30L;
        command.cids = cids;
        command.failedListener = new ActionFailureForwarder(listener);
        command.doneEndListener = new ActionDoneForwarder(listener);
        command.start();
    }

    /**
     * Checks stop at the first illegal id, and only its error is reported. A batch gets 40
     * seconds, against 30 for a single user.
     */
    public static void fetchUsersInfo(List usersList, final IMMyself.OnActionListener listener) {
        if (null == usersList || 0 == usersList.size()) {
            if (null != listener) {
                listener.onFailure("params is null");
                return;
            }
        }

        for (int i = 0 ; i < usersList.size() ; i++) {
            // Elements are cast to String, so the list must hold strings.
            if (!ParamJudge.isCustomUserIDLegal((String) usersList.get(i))) {
                if (null != listener) {
                    String message = ParamJudge.getLastError();
                    listener.onFailure(message);
                    return;
                }
            }
        }

        GetUidAction command = new GetUidAction();
        command.timeoutSeconds = 40L;
        command.cids = usersList;
        command.failedListener = new BatchFailureForwarder(listener);
        command.doneEndListener = new BatchDoneForwarder(listener);

        command.start();
    }
}
