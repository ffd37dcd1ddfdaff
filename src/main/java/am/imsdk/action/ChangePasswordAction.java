/*
 * Changes the signed-in user's password in a single step. checkParams rejects bad input, and step
 * 1 sends ModifyPassword only if the current uid still matches the one recorded at start. The
 * response then calls done or fail.
 */
package am.imsdk.action;

import am.imsdk.command.user.ModifyPassword;
import am.imsdk.t.DTLog;
import am.imsdk.user.UserManager;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import org.json.JSONObject;

/** 修改自己的密码 */
public final class ChangePasswordAction extends Action {

	public String oldPassword;
	public String newPassword;
	private long uid;
	
	public ChangePasswordAction() {
		// A single step, so success ends through done rather than nextStep.
		stepCount = 1;
		// 10秒
		timeoutSeconds = 10;
	}

	@Override
	public final void checkParams() {
		// Both passwords must be non-blank after trimming, differ from each other, and be at most
		// 32 characters untrimmed; 33 characters fail.
		if (newPassword == null || newPassword.trim().length() == 0) {
			fail("newPassword is null");
			return;
		}

		if (oldPassword == null || oldPassword.trim().length() == 0) {
			fail("newPassword is null");
			return;
		}

		if (newPassword.equals(oldPassword)) {
			fail("password cannot be equal");
			return;
		}

		if (newPassword.length() > 32 || oldPassword.length() > 32) {
			fail("password length is too long");
			return;
		}

		if (timeoutSeconds <= 0) {
			timeoutSeconds = 10;
		}
	}

	@Override
	public final void runStep(int step) {
		// Only step 1 exists; any other number does nothing.
		switch (step) {
		case 1:
			changePasswordStep1();
			break;
		}
	}

	private void changePasswordStep1() {
		// 这个只能是自己的
		if (UserManager.getInstance().getCurrentUID() != getStartUid()) {
			fail("uid is not my own");
			return;
		}

		ModifyPassword request = new ModifyPassword();
		request.oldPassword = oldPassword;
		request.newPassword = newPassword;

		request.commonFailedListener = new CommonFailedListener(){
			public final void onCommonFailed(CommonErrorInfo errorInfo,
					long errorCode, JSONObject errorJsonObject) {
				
				// Server code 100 means the old password was wrong; any other failure is reported
				// as an SDK error.
				if(errorCode == 100){
					
					fail("old password incorrect");
					
				}else{
					
					DTLog.w("doneWithIMSDKError!");
					
					failWithSdkError();
				}
				
			}
		};
		
		request.recvEndListener = new RecvEndListener() {
			public final void onRecvEnd(JSONObject result) {
				done();
			}
		};
		request.send();
	}
}
