/*
 * Changes the current user's nickname on the server. The nickname is merged under key "n" into the
 * user's base-info JSON, and the whole object is sent with SetUserInfo. The task completes when
 * the reply arrives. No code in this class writes the new base info to the local UserInfo.
 */
package am.imsdk.profile;

import am.imsdk.action.Action;
import am.imsdk.command.user.SetUserInfo;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.t.DTLog;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class NicknameUpdateTask extends Action {
	public NicknameUpdateTask() {
		stepCount = 2;
		timeoutSeconds = 30;
	}

	@Override
	public final void checkParams() {

		// A nickname of only whitespace is rejected, but an accepted nickname is sent untrimmed.
		if (nickname == null || nickname.trim().length() == 0) {
			fail("nickname is null");
			return;
		}

		// A zero or negative timeout set by the caller falls back to 30 seconds.
		if (timeoutSeconds <= 0) {
			timeoutSeconds = 30;
		}
	}

	@Override
	public final void runStep(final int nStep) {
		switch (nStep) {
		case 1:
			// 判断是否当前用户
			if (UserManager.getInstance().getCurrentUID() != getStartUid()) {
				done();
				return;
			}

			// 更新昵称
			final SetUserInfo remote = new SetUserInfo();

			final UserInfo user = UserManager.getInstance().getCurrentUser();
			String baseInfo = user.getBaseInfo();

			JSONObject jsonObject = null;
			try {
				// Base info that is not valid JSON is replaced by an empty object, so only "n" is
				// sent.
				jsonObject = new JSONObject(baseInfo);
			} catch (final JSONException e) {
				jsonObject = new JSONObject();
			}

			try {
				jsonObject.put("n", nickname);
			} catch (final JSONException e) {
				e.printStackTrace();
				DTLog.w("doneWithIMSDKError!");
				failWithSdkError();
				return;
			}

			DTLog.d("update mNickname: " + nickname);

			remote.baseInfo = jsonObject.toString();

			remote.commonFailedListener = new CommonFailedListener() {

				@Override
				public final void onCommonFailed(
						final CommonErrorInfo errorInfo, final long errorCode,
						final JSONObject jsonObject) {
					DTLog.w("doneWithIMSDKError!" + " errorCode=" + errorCode
							+ " errorJsonObject=" + jsonObject);
					failWithSdkError();
				}

			};

			remote.recvEndListener = new RecvEndListener() {

				@Override
				public final void onRecvEnd(final JSONObject jsonObject) {
					// runStep has no case 2; the task finishes here through done.
					done();
				}

			};

			remote.send();
			break;

		default:
			break;
		}
	}

	public String nickname;
}
