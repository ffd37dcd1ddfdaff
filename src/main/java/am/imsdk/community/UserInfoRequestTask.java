/*
 * Collects distinct user ids with addUid and splits them into batches in start. It then sends one
 * GetUserInfo command per batch, asking for cid and baseinfo. Each reply moves on to the next
 * batch, and a command failure ends the action through onCommonError. All ids must be added before
 * start, because the batches are built there.
 */
package am.imsdk.community;

import am.imsdk.action.Action;
import am.imsdk.command.user.GetUserInfo;

import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fetches the cid and baseinfo of the added users into UserManager, one GetUserInfo per 100
 * users; done at once when none were added.
 */
public final class UserInfoRequestTask extends Action {
	private final List<Long> uids = new ArrayList<Long>();
	private List batches;

	public void addUid(long uid) {
		// Zero and repeated ids are skipped. Adding 5, 0, 5 and 9 keeps [5, 9].
		if (uid != 0 && !uids.contains(uid)) {
			uids.add(uid);
		}
	}

	@Override
	public void start() {
		batches = partitionList(uids, 100);
		// One step per batch; step n sends the batch at index n - 1.
		stepCount = batches.size();
		super.start();
	}

	@Override
	public void checkParams() {
	}

	@Override
	public void runStep(int step) {
		GetUserInfo getUserInfo = new GetUserInfo();
		for (Object uid : (List) batches.get(step - 1)) {
			getUserInfo.addUid((Long) uid);
		}
		getUserInfo.addProperty("cid");
		getUserInfo.addProperty("baseinfo");
		getUserInfo.commonFailedListener = new CommonFailedListener() {
			public void onCommonFailed(CommonErrorInfo errorInfo, long errorCode, JSONObject errorJsonObject) {
				onCommonError(errorInfo);
			}
		};
		getUserInfo.recvEndListener = new RecvEndListener() {
			public void onRecvEnd(JSONObject result) {
				// The reply body is not read here; only the move to the next step happens.
				nextStep();
			}
		};
		getUserInfo.send();
	}
}
