/*
 * Advances the around paging position by the size of the last loaded page, then hands the current
 * last page to the listener. It does nothing when the listener is null.
 */
package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.audio.AroundUsers;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

/**
 * Completion handler for loadMoreAround.
 */
final class AroundLoadMoreSuccessForwarder implements Action.DoneEndListener {
	private final IMMyselfAround.OnAroundActionListener listener;
	
	AroundLoadMoreSuccessForwarder(IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionDoneEnd() {
		if (listener != null) {
			// Example: with mode 20 and a last page of 10 entries, setMode receives 30.
			ArrayList usersData = AroundUsers.getInstance().getLastPage();
			// Unlike the first-search forwarders, the index is getMode() plus the page size, not
			// the page size alone.
			AroundUsers.getInstance().setMode(AroundUsers.getInstance().getMode() + usersData.size());
			
			// The page is read again after setMode, so the listener gets what that call left,
			// which need not be usersData.
			listener.onSuccess(AroundUsers.getInstance().getLastPage());
		}
	}
}
