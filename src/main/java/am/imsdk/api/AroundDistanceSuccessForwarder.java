package am.imsdk.api;

import am.imsdk.action.Action;
import am.imsdk.audio.AroundUsers;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

/**
 * On completion of a coordinate search, hands the last page to the listener.
 */
final class AroundDistanceSuccessForwarder implements Action.DoneEndListener {
	private final IMMyselfAround.OnAroundActionListener listener;
	
	AroundDistanceSuccessForwarder(IMMyselfAround.OnAroundActionListener listener) {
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
