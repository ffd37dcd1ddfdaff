/*
 * Turns a custom user id into a customer service uid and then fetches that account's info. Step 1
 * finds the uid in the local caches or asks the server. Step 2 reads it from
 * CustomerServiceManager and sends GetCustomerServiceInfo, whose reply ends the action.
 */
package am.imsdk.action;

import am.imsdk.audio.ParamJudge;
import am.imsdk.command.user.GetCustomerServiceInfo;
import am.imsdk.customerservice.CustomerServiceManager;
import am.imsdk.t.DTLog;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import org.json.JSONObject;

/** 用 CustomerUserId 转为 UID */
public final class ResolveUserAction extends Action {

	private long uid = 0;
	public String appKey = "";
	public String customUserId = "";
	
	public ResolveUserAction() {
		stepCount = 2;// 步骤总数量
	}

	@Override
	public final void checkParams() {
		// An invalid id or app key fails with IMSDK Error.
		if (!ParamJudge.isValidCustomUserID(customUserId)) {
			DTLog.w("doneWithIMSDKError!");
			
			failWithSdkError();
			return;
		}

		if (!ParamJudge.isAppKeyLegal(appKey)) {
			DTLog.w("doneWithIMSDKError!");
			
			failWithSdkError();
			return;
		}

	}
	
	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1:
			resolveUserStep1();
			break;

		case 2:
			resolveUserStep2();
			break;

		default:
			break;
		}
	}

	private void resolveUserStep1() {
		uid = CustomerServiceManager.getInstance().getUidByCustomId(customUserId);
		
		if (uid == 0) {
			
			// resolveUid checks all three caches and may fetch from the server; it calls nextStep
			// once a uid is known.
			resolveUid(customUserId);
		}
		else 
		{
			nextStep();
		}
	}

	/**
	 * Step 2 reads the uid that step 1 found or fetched. Success ends the action directly through
	 * done.
	 */
	private void resolveUserStep2() {
		uid = CustomerServiceManager.getInstance().getUidByCustomId(customUserId);
		// Only CustomerServiceManager is read here, so a uid that resolveUid found among service
		// numbers or users leads to this SDK error.
		if (uid == 0) {
			DTLog.w("doneWithIMSDKError!");
			
			failWithSdkError();
			return;
		}

		GetCustomerServiceInfo request = new GetCustomerServiceInfo();
		request.appKey = appKey;
		request.addUid(uid);
		
		request.commonFailedListener = new CommonFailedListener(){
			public final void onCommonFailed(CommonErrorInfo errorInfo,
					long errorCode, JSONObject errorJsonObject) {
				// The server's JSON text, or an empty string when none came, becomes the fail
				// message.
				ResolveUserAction.this.fail(errorJsonObject != null ? errorJsonObject.toString() : "");
			}
		};
		
		request.recvEndListener = new RecvEndListener() {
			public void onRecvEnd(JSONObject result) {
				done();
			}
		};
		request.send();
	}
}
