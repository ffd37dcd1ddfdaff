/*
 * Adapts an action's done-end callback to an IMMyself.OnActionListener, calling onSuccess only
 * when a listener was supplied.
 */
package am.imsdk.api;

import am.imsdk.action.Action;

import imsdk.data.IMMyself;

final class ActionDoneForwarder implements Action.DoneEndListener
{
	private final IMMyself.OnActionListener listener;
	
	ActionDoneForwarder(IMMyself.OnActionListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void onActionDoneEnd()
	{
		if(listener != null)
			listener.onSuccess();
	}
}
