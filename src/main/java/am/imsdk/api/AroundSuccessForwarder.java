package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.audio.AroundUsers;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

/**
 * On completion, hands the last fetched page to the listener.
 */
final class AroundSuccessForwarder implements Action.DoneEndListener {
	private final IMMyselfAround.OnAroundActionListener listener;
	
	AroundSuccessForwarder(IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionDoneEnd() {
		// With a null listener the page is not read and setMode is not called, so AroundUsers
		// stays as the task left it.
		if (listener != null) {
			ArrayList usersData = AroundUsers.getInstance().getLastPage();
			AroundUsers.getInstance().setMode(usersData.size());
			
			listener.onSuccess(usersData);
		}
	}
}
