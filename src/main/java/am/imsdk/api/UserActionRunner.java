package am.imsdk.api;

import am.imsdk.command.user2.GetUidCommand;
import am.imsdk.audio.ParamJudge;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps IDs in a GetUidCommand; single lookups time out after 30 seconds, batches after 40.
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
		
		// The command takes a list, so a single ID is sent as a one-element list.
		ArrayList customIdList = new ArrayList();
		customIdList.add(customUserId);
		
		GetUidCommand command = new GetUidCommand();
		command.timeoutSeconds = 30;
		command.cids = customIdList;
		command.failedListener = new ActionFailureForwarder(listener);
		command.doneEndListener = new ActionDoneForwarder(listener);
		command.start();
	}
	
	public static void runBatchAction(final List<String> customUserIdList, final IMMyself.OnActionListener listener)
	{
		if(customUserIdList == null || customUserIdList.size() == 0)
		{
			if(listener != null)
				listener.onFailure("params is null");
			
			return;
		}
		
		// Every ID is checked before the command is built, so one illegal ID fails the whole
		// batch.
		for(int i = 0; i < customUserIdList.size(); i++)
		{
			if(!ParamJudge.isCustomUserIDLegal(customUserIdList.get(i)))
			{
				if(listener != null)
					listener.onFailure(ParamJudge.getLastError());
				
				return;
			}
		}
		
		GetUidCommand command = new GetUidCommand();
		command.timeoutSeconds = 40;
		command.cids = customUserIdList;
		command.failedListener = new BatchFailureForwarder(listener);
		command.doneEndListener = new BatchDoneForwarder(listener);
		command.start();
	}
}
