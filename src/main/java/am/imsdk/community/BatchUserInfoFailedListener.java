/*
 * Turns a failed action into an onFailure call on the batch comment listener, with code 1001 and
 * the action's error message.
 */
package am.imsdk.community;

import am.imsdk.action.Action;

import imsdk.data.community.IMCommunity;

/** A failed user-info fetch of a batch comment query: reported with code 1001. */
final class BatchUserInfoFailedListener implements Action.FailedListener {
	private final IMCommunity.OnGetBatchCommInfoListListener listener;

	BatchUserInfoFailedListener(CommInfoListTask task, IMCommunity.OnGetBatchCommInfoListListener listener) {
		this.listener = listener;
	}

	/**
	 * Nothing is reported when no listener was given.
	 */
	public void onActionFailed(String errMsg) {
		if (listener != null) {
			listener.onFailure(1001, errMsg);
		}
	}
}
