/*
 * Checks custom user IDs, then starts a GetUidAction to look them up and routes its outcome to the
 * caller's listener through the forwarder classes. Any failed check is reported to the listener at
 * once, and no action starts.
 */
package am.imsdk.api;

import am.imsdk.command.user2.GetUidAction;
import am.imsdk.audio.ParamJudge;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps IDs in a GetUidAction; single lookups time out after 30 seconds, batches after 40.
 */
public final class UserActionRunner
{
	public static void runSingleAction(final String customUserId, final IMMyself.OnActionListener listener)
	{
		if(!ParamJudge.isCustomUserIDLegal(customUserId))
		{
			if(listener != null)
				listener.onFailure(ParamJudge.getLastError());
			
			return;
		}
		
		// A one-element list lets a single lookup use the same cids field as a batch.
		ArrayList customIdList = new ArrayList();
		customIdList.add(customUserId);
		
		GetUidAction command = new GetUidAction();
		command.timeoutSeconds = 30;
		command.cids = customIdList;
		command.failedListener = new ActionFailureForwarder(listener);
		command.doneEndListener = new ActionDoneForwarder(listener);
		command.start();
	}
	
	public static void runBatchAction(final List<String> customUserIdList, final IMMyself.OnActionListener listener)
	{
		// A null or empty list fails with a fixed message before any per-ID check runs.
		if(customUserIdList == null || customUserIdList.size() == 0)
		{
			if(listener != null)
				listener.onFailure("params is null");
			
			return;
		}
		
		// Stops at the first illegal ID and reports ParamJudge's last error, so a batch with any
		// bad ID is never sent.
		for(int i = 0; i < customUserIdList.size(); i++)
		{
			if(!ParamJudge.isCustomUserIDLegal(customUserIdList.get(i)))
			{
				if(listener != null)
					listener.onFailure(ParamJudge.getLastError());
				
				return;
			}
		}
		
		GetUidAction command = new GetUidAction();
		command.timeoutSeconds = 40;
		command.cids = customUserIdList;
		command.failedListener = new BatchFailureForwarder(listener);
		command.doneEndListener = new BatchDoneForwarder(listener);
		command.start();
	}
}
