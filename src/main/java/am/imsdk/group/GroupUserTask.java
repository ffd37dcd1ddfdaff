/*
 * Adds a user to a group, or removes one when removal is true, then announces the change. Step 1
 * resolves customUserId and step 2 sends AddTeamMember or RemoveTeamMember for the uid. Step 3
 * always sends a team message to the group. For the current user it also updates the saved team
 * list; for anyone else it also sends that user a direct notice. When two replies are awaited,
 * noticeDone and memberDone make the task wait for both, and every request failure goes to
 * onCommonError.
 */
package am.imsdk.group;

import am.imsdk.action.Action;
import am.imsdk.command.message.SendTeamMsg;
import am.imsdk.command.message.SendUserMsg;
import am.imsdk.c.team.AddTeamMember;
import am.imsdk.c.team.RemoveTeamMember;
import am.imsdk.audio.ParamJudge;
import am.imsdk.teammsg.TeamMsg.TeamMsgType;
import am.imsdk.user.UserInfo;
import am.imsdk.user.UserManager;
import am.imsdk.message.user.UserMessage.UserMsgType;
import am.imsdk.t.DTLog;
import im.socket.Command.CommonErrorInfo;
import im.socket.Command.CommonFailedListener;
import im.socket.Command.RecvEndListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupUserTask extends Action {
	@Override
	public final void onPrepare() {

	}

	@Override
	public final void onFailed(final String errorMessage) {
	}

	private long userId;

	public GroupUserTask() {
		stepCount = 3;
	}

	@Override
	public final void checkParams() {
		// 判断userID合法性
		if (!ParamJudge.isCustomUserIDLegal(customUserId)) {
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}

		// 判断groupId合法性
		if (groupId == 0) {
			DTLog.w("doneWithIMSDKError!");
			failWithSdkError();
			return;
		}
	}

	@Override
	public final void runStep(final int nStep) {

		switch (nStep) {
		case 1:
			resolveUid(customUserId);
			break;

		case 2:
			userId = UserManager.getInstance().getUIDByCustomID(customUserId);
			if (userId == 0) {
				DTLog.w("doneWithIMSDKError!");
				failWithSdkError();
				return;
			}

			// The two branches differ only in the command class; both advance to step 3 when the
			// server replies.
			if (removal) {
				final RemoveTeamMember remote = new RemoveTeamMember();

				remote.commonFailedListener = new CommonFailedListener() {

					@Override
					public final void onCommonFailed(
							final CommonErrorInfo errorInfo, final long errorCode,
							final JSONObject jsonObject) {
						onCommonError(errorInfo);
					}

				};

				remote.recvEndListener = new RecvEndListener() {

					@Override
					public final void onRecvEnd(final JSONObject jsonObject) {
						nextStep();
					}

				};

				remote.teamId = groupId;
				remote.uid = userId;

				remote.send();
			} else {
				final AddTeamMember remote = new AddTeamMember();

				remote.commonFailedListener = new CommonFailedListener() {

					@Override
					public final void onCommonFailed(
							final CommonErrorInfo errorInfo, final long errorCode,
							final JSONObject jsonObject) {
						onCommonError(errorInfo);
					}

				};

				remote.recvEndListener = new RecvEndListener() {

					@Override
					public final void onRecvEnd(final JSONObject jsonObject) {
						nextStep();
					}

				};

				remote.teamId = groupId;
				remote.uid = userId;

				remote.send();
			}
			break;

		case 3:
			// For the current user, groupId is dropped from (or, when added, put in) the locally
			// saved team list and no direct notice is sent.
			if (userId == UserManager.getInstance().getCurrentUID()) {
				final UserInfo user = UserManager.getInstance().getCurrentUser();
				if (removal) {
					user.removeTeamID(groupId);
				} else {
					user.addTeamID(groupId);
				}
				user.save();

			} else {
				final SendUserMsg remote = new SendUserMsg();

				remote.commonFailedListener = new CommonFailedListener() {

					@Override
					public final void onCommonFailed(
							final CommonErrorInfo errorInfo, final long errorCode,
							final JSONObject jsonObject) {
						onCommonError(errorInfo);
					}

				};

				remote.recvEndListener = new RecvEndListener() {

					@Override
					public final void onRecvEnd(final JSONObject jsonObject) {
						// The two replies can come in either order, and whichever arrives second
						// calls nextStep. For example, if the team reply arrives first it sets
						// memberDone, and the later notice reply then sees memberDone and
						// advances.
						noticeDone = true;
						if (memberDone) {
							nextStep();
						}
					}

				};

				remote.toUid = userId;
				remote.userMsgType = (removal
						? UserMsgType.IMSDKGroupNoticeBeRemoved
						: UserMsgType.IMSDKGroupNoticeBeAdded);
				// The notice carries the group ID as decimal text, for example "42".
				remote.content = String.valueOf(groupId);
				remote.send();
			}

			// The group is told in both cases, so members see the join or removal.
			final SendTeamMsg remote = new SendTeamMsg();

			remote.commonFailedListener = new CommonFailedListener() {

				@Override
				public final void onCommonFailed(
						final CommonErrorInfo errorInfo, final long errorCode,
						final JSONObject jsonObject) {
					onCommonError(errorInfo);
				}

			};

			remote.recvEndListener = new RecvEndListener() {

				@Override
				public final void onRecvEnd(final JSONObject jsonObject) {
					// For the current user no direct notice was sent, so the team reply alone
					// completes the step.
					if (userId == UserManager.getInstance().getCurrentUID()) {
						nextStep();
					} else {
						memberDone = true;
						if (noticeDone) {
							nextStep();
						}
					}
				}

			};

			final JSONObject jsonObject = new JSONObject();
			try {
				// The team message content is JSON holding both the numeric uid and the custom ID,
				// for example {"uid":7,"customUserID":"bob"}.
				jsonObject.put("uid", UserManager.getInstance().getUIDByCustomID(
						customUserId));
				jsonObject.put("customUserID", customUserId);
			} catch (final JSONException e) {
				e.printStackTrace();
				DTLog.e("JSONException error!" + "  jsonObject=" + jsonObject + " uid="
						+ UserManager.getInstance().getUIDByCustomID(customUserId)
						+ " customUserID=" + customUserId);
				return;
			}

			remote.toTeamId = groupId;
			remote.content = jsonObject.toString();

			remote.msgType = (removal ? TeamMsgType.IMSDKGroupUserRemoved
					: TeamMsgType.IMSDKGroupNewUser);

			remote.send();
			break;

		default:
			break;
		}
	}

	@Override
	public final void onFinish() {

	}

	public String customUserId = "";
	public long groupId;
	public boolean removal = false;

	/**
	 * Set only by the two step-3 replies for a user other than the current one.
	 */
	private boolean noticeDone = false;
	private boolean memberDone = false;
}
