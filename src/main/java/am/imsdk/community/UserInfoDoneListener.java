/*
 * Once the comment authors' info has been fetched, passes the parsed comment list and its end flag
 * to the caller's listener as a success.
 */
package am.imsdk.community;

import am.imsdk.action.Action;

import imsdk.data.community.CMCommInfo;
import imsdk.data.community.IMCommunity;

import java.util.List;

/** The authors of a comment list are known: the list goes to the listener. */
final class UserInfoDoneListener implements Action.DoneListener {
	private final List<CMCommInfo> commInfoList;
	private final IMCommunity.OnGetCommInfoListListener listener;
	private final boolean isEnd;

	/**
	 * The isEnd flag is kept as given and passed on unchanged; a null listener makes onDone do
	 * nothing.
	 */
	UserInfoDoneListener(CommInfoListTask task, List<CMCommInfo> commInfoList, UserInfoRequestTask userTask,
			IMCommunity.OnGetCommInfoListListener listener, boolean isEnd) {
		this.commInfoList = commInfoList;
		this.listener = listener;
		this.isEnd = isEnd;
	}

	public void onDone() {
		if (listener != null) {
			listener.onSuccess(commInfoList, isEnd);
		}
	}
}
