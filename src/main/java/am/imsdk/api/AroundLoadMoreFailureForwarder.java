/*
 * Adapts an action failure callback to the around listener, passing the error string on unchanged.
 */
package am.imsdk.api;

import am.imsdk.action.Action;

import imsdk.data.around.IMMyselfAround;

/**
 * Passes a load-more failure to the listener. With a null listener the failure is dropped.
 */
final class AroundLoadMoreFailureForwarder implements Action.FailedListener {
	/**
	 * May be null, and it is checked on every failure.
	 */
	private final IMMyselfAround.OnAroundActionListener listener;
		
	AroundLoadMoreFailureForwarder(IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void onActionFailed(String error) {
		if (listener != null) {
			listener.onFailure(error);
		}
	}
}
