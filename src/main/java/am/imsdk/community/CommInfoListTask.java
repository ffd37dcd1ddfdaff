/*
 * Posts a JSON body to a URL on a background thread, then on the main thread parses the reply into
 * comment info and fetches user info for every commenter before reporting to the caller. The
 * isBatch flag picks one of two paths. The batch path parses per-topic lists, reports to
 * batchListener, and first refreshes each topic's end time in a cached file. The single path
 * parses one list plus an end flag and reports to listener. A missing or non-200 reply becomes
 * failure code 1002, sent only to the listener for the current mode.
 */
package am.imsdk.community;

import am.imsdk.net.http.HttpHelper;
import am.imsdk.net.http.HttpResult;
import am.imsdk.net.parser.CommunityJsonParser;
import am.imsdk.storage.FileStore;
import am.imsdk.t.DTLog;
import am.lib.core.net.http.RootHttpRequest;

import android.os.AsyncTask;

import imsdk.data.community.CMCommInfo;
import imsdk.data.community.CMTopicCommInfo;
import imsdk.data.community.IMCommunity;

import java.util.List;

import org.json.JSONObject;

public final class CommInfoListTask extends AsyncTask
{
    private final boolean isBatch;
    private final IMCommunity.OnGetBatchCommInfoListListener batchListener;
    private final IMCommunity.OnGetCommInfoListListener listener;

    public CommInfoListTask(boolean batch, IMCommunity.OnGetBatchCommInfoListListener batchListener,
            IMCommunity.OnGetCommInfoListListener listener)
    {
        this.isBatch = batch;
        this.batchListener = batchListener;
        this.listener = listener;
    }

    /**
     * params[0] is the URL and params[1] the JSON body. The body is returned only when a result
     * exists with code 200; any other outcome returns null, which handleResponse reports as an
     * HTTP failure.
     */
    private static String postJsonRequest(String... params)
    {
        final String url = params[0];
        String respBody = null;
        RootHttpRequest req = new RootHttpRequest(url);
        req.addHeader("Content-Type", "application/json");
        req.setBody(params[1]);
        HttpResult resp = HttpHelper.execute(req);
        if (resp != null && resp.getCode() == 200)
        {
            DTLog.d("getDynamicCommentList code: " + resp.getCode() + " resp:" + resp.getBody());
            respBody = resp.getBody();
        }
        return respBody;
    }

    /**
     * The cast needs the array given to execute to be a String[] at runtime, not just an Object[]
     * holding strings.
     */
    protected final Object doInBackground(Object... params)
    {
        return CommInfoListTask.postJsonRequest((String[]) params);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // This runs on the main thread, so listener callbacks and the follow-up user info request
        // start from there.
        this.handleResponse((String) result);
    }

    private void handleResponse(String respBody)
    {
        if (respBody != null)
        {
            if (this.isBatch)
            {
                List<CMTopicCommInfo> commInfoList = CommunityJsonParser.parseTopicCommInfoList(respBody);
                System.gc();
                // An empty or unparsable batch counts as success with a null list, not as a
                // failure.
                if (null == commInfoList || commInfoList.size() == 0)
                {
                    if (batchListener != null)
                    {
                        batchListener.onSuccess(null);
                    }
                    return;
                }

                // Each topic's iteration reads the cache file, merges that topic's end time and
                // writes it back, so later writes include earlier updates. With three topics the
                // file is read and rewritten three times. Nothing is written when the file does
                // not exist.
                for (int i = 0; i < commInfoList.size(); i++)
                {
                    long topicId = commInfoList.get(i).getTopicId();
                    long endTime = commInfoList.get(i).getEnd_time();
                    // 更新本地缓存中该话题的结束时间
                    String path = FileStore.getPath(new String[] {"CMM", "CMMCOLT"});
                    if (FileStore.exists(path))
                    {
                        JSONObject cached = FileStore.readJson(path);
                        JSONObject updated = FileStore.updateTopicEndTime(cached, topicId, endTime);
                        if (path != null && updated != null)
                        {
                            FileStore.writeString(path, updated.toString());
                        }
                    }
                }

                // One request collects the uid of every comment across all topics, so a single
                // lookup covers the whole batch. Topics with a null or empty comment list add
                // nothing.
                UserInfoRequestTask userInfoRequestTask = new UserInfoRequestTask();
                for (int i = 0; i < commInfoList.size(); i++)
                {
                    if (commInfoList.get(i).getComminfoList() != null &&
                            commInfoList.get(i).getComminfoList().size() > 0)
                    {
                        for (int j = 0; j < commInfoList.get(i).getComminfoList().size(); j++)
                        {
                            userInfoRequestTask.addUid(
                                    ((CMCommInfo) commInfoList.get(i).getComminfoList().get(j)).getUid());
                        }
                    }
                }
                userInfoRequestTask.timeoutSeconds = 30L;

                userInfoRequestTask.failedListener = new BatchUserInfoFailedListener(this, this.batchListener);

                // The done listener receives the parsed topics and the request itself, so it can
                // match the fetched users to comments before calling batchListener.
                userInfoRequestTask.doneListener = new BatchUserInfoDoneListener(this, commInfoList,
                        userInfoRequestTask, this.batchListener);


                userInfoRequestTask.start();
            }
            else
            {
                // The reply is parsed once, and the same object supplies both the comment list and
                // the end flag.
                JSONObject jsonObject = CommunityJsonParser.parseJson(respBody);
                List<CMCommInfo> commInfoList = CommunityJsonParser.parseCommInfoList(jsonObject);
                // An empty list is reported as success with a null list and the end flag set to
                // true.
                if (null == commInfoList || commInfoList.size() == 0)
                {
                    if (listener != null)
                    {
                        listener.onSuccess(null, true);
                    }
                    return;
                }


                // The end flag is read only once the list is known to be non-empty, and it is
                // passed on to the done listener unchanged.
                boolean isEnd = CommunityJsonParser.isEnd(jsonObject);
                System.gc();
                UserInfoRequestTask userInfoRequestTask = new UserInfoRequestTask();
                for (int i = 0; i < commInfoList.size(); i++)
                {
                    userInfoRequestTask.addUid(commInfoList.get(i).getUid());
                }
                userInfoRequestTask.timeoutSeconds = 30L;

                userInfoRequestTask.failedListener = new UserInfoFailedListener(this, this.listener);

                userInfoRequestTask.doneListener = new UserInfoDoneListener(this, commInfoList,
                        userInfoRequestTask, this.listener, isEnd);


                userInfoRequestTask.start();
            }
        }
        else
        {
            // A null body can come from a non-200 status or from no result at all; both reach the
            // caller as code 1002.
            if (isBatch)
            {
                if (batchListener != null)
                {
                    batchListener.onFailure(1002, "http service error!");
                }
            }
            else
            {
                if (listener != null)
                {
                    listener.onFailure(1002, "http service error!");
                }
            }
        }
    }
}
