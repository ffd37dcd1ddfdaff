/*
 * Runs in two steps. Step 1 sends one GetUid command for every CID and keeps the returned UID
 * list. Step 2 splits those UIDs with partitionList and sends one GetUserInfo per page. nextStep()
 * in the GetUid reply moves the action to step 2, and done() runs once every page has replied.
 */
package am.imsdk.command.user2;

import am.imsdk.action.Action;
import am.imsdk.command.user.GetUid;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.t.DTLog;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import java.util.List;

import org.json.JSONObject;

/**
 * 根据CID获取UID，再按UID获取用户信息。
 */
public final class GetUidAction extends Action {
	/**
	 * 请填入您程序中的用户ID列表
	 */
	public List cids;

	/**
	 * 根据CID从服务器获取到的UID列表
	 */
	private List uids;

	/**
	 * 获取用户个人信息时的成功等待数
	 */
	private int pendingUserInfoCount = 0;

	public GetUidAction() {
		// The count matches the two cases handled in runStep.
		this.stepCount = 2;
	}

	@Override
	public final void checkParams() {

	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1:
			// 用于获取UID
			final GetUid getUid = new GetUid();
			// cids has to be non-null here, because checkParams accepts any input.
			for (int i = 0; i < cids.size(); i++) {
				getUid.addCustomUserId((String) cids.get(i));
			}

			getUid.commonFailedListener = new CommonFailedListener() {
				@Override
				public void onCommonFailed(CommonErrorInfo errorInfo,
						long errorCode, JSONObject errorJsonObject) {
					DTLog.w("IMCmdUserGetUID onCommonFailed errorCode="
							+ errorCode + " errorJsonObject="
							+ errorJsonObject);
					// 102：CID不存在
					if (errorCode == 102) {
						fail("cid don't Exist");
					} else {
						failWithServerError();
					}
				}
			};

			getUid.recvEndListener = new RecvEndListener() {
				@Override
				public void onRecvEnd(JSONObject recvEndJsonObject) {
					uids = getUid.uidList;
					nextStep();
				}
			};
			getUid.send();

			break;
		case 2:
			// An empty UID list fails as a server error rather than finishing with no users.
			if ((this.uids == null) || (this.uids.size() == 0)) {
				failWithServerError();
				return;
			}

			List<List<Long>> uidPages = partitionList(this.uids, 100);
			// The counter starts at the number of pages, and each page's reply lowers it by one.
			// With 3 pages, done() runs on the third reply.
			this.pendingUserInfoCount = uidPages.size();

			for (int i = 0; i < uidPages.size(); i++) {
				List<Long> uidList = uidPages.get(i);

				GetUserInfo getUserInfo = new GetUserInfo();
				getUserInfo.addProperty("cid");
				getUserInfo.addProperty("baseinfo");
				getUserInfo.addProperty("exinfo");
				getUserInfo.addProperty("bv");
				getUserInfo.commonFailedListener = new CommonFailedListener() {
					@Override
					public void onCommonFailed(CommonErrorInfo errorInfo,
							long errorCode, JSONObject errorJsonObject) {
						// A failed page goes to onCommonError and does not lower the counter.
						onCommonError(errorInfo);
					}
				};

				getUserInfo.recvEndListener = new RecvEndListener() {
					@Override
					public void onRecvEnd(JSONObject recvEndJsonObject) {
						GetUidAction.this.pendingUserInfoCount -= 1;
						if (GetUidAction.this.pendingUserInfoCount <= 0)
							GetUidAction.this.done();
					}
				};

				for (int j = 0; j < uidList.size(); j++) {
					getUserInfo.addUid(uidList.get(j));
				}

				getUserInfo.send();
			}
			break;
		}
	}
}
