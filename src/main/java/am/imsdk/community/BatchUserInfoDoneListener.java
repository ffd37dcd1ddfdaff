/*
 * Hands a batch's topic comment lists to the caller's listener as a success once the authors' info
 * has been fetched. The list is passed on as held, with no copy or filtering.
 */
package am.imsdk.community;

import am.imsdk.action.Action;

import imsdk.data.community.CMTopicCommInfo;
import imsdk.data.community.IMCommunity;

import java.util.List;

/** The authors of a batch of comment lists are known: the batch goes to the listener. */
final class BatchUserInfoDoneListener implements Action.DoneListener {
	private final List<CMTopicCommInfo> topicCommInfoList;
	private final IMCommunity.OnGetBatchCommInfoListListener listener;

	BatchUserInfoDoneListener(CommInfoListTask task, List<CMTopicCommInfo> topicCommInfoList,
			UserInfoRequestTask userTask, IMCommunity.OnGetBatchCommInfoListListener listener) {
		this.topicCommInfoList = topicCommInfoList;
		this.listener = listener;
	}

	/**
	 * A null listener makes completion a no-op.
	 */
	public void onDone() {
		if (listener != null) {
			listener.onSuccess(topicCommInfoList);
		}
	}
}
