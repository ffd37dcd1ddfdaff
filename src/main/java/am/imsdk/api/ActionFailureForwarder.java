/*
 * Relays an action's failure reason unchanged to the listener's onFailure; with a null listener
 * the callback does nothing.
 */
package am.imsdk.api;

import am.imsdk.action.Action;

import imsdk.data.IMMyself;

final class ActionFailureForwarder implements Action.FailedListener
{
	private final IMMyself.OnActionListener listener;
	
	ActionFailureForwarder(IMMyself.OnActionListener listener)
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
