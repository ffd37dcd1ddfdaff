/*
 * Reports a failed author-info fetch for a comment list query to the listener, as failure 1001
 * with the action's message.
 */
package am.imsdk.community;

import am.imsdk.action.Action;

import imsdk.data.community.IMCommunity;

/** A failed user-info fetch of a comment list query: reported with code 1001. */
final class UserInfoFailedListener implements Action.FailedListener {
	private final IMCommunity.OnGetCommInfoListListener listener;

	UserInfoFailedListener(CommInfoListTask task, IMCommunity.OnGetCommInfoListListener listener) {
		this.listener = listener;
	}

	/**
	 * With no listener, the failure is dropped.
	 */
	public void onActionFailed(String errMsg) {
		if (listener != null) {
			listener.onFailure(1001, errMsg);
		}
	}
}
