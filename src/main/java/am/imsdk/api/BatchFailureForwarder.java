/*
 * Passes a batch lookup's failure reason to the listener's onFailure; nothing happens when no
 * listener was given.
 */
package am.imsdk.api;

import am.imsdk.action.Action;

import imsdk.data.IMMyself;

final class BatchFailureForwarder implements Action.FailedListener
{
	private final IMMyself.OnActionListener listener;
	
	BatchFailureForwarder(IMMyself.OnActionListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void onActionFailed(String reason)
	{
		if(listener != null)
			listener.onFailure(reason);
		
	}
}
